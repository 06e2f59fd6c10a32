import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
	public static final int[] sizeTable =
	{
		6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12
	};
	public static Object[] resources;
	private static Player mediaPlayer;
	private static Object musicData;
	private static int musicFreq = -1;
	public static Object[] cacheData = new Object[31];
	public static int cacheIndex;
	public static int loadState;
	public static int[] loadType = new int[4];
	public static int[][] loadArgs = new int[15][];
	public static byte loadFlags;
	public static int comboPower;
	public static int selectedType = -1;
	public static int layerIndex;
	public static int targetState;
	public static Graphics lowBuffer;
	public static int viewMode;
	public static int WORLD_CENTER_X;
	public static int WORLD_CENTER_Y;
	public static int[][] levelBounds = {
		{
			1536, 26624
		}, {
			53760, 9216
		}, {
			107520, 9216
		}, {
			159744, 26624
		}
	};
	public static int[][] menuLayouts = computeSlopeCoefs(basePoints);
	public static int phase2;
	public static int timer;
	public static int screenState;
	public static int currentScreen;
	public static int[] cursorPos = new int[2];
	public static int[] paletteBuffer = new int[132];
	public static Sprite2 player;
	public static Sprite2 enemyUnit;
	public static boolean dialogOpen = false;
	public static Sprite2[] actorArray;
	public static int menuIndex2;
	public static int score;
	public static Sprite[] sprites = new Sprite[38];
	public static int meterStage;
	public static byte flagBits;
	public static byte animStep;
	public static byte moveDelta;
	public static byte bgStyle;
	public static boolean actionDone;
	public static int gameMode;
	public static boolean canRetry;
	public static boolean turnFlag;
	public static boolean needsRedraw;
	public static Sprite2 cameraTarget;
	public static Sprite2 viewportSprite;
	public static int pendingCameraVX;
	public static int pendingCameraVY;
	public static int cameraX;
	public static int cameraY;
	public static boolean cameraSnap;
	public static boolean turnLocked;
	public static short[][] unitStats;
	public static short[][] unitData;
	public static String[] unitNames;
	public static short[] unitValues;
	public static String[] unitDescriptions;
	public static String[] hints;
	public static byte[][] boardLayout;
	public static byte[][] dataBlocks;
	public static byte[][] craftItems;
	public static byte[] cardIndex;
	public static int cursorX;
	public static int cursorY;
	public static int heightK;
	public static int firstSide;
	public static boolean active = true;
	public static Sprite overlaySprite;
	public static int labelX = 88;
	public static int labelY = 20;
	public static Sprite backgroundSprite;
	public static Sprite iconSprite;
	public static Sprite bulletSprite;
	public static int[] playerStats;
	public static int[] accuracyMeter;
	public static byte[] cursorIndex;
	public static int pendingCount;
	public static int selectedSlot = -1;
	public static byte accuracyLevel;
	public static int turnLimit;
	public static int clipX = 0;
	public static int clipY = 0;
	public static int clipWidth = 0;
	public static int clipHeight = 0;
	public static boolean turnDone;
	public static int[] pathBuffer;
	public static int turnIndex;
	public static int[][] mapBits;
	public static boolean introStarted;
	public static boolean introDone;
	public static Sprite mapLayer;
	public static int cameraVX;
	public static int cameraVY;
	public static int viewportScale;
	public static int viewportX;
	public static int viewportY;
	public static boolean routeReady;
	public static int choice = -1;
	public static int[] routeX;
	public static int[] routeY;
	public static int[] routeCost;
	public static int hitCount;
	public static int turnTotal;
	public static int turnBonus;
	public static int turnPenalty;
	public static int bannerTimer;
	public static int armor;
	public static short[] scores;
	public static byte[] turnHistory;
	public static byte[] playerRounds;
	public static byte[] enemyRounds;
	public static Sprite2 activeActor;
	public static int turnCounter;
	public static int frameCounter;
	public static int[] overlayBuffer;
	public static int animOffset;
	public static int[] tileBuffer;
	public static int[] shadowBuffer;
	public static boolean bonusTaken;
	public static int blinkTimer = 0;
	public static int keyMask;
	public static int keyPressed;
	private static int moraleLevel;
	public static int loadProgress = 0;
	public static String[] menuItems;
	public static String[][] labelTable;
	public static String menuTitle;
	public static int menuX;
	public static int menuY;
	public static int menuWidth;
	public static int menuHeight;
	public static int menuScroll;
	public static int bitmapCount;
	public static byte[][][] frameTable;
	public static int scrollX;
	public static int scrollY;
	public static byte[] playerChoice;
	public static byte[] enemyChoice;
	public static byte[] playerTarget;
	public static byte[] enemyTarget;
	public static int messageId;
	public static int cursorStep;
	public static boolean sortAscending;
	public static int selectedLevel;
	public static byte[] startSelection;
	public static byte battleRound;
	public static int gridSize;
	public static Graphics graphics;
	public static int frameDelta;
	public static Sprite2[] units;

	private void updateScreen()
	{
		switch (screenState)
		{
			case 7:
				if (targetState == 2)
				{
					if (gameMode == 5)
					{
						drawBackdrop(3, 20, 75, false);
					}

					drawDialog(3, 129, 58, 81, 0, true);
					needsRedraw = false;
				}

				break;
			case 17:
				if (needsRedraw && active)
				{
					drawImageAt(graphics, player.team == 0 ? 79 : 1, 131, 96, 54, 0, 0);
				}

				turnLimit -= frameDelta;

				if (phase2 > 2)
				{
					enemyUnit.finished = true;
					enemyUnit.animState = 4;

					// Leaves when the canvas is inactive, the time is used up, or a key other than
					// bit 65536 is held.
					if (!active || turnLimit <= 0 || (keyMask != 0 && (keyMask & 65536) == 0))
					{
						phase2 = 0;
						needsRedraw = false;
						pickRandomEvent();

						setState(0);

						active = false;

						if (canRetry)
						{
							changeState(6);
						}
						else
						{
							changeState(18);
						}
					}
				}

				break;
			case 48:
				if ((keyMask & 4194368) != 0)
				{
					(meterStage == 0 ? playerStats : accuracyMeter)[7]--;
					needsRedraw = false;
				}

				drawMeters();

				if ((keyMask & 4194368) != 0)
				{
					int b = accuracyMeter[5] == 1 ? 6 : 10;

					if (meterStage == 0)
					{
						if (playerStats[7] == 17)
						{
							flagBits |= 2;
						}

						// A meter value of 17 gives 5, 19 gives 4 and 21 gives 3; each two steps
						// away from 17 costs one point.
						bgStyle = (byte)(5 - (Math.abs(playerStats[7] - 17) >> 1));

						// A zero result is raised to 1, so a small percentage still moves
						// animStep.
						byte b3 = (byte)(bgStyle * unitData[selectedLevel][25] / 100);
						if (b3 == 0)
						{
							b3 = 1;
						}

						animStep += b3;
						playerStats[12] = 2;

						// The second meter starts at value b - 6 or above, or the sequence goes
						// straight to the miss branch.
						meterStage = accuracyMeter[7] >= b - 6 ? 1 : 2;
					}
					else
					{
						int d = Math.abs(accuracyMeter[7] - b);

						if (d == 0)
						{
							if ((flagBits & 2) != 0)
							{
								sprites[22].frameIndex = 1;
								animStep += 5;
							}

							moveDelta = 5;
							flagBits |= 1;
						}
						else
						{
							if ((d == 1) && (accuracyLevel != 2))
							{
								flagBits |= 4;
							}

							// An exact stop gives +5; being off by 1 gives -2, by 2 gives -4, and
							// by 3 or more gives -8.
							moveDelta = (byte)-(1 << Math.min(d, 3));
						}

						accuracyMeter[12] = 2;
						gridSize = 14;
						phase2 = 0;

						changeState(1);
					}

				}

				if (screenState != 1 && isAnimFinished(accuracyMeter))
				{
					if (meterStage != 2)
					{
						int i = accuracyMeter[5] == 1 ? 2 : 1;
						queueAnim(accuracyMeter, i, false);

						if (meterStage == 1)
						{
							meterStage = 2;
						}
					}
					else
					{
						moveDelta = -8;
						animStep -= 10;
						gridSize -= 5;

						phase2 = 0;

						changeState(1);
					}

				}

				drawHud();

				break;
			case 55:
			case 8:
				drawBoardFrames();
				showHeader(67108864, false);
				break;
			case 45:
			{
				setSpacingDefaults();

				String s1;
				String s3;
				if (battleRound < 3) {
					s1 = new StringBuffer().append(readString(14942228)).append(" ").append(battleRound).toString();
					s3 = new StringBuffer().append(readString(14942233)).append(battleRound == 1 ? 4 : 2).toString();
					s3 = new StringBuffer().append(s3).append(readString(14942234)).toString();
				} else {
					s1 = readString(14942227);
					s3 = readString(14942235);
				}
				s3 = new StringBuffer().append(s3).append("||").append(readString(15204402)).toString();
				// Each token adds an 11 pixel line to a 30 pixel frame; 3 tokens give a 74 pixel
				// panel, centered on the 220 pixel screen at y = 73.
				int k = 30 + 11 * (1 + countTokens(s3));
				int i = (220 - k) >> 1;
				drawPanelFrame(graphics, 28, i, 120, k, 0, s1, 1, true);
				graphics.setClip(0, 0, 176, 220);
				drawTextBlock(s3, 88, i + 21 + 11, 2, 1, false);

				if (keyMask != 0)
				{
					changeState(61);
				}

				break;
			}
			case 63:
				updateEndScreen();
				break;
			case 19:
				if (!actionDone)
				{
					drawPositionMenu(player.team == 0 ? 121 : 10, 124, false);
					actionDone = true;
				}
				else
				{
					drawPositionMenu(player.team == 0 ? 121 : 10, 124, true);
				}

				// The check uses the value before the increment, so the switch to state 21 happens
				// on the sixth call.
				if (phase2++ > 4)
				{
					enemyUnit.animState = 4;

					enemyUnit.redrawNeeded = true;
					player.redrawNeeded = true;

					phase2 = 0;
					needsRedraw = false;
					actionDone = false;

					changeState(21);
				}

				break;
			case 18:
				if (dialogOpen)
				{
					// Nothing is drawn while a dialog is open.
					return;
				}

				if (!actionDone)
				{
					drawMoraleBar();

					drawPositionMenu(player.team == 0 ? 121 : 10, 124, false);
					actionDone = true;
				}

				break;
			case 21:
				if (!actionDone)
				{
					drawDialog(0, 138, 51, 63, 1, false);
					updateMessage();

					actionDone = true;
				}

				break;
			case 1:
				// Meters and HUD are drawn only for the first 14 steps of phase2.
				if ((phase2 < 14) && enemyUnit.canAct)
				{
					drawMeters();
					drawHud();
				}

				break;
			case 24:
				if ((activeActor != null) && ((activeActor.kind == 4) && (activeActor.posX > 80640)))
				{
					drawTooltip(new StringBuffer().append(
						hints[firstSide]).append("  ^").append(scores[firstSide]).append(" ~- ").append(
						hints[heightK]).append("  ^").append(scores[heightK]).toString(), 88, 146, 1);
				}

				break;
			case 22:
				if (Sprite2.pendingText != null)
				{
					if (Sprite2.pendingText == readString(15204425))
					{
						bulletSprite.draw(graphics, 17, 88, 187, 0, 0, 0);
					}
					else if (Sprite2.pendingText == readString(15204427))
					{
						bulletSprite.draw(graphics, 16, 88, 187, 0, 0, 0);
					}
				}

				break;
			case 11:
				if ((activeActor != null) && ((activeActor.flags & 8196) == 0) && (activeActor.energy < 64))
				{
					drawTooltip(new StringBuffer().append(
						"^").append("^").append(
						sortAscending ? readString(15204357) : readString(15204356)).toString(), 88, 110, 1);
				}
				break;
			case 16:
				if (introDone)
				{
					if (needsRedraw && active)
					{
						drawImageAt(graphics, player.team == 0 ? 79 : 1, 131, 96, 79, 0, 0);
					}

					turnLimit -= frameDelta;

					if ((!active || (turnLimit <= 0)) || (keyMask != 0 && (keyMask & 65536) == 0)) {
						// The timer is refilled here so state 17 starts its own countdown at 3000.
						turnLimit = 3000;
						phase2 = 0;
						needsRedraw = false;

						setState(0);

						changeState(17);
					}
				}
				break;
			case 54:
				drawStatusBar();
				break;
			case 34:
				drawTurnInfo();
				drawBoardFrames();

				break;
			case 3:
				if (animOffset == 1)
				{
					drawTooltip(new StringBuffer().append("^").append(readString(15204354)).toString(), 88, 189, 1);
				}
				else if (animOffset == 2)
				{
					drawTooltip(new StringBuffer().append("^").append(readString(15204355)).toString(), 88, 189, 1);
				}

				break;
			case 62:
				tickEndScreen();

				break;
			case 61:
				if (gameMode == 5)
				{
					drawBackdrop(3, 20, 75, false);
				}

				if (targetState != 2)
				{
					pushGraphics(2);

					drawDialog(3, 129, 58, 81, 0, false);

					popGraphics();
				}
				break;
			default:
				break;
		}
	}

	private static void clearBorders()
	{
		// The top and bottom 24 pixel bands are blacked out, then the clip is narrowed to rows 24
		// to 195, so any later drawing stays out of the bands.
		graphics.setClip(0, 0, 176, 220);

		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 24);
		graphics.fillRect(0, 196, 176, 24);

		graphics.setClip(0, 24, 176, 172);
	}

	/**
	 * Drops the menu data and returns to the saved screen; phase2 is restored from timer.
	 */
	private static void returnToMenu()
	{
		menuItems = null;
		menuTitle = null;
		labelTable = null;

		cursorPos[0] = 0;

		needsRedraw = false;

		setState(0);

		loadHint(236);
		loadHint(237);

		sprites[24] = null;

		finishLoad();

		if (currentScreen == 48)
		{
			gridSize = gridSize + 5;
		}

		phase2 = timer;
		changeState(currentScreen);
	}

	private static void resetTurnState()
	{
		// The choice and target pairs start at -1 rather than 0; canRetry is true only when
		// firstSide is 0.
		turnIndex = -1;
		cursorX = heightK;
		cursorY = firstSide;
		canRetry = cursorY == 0;
		introStarted = false;
		introDone = false;
		playerChoice = new byte[]{-1, -1};
		enemyChoice = new byte[]{-1, -1};
		playerTarget = new byte[]{-1, -1};
		enemyTarget = new byte[]{-1, -1};
		cursorIndex = new byte[2];
		scores = new short[2];
		turnHistory = new byte[20];
		activeActor = null;
		turnPenalty = 0;
		turnBonus = 0;
		turnTotal = 0;
		bannerTimer = 1;
		cameraVX = 0;
		cameraVY = 0;
		viewportScale = 0;
		viewportX = 0;
		viewportY = 0;
		turnLocked = false;
		turnFlag = false;
		sortAscending = false;
		bonusTaken = false;
		turnDone = false;
		startSelection = new byte[2];
		turnCounter = 0;
		Sprite2.stepLimit = 0;
		playerRounds = new byte[3];
		enemyRounds = new byte[3];
		hitCount = 0;
	}

	/**
	 * Unit slot 0 is kept; only slots 1 to 15 are recycled. Buffers are recycled before their
	 * fields are cleared. With releaseTables false, the board and card tables stay loaded for the
	 * next level.
	 */
	private static void releaseLevel(boolean releaseTables)
	{
		clearScene();

		for (int i = 1; i < 16; i++)
		{
			if (units[i] != null)
			{
				recycle(units[i].buffer);
				units[i] = null;
			}
		}

		enemyUnit = null;
		player = null;
		sprites[4] = null;

		if (mapBits != null)
		{
			for (int i = 0; i < mapBits.length; i++)
			{
				recycle(mapBits[i]);
			}

			mapBits = null;
		}

		recycle(routeX);
		recycle(routeY);
		recycle(routeCost);
		routeX = null;
		routeY = null;
		routeCost = null;
		recycle(tileBuffer);
		tileBuffer = null;
		routeReady = false;
		recycle(overlayBuffer);
		overlayBuffer = null;
		recycle(pathBuffer);
		pathBuffer = null;
		recycle(shadowBuffer);
		shadowBuffer = null;
		cameraTarget = null;
		unitStats = null;
		unitData = null;
		unitNames = null;
		unitValues = null;
		unitDescriptions = null;
		hints = null;

		if (releaseTables)
		{
			boardLayout = null;
			cardIndex = null;
			dataBlocks = null;
			craftItems = null;
		}

		mapLayer = null;
		overlaySprite = null;
		screenState = 0;
		selectedSlot = -1;

		loadHint(77);
		loadHint(79);
		backgroundSprite = null;
		loadHint(228);
		sprites[6] = null;
		loadHint(238);

		sprites[2].setAnim(1, 0, -1, false);
		sprites[2].setAnim(2, 0, 55, false);

		finishLoad();
		resetLevelState();
	}

	public static void moveCamera(int dx, int dy, Sprite2 target, boolean smooth)
	{
		// j and i are the target's offset from the view origin on x and y
		int i;
		int j;

		cameraSnap = smooth;

		// No direction means the default framing, and the camera never snaps to the target, even
		// if smooth was requested.
		if ((dx == 0) && (dy == 0))
		{
			j = 11264;
			i = 14080;
			cameraSnap = false;
		}
		else if (dx == 0)
		{
			j = 11264;
			if (dy > 0)
			{
				i = 5632;
			}
			else
			{
				i = 22528;
			}
		}
		else if (dy == 0)
		{
			i = 14080;
			if (dx > 0)
			{
				j = 4480;
			}
			else
			{
				j = 18048;
			}
		}
		else
		{
			// k is the slope |dy/dx| scaled by 128, so k > 256 means |dy| > 2|dx| and k > 64 means
			// |dy| > |dx|/2; dx = 3, dy = 5 gives k = 640 / 3 = 213, which picks a diagonal
			// offset.
			int k = Math.abs((dy << 7) / dx);
			if (dy > 0)
			{
				if (dx > 0)
				{
					if (k > 256)
					{
						j = 11264;
						i = 5632;
					}
					else if (k > 64)
					{
						i = 5632;
						j = 4480;
					}
					else
					{
						i = 14080;
						j = 4480;
					}
				}
				else if (k > 256)
				{
					j = 11264;
					i = 5632;
				}
				else if (k > 64)
				{
					i = 5632;
					j = 18048;
				}
				else
				{
					i = 14080;
					j = 18048;
				}

			}
			else if (dx > 0)
			{
				if (k > 256)
				{
					j = 11264;
					i = 22528;
				}
				else if (k > 64)
				{
					i = 22528;
					j = 4480;
				}
				else
				{
					i = 14080;
					j = 4480;
				}

			}
			else if (k > 256)
			{
				j = 11264;
				i = 22528;
			}
			else if (k > 64)
			{
				i = 22528;
				j = 18048;
			}
			else
			{
				i = 14080;
				j = 18048;
			}
		}

		viewportSprite = null;

		if (smooth)
		{
			int m = target.posX - j;
			int n = target.posY - i;

			viewportScale = 8;
			// Target positions are in 1/128 units, so the world center is shifted left by 7 before
			// subtracting; the gap is split into 8 equal steps.
			viewportX = ((m - (WORLD_CENTER_X << 7)) / viewportScale);
			viewportY = ((n - (WORLD_CENTER_Y << 7)) / viewportScale);

			// A move of 512 units or more in either axis is started here and left pending; the
			// final offsets are kept in pendingCameraVX/VY instead of being applied now.
			if ((Math.abs(viewportScale * viewportX) >= 512) || (Math.abs(viewportScale * viewportY) >= 512))
			{
				if (cameraSnap)
				{
					cameraTarget = target;
					cameraX = cameraTarget.posX;
					cameraY = cameraTarget.posY;
				}
				else
				{
					cameraX = (WORLD_CENTER_X << 7);
					cameraY = (WORLD_CENTER_Y << 7);

					cameraVX = 0;
					cameraVY = 0;
				}

				viewportSprite = target;

				pendingCameraVX = j;
				pendingCameraVY = i;
				return;
			}

			// A short move skips the stepped pan and falls through to a direct retarget.
			viewportScale = 0;
		}

		cameraVX = j;
		cameraVY = i;
		cameraTarget = target;
	}

	private static void initSprites(int count, int team, int spriteType)
	{
		actorArray = new Sprite2[count];

		for (int i = 0; i < count; i++)
		{
			actorArray[i] = new Sprite2(17, team, spriteType, 0, 0, false, false);
		}

		// Slot 0 becomes the first camera target and the next addSprite fills slot 1; with only
		// one sprite, that slot is reused.
		menuIndex2 = 0;
		score = 1;

		if (count == 1) {
			score = 0;
		}

		cameraTarget = actorArray[menuIndex2];
		moveCamera(0, 0, actorArray[menuIndex2], false);
	}

	/**
	 * Fills the actor slots round robin; score always holds the next slot and wraps to 0 at the
	 * end of the array.
	 */
	private static void addSprite(int x, int y)
	{
		menuIndex2 = score;

		actorArray[menuIndex2].posX = x;
		actorArray[menuIndex2].posY = y;

		moveCamera(0, 0, actorArray[menuIndex2], true);

		score = (menuIndex2 + 1);

		if (score >= actorArray.length)
		{
			score = 0;
		}
	}

	private static void releaseSprites()
	{
		// initSprites fills every slot, so any array it built can be released element by element.
		if (actorArray == null) {
			return;
		}

		for (int i = 0; i < actorArray.length; i++)
		{
			actorArray[i].release();
		}

		actorArray = null;
	}

	private static boolean tryAutoMove()
	{
		boolean bool = false;

		if (canRetry)
		{
			int k = 9 + cardIndex[1];

			// The -1 test comes first so that unitData[8] is never read for an empty card. The
			// ratio is value 25 over five times value 6, scaled by 128; with value 6 at 20, value
			// 25 must be 29 or less to pass.
			if ((cardIndex[1] == -1 || unitData[k][21] > 5 || (unitData[k][25] << 7) / (unitData[k][6] * 5) < 38) && craftItems != null && craftItems[1] != null)
			{
				byte b1 = -1;
				byte b2 = -1;

				for (int m = 0; m < craftItems[1].length; m++)
				{
					if (craftItems[cursorX][m] > b2)
					{
						b1 = (byte)m;
						b2 = craftItems[cursorX][m];
					}

				}

				if (cardIndex[1] != -1)
				{
					placeUnit(cursorX, cursorY);
				}

				boardLayout[1][freeSlot(1)] = b2;

				byte b3 = (byte)(b2 - 11);
				// The old card is read before cardIndex[1] is overwritten, because its value 26
				// seeds the new card's.
				byte b4 = cardIndex[1];

				cardIndex[1] = b3;

				unitData[9 + b3][26] = (short)(unitData[9 + b4][26] + 1);

				unitStats[20 + b2][18]++;

				startSelection[1] = 0;

				updateCursor();

				reloadSprite(cursorX, unitData[selectedLevel][16], 0, 46);

				craftItems[1] = dropPathEntry(craftItems, 1, b1);

				units[1].assignIndex(1);

				startMatch(5);

				bool = true;
			}
		}
		else if ((unitStats[boardLayout[1][cursorIndex[1]]][10] == 1) && (cardIndex[1] != -1))
		{
			// This equals twice value 6, so 20 gives 40.
			int j = (unitData[cardIndex[1]][6] * 5 << 1) / 5;

			if ((bannerTimer >= (armor - 1) << 1 || bannerTimer >= 14 && (Math.abs(scores[0] - scores[1]) <= 4 || unitData[cardIndex[1]][25] < j))
				&& dataBlocks != null && dataBlocks[1] != null && craftItems[1] != null)
			{
				int m = 0;
				int n = 0;
				int i1;
				for (int k = 0; k < dataBlocks[1].length; k++)
				{
					// The block with the highest average of values 11 and 12 wins; on a tie the
					// earlier index is kept.
					if ((i1 = unitStats[dataBlocks[1][k]][12] + unitStats[dataBlocks[1][k]][11] >> 1) > m)
					{
						n = k;
						m = i1;
					}
				}

				boardLayout[1][cursorIndex[1]] = dataBlocks[1][n];
				unitStats[boardLayout[1][cursorIndex[1]]][10] = 1;
				unitStats[boardLayout[1][cursorIndex[1]]][18]++;

				updatePlayer();

				dataBlocks[1] = dropPathEntry(dataBlocks, 1, n);

				placeUnit(cursorX, cursorY);

				cardIndex[1] = -1;

				startMatch(4);

				bool = true;
			}
		}

		// A successful auto move restarts the phase and gives a full 3000 turn timer.
		if (bool)
		{
			phase2 = 0;
			turnLimit = 3000;
		}

		return bool;
	}

	private static Sprite loadLayer(int index, int frame, boolean looping)
	{
		Sprite sprite = new Sprite();

		loadUnit(index);
		finishLoad();

		sprite.load((byte[])resources[index], 0);
		sprite.looping = looping;

		loadHint(index);

		// These resources share paletteBuffer itself, not a copy, so a change to the palette
		// reaches every one of them.
		if ((index == 7) || (index == 11) || (index == 99) || (index == 36) || (index == 34) || (index == 100) || (index == 29) || (index == 46) || (index == 22) || (index == 16))
		{
			sprite.kind = 2;

			sprite.team = 66;
			sprite.scale = paletteBuffer;
		}

		sprite.frameIndex = frame;

		finishLoad();

		return sprite;
	}

	/**
	 * There is only one saved clip, so a second saveClip before restoreClip overwrites the first.
	 */
	private static void saveClip(Graphics g)
	{
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	private static void restoreClip(Graphics g)
	{
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void addScore()
	{
		short[] stats = unitStats[activeActor.typeIndex];

		stats[25] += Sprite2.stepLimit;
		stats[24]++;

		// Only unit slots 10 to 13 get a hit registered.
		for (int i = 10; i < 14; i++)
		{
			if (units[i] == null) {
				continue;
			}

			registerHit(units[i], true);
		}
	}

	private static void loadLevelData()
	{
		// Mode 4 reads record 12; every other mode reads record 7. The old tiles are cleared
		// before the new ones are transferred.
		byte[] data = readRecord(gameMode == 4 ? 12 : 7);

		clearAll();

		transferTiles(data, false);

		data = null;

		System.gc();
	}

	private static void loadFrameTable() {
		if (hasRecord(4))
		{
			int pos = 0;
			byte[] data = readRecord(4);

			// Record 4 holds bitmapCount × 15 entries of 5 bytes, stored in order, so 2 bitmaps
			// need 150 bytes. If the record is absent, frameTable keeps its old value.
			frameTable = new byte[bitmapCount][15][];

			for (int i = 0; i < bitmapCount; i++)
			{
				for (int j = 0; j < 15; j++)
				{
					frameTable[i][j] = new byte[5];

					for (int k1 = 0; k1 < 5; k1++) {
						frameTable[i][j][k1] = data[(pos++)];
					}
				}
			}

			data = null;

			System.gc();
		}
	}
}
