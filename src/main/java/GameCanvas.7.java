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
	public static int cellCount;
	private static boolean playerReady = false;
	public static int[][] slotTables = new int[15][];
	public static byte modeFlag;
	public static int eventCounter;
	public static int eventValue;
	public static int captionStyle = -1;
	public static int pendingCount = 0;
	public static Image animation2;
	public static int gameTime;
	public static int roundTime;
	public static int roundIndex;
	public static int menuIndex;
	public static int menuCount;
	public static int cameraX;
	public static int cameraY;
	public static int sequencePos;
	public static int gameState;
	public static int[] teamValues = new int[2];
	public static Actor player;
	public static Actor opponent;
	public static Actor gameObject;
	public static int[] overlayAnim;
	public static boolean overlayPlaying = false;
	public static int baseY;
	public static Animation[] animations = new Animation[38];
	public static int stepCount;
	public static byte leftState;
	public static byte rightState;
	public static byte extraState;
	public static int comboTimer = -1;
	public static boolean msgBoxDone;
	public static int phase;
	public static int roundNumber;
	public static boolean skipResult;
	public static boolean shotPending;
	public static boolean firstRun;
	public static boolean introDone;
	public static int bonusTime;
	public static String[] textLines;
	public static String[] combatant1;
	public static byte[][] mapData;
	public static int ratingValue;
	public static int secondSide;
	public static int firstSide;
	public static boolean optionEnabled = true;
	public static int[] markerAnim;
	public static int[] trailAnim;
	public static byte[] sideNameIds = { 18, 25 };
	public static int statusValue;
	public static int bonusPoints;
	public static int level = 1;
	public static int timeLeft;
	public static int tension;
	public static int highScore;
	public static int roundScore;
	public static int bestScore;
	public static int selectedIndex = -1;
	public static int tileIndex;
	public static int aimY;
	public static byte aimZone;
	public static int arenaIndex;
	public static int arenaCount;
	public static int delayTimeOld;
	public static int totalWins = 0;
	public static int totalLosses = 0;
	public static int totalGames = 0;
	public static int totalPoints = 0;
	public static boolean hitPending;
	public static int menuCursor;
	public static boolean matchOver;
	public static boolean resumed;
	public static Animation cursorAnim;
	public static Animation skillNames;
	public static int lastKey;
	public static int keyRepeat;
	public static boolean canContinue = true;
	public static boolean skipLoading = false;
	public static boolean havePause = false;
	public static boolean battleEnded;
	public static short[] particleX;
	public static short[] particleY;
	public static byte[] particleSpeedX;
	public static byte[] particleSpeedY;
	public static int[] particleColor;
	public static Random random;
	public static final int[][] buttonPositions = { null, { 864, 384, 0 }, { 660, 300, 2 }, { 396, 384, 1 }, { 642, 460, 0 } };
	public static int heroMask;
	public static int selectedHeroes;
	public static int roundState;
	public static short[] scores;
	public static int[] selectionThing;
	public static int choice;
	public static int actionType;
	public static boolean targetOnScreen;
	public static int keyMask;
	public static int keyHeld;
	public static int pendingBonus;
	public static byte[] keyTable;
	public static int moveDistance;
	public static byte stageCount;
	public static byte currentStage;
	public static boolean isFinalStage;
	public static int comboCounter;
	public static Graphics gfx;
	public static Actor[] units;
	public static boolean introSkipped;

	private static void initParticles() {
		particleX = new short[60];
		particleY = new short[60];
		particleSpeedX = new byte[60];
		particleSpeedY = new byte[60];
		particleColor = new int[60];

		// The fixed seed gives the same particle layout and colours on every call. nextInt() % 100
		// lies in -99..99, so x ends in 0..174, y in 0..217, x speed in -1..7 and y speed in
		// 1..11.
		random = new Random(184594741L);
		for (int index = 0; index < 60; index++) {
			particleX[index] = (short) Math.abs((random.nextInt() % 100) * 176 / 100);
			particleY[index] = (short) Math.abs((random.nextInt() % 100) * 220 / 100);
			particleSpeedX[index] = (byte) (3 + ((random.nextInt() % 100) * 5) / 100);
			particleSpeedY[index] = (byte) Math.abs((6 + ((random.nextInt() % 100) * 6) / 100));
			// This can be negative; MIDP setColor ignores the high byte, so the low 24 bits still
			// give the colour.
			particleColor[index] = random.nextInt() % 16777215;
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
			particleY[index] += particleSpeedY[index];
			if (particleY[index] > 220)
				particleY[index] = 0;

			// Update horizontal position
			particleX[index] += particleSpeedX[index];
			if (particleX[index] > 176) {
				particleX[index] = 0;

				if (particleX[index] < 0)
					particleX[index] += 176;
			}

			// Change horizontal speed randomly
			int bucket;
			// roll % 10 lies in -9..9, so only 9 raises the speed and every value below 2 lowers
			// it. The raise caps at 4, so a starting speed of 7 drops straight to 4.
			if ((bucket = roll % 10) > 8) {
				particleSpeedX[index] = (byte) Math.min(particleSpeedX[index] + 1, 4);
			} else if (bucket < 2) {
				particleSpeedX[index] = (byte) Math.max(particleSpeedX[index] - 1, 0);
			}

			gfx.setColor(particleColor[index]);

			// Draw particle
			int width = Math.abs(random.nextInt() % 4) + 1;
			int height = Math.abs(random.nextInt() % 4) + 1;
			gfx.fillRect(particleX[index], particleY[index], width, height);
		}
	}

	private static void clearParticles() {
		particleX = null;
		particleY = null;
		particleSpeedX = null;
		particleSpeedY = null;
        particleColor = null;
		random = null;
	}

	/**
	 * Steps 0 to 18 build and animate the intro, one per call. Returns true once step 19 is passed
	 * or the intro is skipped, and keeps advancing sequencePos after that.
	 */
	private static boolean playIntro() {
		if (introSkipped) {
			gfx.drawImage(animation2, 0, 0, 20);

			sequencePos++;

			return true;
		} else if ( sequencePos >= 19 && !introSkipped ) {
			sequencePos++;

			return true;
		}

		// Step 0 loads the intro resources and draws the static background once.
		if (sequencePos == 0) {
			playTrack(20, true);

			unloadUnit(63);

			prepareLoad();

			loadUnit(73);

			finishLoad();

			animations[23] = loadLayer(0, 0, false);

			animations[25] = loadLayer(226, 0, false);

            skillNames = loadLayer(36, 0, false);

			pushGraphics(13);

			gfx.setClip(0, 0, 176, 220);

			drawBackground();

			fillGradientRect( gfx, 0, 0, 176, 37, 14935011, 10197915, 37 );
			fillGradientRect( gfx, 0, 150, 176, 45, 5723991, 5723991, 37 );

			gfx.setColor( 10197915 );
			gfx.fillRect( 0, 195, 176, 25 );

			gfx.setColor( 0 );
			gfx.fillRect( 0, 195, 176, 1 );

			fillGradientRect( gfx, 0, 195, 176, 25, 15395562, 10197915, 37 );

			gfx.setColor( 16777215 );
			gfx.fillRect( 0, 37, 176, 5 );
			gfx.fillRect( 0, 145, 176, 5 );

			gfx.drawImage((Image) resources[73], 0, 40, 20);

			animations[23].draw(gfx, 0, 0, 195, 0, 0, 0);

			// Arena name
			captionStyle = 94;
			// The caption style is set only for this caption and restored to -1 afterwards.
			drawCaption( readString( 15466535 + arenaIndex ), 86, 152, 2, 0, false );
			captionStyle = -1;

			animations[25].draw(gfx, 0, 88, 1, 0, 0, 0);

			popGraphics();
		}

		if (sequencePos < 19) {
			gfx.drawImage(animation2, 0, 0, 20);
		}

        // Pushed here and popped at step 19.
        if ( sequencePos == 18 ) {
			pushGraphics( 12 );
        }

		// Slide the side markers into view
		if (sequencePos >= 5) {
			// Offset grows 27 per step and stops at 135 from step 10. At step 7 it is 54, putting
			// the first side at x 102 and the second at x 34.
			final int offset = Math.min( sequencePos - 5, 5) * 27;

			skillNames.variant = firstSide;
			skillNames.draw(gfx, 1, 176 - offset - 20, 65, 0, 0, 0);

			skillNames.variant = secondSide;
			skillNames.draw(gfx, 1, offset - 20, 65, 0, 0, 0);
		}

		// Slide the mirrored frames in from the left and right
		if (sequencePos >= 11) {
			// Offset grows 26 per step and stops at 78 from step 13, where the left frame sits at
			// x -1 and the right one at x 98.
			final int offset = Math.min( sequencePos - 10, 3) * 26;

			// Mirroring is switched off again below so later draws of this animation are not
			// flipped.
			animations[25].mirrored = true;
            animations[25].drawFrame( gfx, 1, offset - 79, 44, 0 );

            animations[25].drawFrame( gfx, 1, 176 - offset, 104, 1 );
		    animations[25].mirrored = false;
		}

		if (sequencePos >= 14) {
            // Names are read once and cached. The array has two slots indexed by side, so
            // firstSide and secondSide must be 0 and 1.
            if ( combatant1 == null ) {
                loadUnit(133);
                finishLoad();

                // Side names
                combatant1 = new String[2];
                combatant1[firstSide] = readString(8716288 + sideNameIds[firstSide]);
                combatant1[secondSide] = readString(8716288 + sideNameIds[secondSide]);

			    unloadUnit(133);
            }

			drawTextLine("\\" + combatant1[firstSide], 43, 48, 2, 1, gfx);
			drawTextLine("\\" + combatant1[secondSide], 137, 108, 2, 1, gfx);

			animations[25].draw(gfx, 1, 88, 83, 0, 0, 0);
		}

		sequencePos++;

		// After this step only the early-return branches run, so the released intro resources are
		// never used again.
		if (sequencePos == 19) {
			popGraphics();

            // Full size
			gfx.drawImage(animation2, 0, 0, 20);

			// Release the intro images
			unloadUnit( 73 );
			animations[23] = null;
			animations[25] = null;
		}

		return false;
	}

	private static void drawSelectorButtons() {

		// An off-screen target is shown as a 52x52 inset instead of its button.
		if ( !targetOnScreen && actionType != 0 ) {

			// Render the off-screen target into a small inset image
			Image image = Image.createImage( 52, 52 );
			// Helpers draw through the static gfx, so it is swapped to the image's graphics and
			// must be restored before drawing on screen.
			final Graphics savedGfx = gfx;
			gfx = image.getGraphics();

			drawTileBlock( 2, 2);

			setAnimPosition(selectionThing, 36, 40);
			updateAndDrawSprite(selectionThing, gfx);

			drawBevel( gfx, 2, 2, 48, 48 );
			drawFrameRect( gfx, 0, 0, 52, 52 );

			int[] pixels = grabPixels( 52, 52 );

			gfx = savedGfx;

			drawShadowedImage( gfx, image, pixels, 13, 13, 52, 52 );
		}

		// Buttons are numbered 1 to 4; entry 0 of buttonPositions is null and must never be used.
		for ( int button = 1; button <= 4; button++ ) {
			final int x = buttonPositions[ button ][ 0 ] - cameraX;
			final int y = buttonPositions[ button ][ 1 ] - cameraY;
			final int frame = buttonPositions[ button ][ 2 ];

			// Dont draw off screen buttons
			if ( !isButtonVisible( button ) ) {
				continue;
			}

			// The chosen button shows the selection animation instead of its plain frame.
			if ( choice != button ) {
				animations[8].draw( gfx, frame, x, y, 0, 0, 0);

				drawSpriteFrame( 8, x, y, 255, frame);
			} else {
				setAnimPosition(selectionThing, x, y);
				updateAndDrawSprite(selectionThing, gfx);

				releaseAnim(selectionThing);
			}
		}
	}

	private static void resetAction() {
		choice = 1;
		actionType = 0;
		targetOnScreen = true;

		queueAnim( selectionThing, 0, true );
	}

	/**
	 * Expects action 1 or 2. Frames for action 2 are the action 1 frames plus 8, and the frame
	 * after each is its alternate near the screen edge.
	 */
	public static void chooseAction( final int action ) {
		resetAction();

		choice = pickSide();
		actionType = action;

		int frame = 0;

		if ( !isButtonVisible( choice ) ) {
			if ( action == 1 ) {
				frame = 6;
			} else if ( action == 2 ) {
				frame = 14;
			}

			// Makes drawSelectorButtons draw the inset for the target.
			targetOnScreen = false;
		} else {
			boolean leftEdge = false;

			if ( choice == 1 && action == 1 ) {
				frame = 2;
			} else if ( choice == 1 && action == 2 ) {
				frame = 10;
			} else if ( choice == 2 && action == 1 ) {
				frame = 6;
			} else if ( choice == 2 && action == 2 ) {
				frame = 14;
			} else if ( choice == 3 && action == 1 ) {
				frame = 8;
				leftEdge = true;
			} else if ( choice == 3 && action == 2 ) {
				frame = 16;
				leftEdge = true;
			} else if ( choice == 4 && action == 1 ) {
				frame = 2;
			} else if ( choice == 4 && action == 2 ) {
				frame = 10;
			}

			final int screenX = buttonPositions[choice][0] - cameraX;

			// Use the alternate frame near the screen edge
			if ( (leftEdge && screenX <= 13) ||
				(!leftEdge && screenX >= 151) ) {

				frame++;
			}
		}

		playTrack(action == 1 ? 3 : 4, true);

		queueAnim(selectionThing, frame, false);
	}

	/**
	 * Get button side from the position of the active unit
	 */
	private static int pickSide() {
		// Positions carry 7 fractional bits. Checks run in order, so left and right win over top
		// and bottom, matching buttons 3 (x 396), 1 (x 864), 2 (y 300) and 4 (y 460).
		if ( gameObject.posX >> 7 < 528 ) {
			return 3;
		}

		if ( gameObject.posX >> 7 > 762 ) {
			return 1;
		}

		if ( gameObject.posY >> 7 < 380 ) {
			return 2;
		}

		return 4;
	}

	/**
	 * Returns true if this button is on screen
	 */
	private static boolean isButtonVisible( final int button ) {
		final int x = buttonPositions[ button ][ 0 ];
		final int y = buttonPositions[ button ][ 1 ];

		// The margins are 16 pixels either side, 3 below the anchor and 31 above it, on a 176x220
		// screen.
		if ( x + 16 >= cameraX
			&& x - 16 <= cameraX + 176
			&& y + 3 >= cameraY
			&& y - 31 <= cameraY + 220 ) {

			return true;
		}

		return false;
	}

	private static void drawTileBlock(final int x, final int y) {
		gfx.setClip(0, 0, 176, 220);

		int rowY = y;

		drawOutline(gfx, x, y, 48, 48);

		// Draw a 4x4 block of tiles
		for (int row = 0; row < 4; row++) {
			int colX = x;

			for (int col = 0; col < 4; col++) {
				drawTile(54 + col, 22 + row, gfx, colX, rowY);

				colX += 12;
			}

			rowY += 12;
		}

		gfx.setClip(0, 0, 176, 220);
	}

	private static void startNextStage() {
		skipLoading = false;

		advanceStage();
		startBattleTurn();

		gameState = 42;
	}

	/**
	 * Finished section
	 */
	private static void finishStage() {
		skipLoading = false;

		opponent.active = true;
		opponent.ready = false;
		queueAnim(opponent.anim, 1, false);
		player.active = true;
		player.ready = false;
		player.resetState();

		// A final stage rates all stageCount stages; otherwise the last one is left out.
		buildRatings(isFinalStage ? (int) stageCount : stageCount - 1);

		firstRun = false;

		setNextState(43);
	}

	private static void showStageIntro() {
		skipLoading = false;

		// The screen is drawn once; firstRun then stays set until the state changes.
		if ( !firstRun ) {
			clearRect(true, 220);
			drawTextLine( readString(15400973), 88, 208, 2, 1, gfx);

			drawPanelFrame( gfx, 3, 38, 170, 144, 0,
				readString(14942232), 1, !firstRun );

			drawBorderBox( 8, 59, 159, 114 );

			clearTurnFlags();

			player.active = false;
			opponent.active = false;

			firstRun = true;
		}


		// Any key press leaves the screen.
		if (keyMask != 0) {
			if ( !isFinalStage &&
				findSlotStage( currentStage ) >= stageCount - 1 ) {

				startLevel(-1);

				setNextState(45);

				canContinue = false;

				return;
			}

			setState(0);

			final int next;

			if (isMaster()) {
				buildMapLayer(0);

				next = 40;
			} else {
				loadUnit(84);

				buildMapLayer(1);

				sequencePos = 90;

				next = 44;
			}

			setNextState(next);
		}
	}

	private static void endScreen() {
		skipLoading = false;

		updateScoreScreen();
	}

	private static void waitFrame() {
		skipLoading = false;

		renderFrame( false );
	}

	private static void handleDirection() {
		boolean moved = false;

		// Each mask covers two key bits. The first matching branch wins, and a direction is
		// accepted only if its keyTable entry is non-zero and it lies in 0..8.
		if ( (keyMask & 0x40008) != 0 &&
			keyTable[computeDelta(1, moveDistance)] != 0 ) {

			gameObject.direction = computeDelta(1, moveDistance);

			if ( gameObject.direction >= 0 && gameObject.direction <= 8 ) {
				moved = true;
			}
		} else if ((keyMask & 0x80020) != 0
			&& keyTable[computeDelta(2, moveDistance)] != 0) {

			gameObject.direction = computeDelta(2, moveDistance);

			if (gameObject.direction >= 0 && gameObject.direction <= 8) {
				moved = true;
			}
		} else if ((keyMask & 0x100080) != 0
			&& keyTable[computeDelta(3, moveDistance)] != 0) {

			gameObject.direction = computeDelta(3, moveDistance);

			if (gameObject.direction >= 0 && gameObject.direction <= 8) {
				moved = true;
			}
		} else if ((keyMask & 0x200200) != 0
			&& keyTable[computeDelta(4, moveDistance)] != 0) {

			gameObject.direction = computeDelta(4, moveDistance);

			if (gameObject.direction >= 0 && gameObject.direction <= 8) {
				moved = true;
			}
		}

		renderFrame(false);

		if (!firstRun) {
			msgBoxDone = false;
		}
		firstRun = true;

		if (moved) {
			sequencePos = 0;
			setNextState(19);
		}
	}

	private static void drawTargetPanel() {
		// For steps 0 to 5 the arrow of the chosen direction is cleared. Its x is based at 121 for
		// side 0 and 10 otherwise; for side 0 and direction 1 the clip starts at x 137.
		if ( sequencePos <= 5) {
			// Clip to the arrow of the chosen direction
			if (gameObject.direction == computeDelta(1, moveDistance) ) {
				gfx.setClip((player.side == 0 ? 121 : 10) + 22 - 6, 114, 13, 9);

			} else if (gameObject.direction == computeDelta(2, moveDistance) ) {
				gfx.setClip((player.side == 0 ? 121 : 10) - 2 - 6 - 2, 140, 9, 13 );

			} else if (gameObject.direction == computeDelta(3, moveDistance) ) {
				gfx.setClip((player.side == 0 ? 121 : 10) + 45 + 1, 140, 9, 13);

			} else if (gameObject.direction == computeDelta(4, moveDistance) ) {
				gfx.setClip((player.side == 0 ? 121 : 10) + 22 - 6, 170, 13, 9);
			}

			clearRect(false, 220);
		}

		renderFrame(false);

		if (!firstRun) {
			msgBoxDone = false;
		}
		firstRun = true;
	}

	private static void updateMovement() {
		// Limits carry 7 fractional bits: 7104 is 55.5 px and 15424 is 120.5 px. Side 0 widens the
		// left limit to 35.5 px; the other side widens the right one to 140.5 px.
		int minX = 7104;
		int maxX = 15424;

		if (player.side == 0) {
			minX = 4544;
		} else {
			maxX = 17984;
		}

		// Subtracting 512 (4 px) centres the 8x8 marker on the aim point; the second marker marks
		// the same x at y 206.
		drawImageAt(gfx, tileIndex - 512 >> 7, aimY - 512 >> 7, 8, 8, 0, 0 );

		drawImageAt(gfx, tileIndex - 512 >> 7, 206, 8, 8, 0, 0);

		renderFrame(false);

		if (!firstRun) {
			msgBoxDone = false;
		}
		firstRun = true;

		sequencePos++;

		// Move the aim point, fixed point with 7 fractional bits
		if ( ((keyMask | keyHeld) & 0x40008) != 0) {

			// 320 is 2.5 px per frame. Diagonals use 226, about 320 divided by the square root of
			// 2, so diagonal speed matches straight speed.
			aimY -= 320;

		} else if ( ((keyMask | keyHeld) & 0x80020) != 0) {

			tileIndex -= 320;

		} else if ( ((keyMask | keyHeld) & 0x100080) != 0) {

			tileIndex += 320;

		} else if ( ((keyMask | keyHeld) & 0x200200) != 0) {

			aimY += 320;

		} else if ( ((keyMask | keyHeld) & 4) != 0) {

			aimY -= 226;
			tileIndex -= 226;

		} else if ( ((keyMask | keyHeld) & 0x10) != 0) {

			aimY -= 226;
			tileIndex += 226;

		} else if ( ((keyMask | keyHeld) & 0x100) != 0) {

			aimY += 226;
			tileIndex -= 226;

		} else if ( ((keyMask | keyHeld) & 0x400) != 0) {

			aimY += 226;
			tileIndex += 226;
		}

		// Clamping runs after the move, so the aim never leaves 116..198 px vertically.
		if (tileIndex < minX) {
			tileIndex = minX;

		} else if (tileIndex > maxX) {
			tileIndex = maxX;
		}

		if ( aimY < 14848) {
			aimY = 14848;

		} else if ( aimY > 25344) {
			aimY = 25344;
		}

		if ((keyMask & 0x400040) != 0) {
			// Zones are tested in order, so a point in an outer band on either axis is 2 even if
			// the other axis is central. Shared boundaries such as 9514 go to the earlier zone,
			// and anything unmatched is 1.
			aimZone = tileIndex >= 8640 && tileIndex <= 9514 || tileIndex >= 13010 && tileIndex <= 13888
					|| aimY >= 15872 && aimY <= 16981 || aimY >= 21417 && aimY <= 22528 ? (byte) 2
					: tileIndex >= 9514 && tileIndex <= 10388 || tileIndex >= 12136 && tileIndex <= 13010
					|| aimY >= 16746 && aimY <= 18090 || aimY >= 20308 && aimY <= 21417 ? (byte) 1
					: tileIndex >= 10388 && tileIndex <= 12136 || aimY >= 18090 && aimY <= 20308 ? (byte) 0 : (byte) 1;

			gameObject.setMode(2);
			gameObject.targetX = tileIndex;
			gameObject.targetY = aimY;

			player.ready = true;
			sequencePos = 0;

			firstRun = false;
			shotPending = false;

			selectedIndex = -1;
			stepCount = 0;
			leftState = 0;
			rightState = 0;
			animations[22].variant = 0;

			initAnimState(markerAnim);
			initAnimState(trailAnim);

			initMeters();

			comboCounter += 5;
			comboTimer = 48;
		}
	}

	private static void drawTitleStatic() {
		drawImageAt(gfx, 54, 61, 55, 56, 0, 0);
		drawImageAt(gfx, 50, 150, 76, 9, 0, 0);

		renderFrame(false);
		firstRun = true;
	}

	private static void updateIntro() {
		sequencePos++;

		if (sequencePos <= 14) {
			drawImageAt(gfx, 54, 61, 55, 56, 0, 0);
		}

		renderFrame(false);

		if ( roundState == 3) {
			if (!battleEnded) {
				if (matchOver) {
					roundState = 0;

					// A tie counts as a loss and goes to state 38.
					if (scores[0] > scores[1]) {
						setNextState(37);
					} else {
						setNextState(38);
					}
				} else {
					setNextState(10);
				}
			}
		} else if (sequencePos == 9) {
			opponent.direction = 1;
		}

		firstRun = true;
	}

	private static void updateSelectMenu() {
		renderFrame( false );
		firstRun = true;

		if ( phase != 5 ) {
			int tick;

			// The tick uses sequencePos before the increment. Tick 5 sets pose 0; tick 0 picks
			// pose 1 above tension 5, 4 for 4 to 5, and 2 otherwise.
			if ((tick = sequencePos++ % 10) == 5) {
				setPose( 0 );
			} else if (tick == 0) {
				setPose(tension > 5 ? 1 : (tension > 3 ? 4 : 2));
			}
		}

		if (opponent.finished) {
			if ( overlayPlaying ) {
				if (isAnimFinished(overlayAnim) && overlayAnim[5] == 4) {
					overlayPlaying = false;
					initAnimState( overlayAnim );
				}

				return;
			}

			queueAnimLooping(opponent.anim, 1);

			shotPending = false;
			hitPending = false;

			selectedIndex = -1;

			if (introDone) {
				delayTimeOld = 3000;
				sequencePos = 0;
				introDone = false;
				player.resetState();

				stopPlayersSafely();

				updatePlayer();

				startMatch(0);

			} else if ( player.anim[5] != 6 ||
				( player.anim[5] == 6 && isAnimFinished( player.anim ) ) ) {

				if ( skipResult ) {
					comboTimer = 6;
				} else {
					setNextState(18);
				}

				firstRun = false;
			}

			Actor.focused = null;
		}
	}

	private static void setupLevel() {
		waitSound();
		setPanelsVisible(true);

		opponent.active = true;
		player.active = true;

		updateHudSlots();

		battleEnded = false;

		setSpritesActive(false);
		gameObject.stop();

		units[ 15 ].finished = true;

		delayTimeOld = 3000;
		sequencePos = 0;
		animations[22].variant = 0;

		setNextState( 16 );

		if (!resumed) {
			resetLevel2();

			updatePlayer();
		}

		queueAnimLooping(opponent.anim, 1);

		setUnitPositions(true);

		renderFrame(!resumed);
	}

	private static void updateHelpMenu() {
		havePause = true;

		renderFrame( false );

		// A heroMask of 0 means not yet scanned. Bits 2, 4 and 8 stand for types 1 to 3; with none
		// present the mask stays 0 and the scan repeats on the next call.
		if (heroMask == 0) {
			// Collect which of the unit types 1 to 3 are present
			for (int type = 1; type <= 3; type++) {
				if (findUnitByType( type, null) != null) {
					heroMask |= 1 << type;
				}
			}

			selectedHeroes = 0;

			if (heroMask == 0) {
				setNextState(61);

				return;
			}
		}

		drawDialog(3, 142, 58, 68, 2, false);

		// Toggle the selection of each present type
		if ((keyMask & 0x800) != 0) {
			// Masking with heroMask keeps absent types from being selected.
			selectedHeroes ^= 2 & heroMask;
		}

		if ((keyMask & 1) != 0) {
			selectedHeroes ^= 4 & heroMask;
		}

		if ((keyMask & 0x1000) != 0) {
			selectedHeroes ^= 8 & heroMask;
		}

		sequencePos++;

		// Ends after 40 ticks or on the confirm keys.
		if (sequencePos == 40 || (keyMask & 0x400040) != 0) {
			sequencePos = 0;
			setNextState(61);
		}

		firstRun = true;
	}

	private static void clearMenuState() {
		for (int type = 1; type <= 3; type++) {
			// Only types left selected from the menu are destroyed; both masks are then cleared so
			// the next visit rescans.
			if ((selectedHeroes & 1 << type) != 0) {
				findUnitByType( type, null).destroy();
			}
		}

		selectedHeroes = 0;
		heroMask = 0;
	}

	private static void updateTimer() {
		havePause = true;

		renderFrame( false );

		if (++sequencePos == 40 || (keyMask & 0x400040) != 0) {
			sequencePos = 0;
			setNextState(7);
		}

		firstRun = true;
	}
}
