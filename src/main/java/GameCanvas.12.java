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
	private static Player secondaryPlayer;
	private static Object currentPlayer;
	private static int currentSlot = -1;
	public static Object[] cachedObjects = new Object[31];
	public static int activeTrack;
	public static int gameState;
	public static int[] scoreDigits = new int[4];
	public static int[][] frameTables = new int[15][];
	public static byte mapLayer;
	public static int cursorX;
	public static int pressedKey = -1;
	public static int viewY;
	public static int viewScroll;
	public static Graphics backgroundGraphics;
	public static int playerAngle;
	public static int playerLane;
	public static int playerLap;
	public static int[][] lowArcPath = {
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
	public static int[][] dipPathSlopes = computeSlopeCoefs(dipPath);
	public static int ballX;
	public static int ballY;
	public static int ballSpeedX;
	public static int ballSpeedY;
	public static int[] teamScores = new int[2];
	public static int[] stateBuffer = new int[132];
	public static Sprite2 leadObject;
	public static Sprite2 secondObject;
	public static boolean objectsReady = false;
	public static Sprite2[] objects;
	public static int objectCount;
	public static int selectedObject;
	public static Sprite[] animations = new Sprite[38];
	public static int animationCount;
	public static byte menuIndex;
	public static byte menuTop;
	public static byte menuCount;
	public static byte menuMode;
	public static boolean dialogOpen;
	public static int dialogX;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static boolean musicEnabled;
	public static Sprite2 focusObject;
	public static Sprite2 targetObject;
	public static int targetX;
	public static int targetY;
	public static int aimX;
	public static int aimY;
	public static boolean aiming;
	public static boolean scoring;
	public static short[][] textOffsets;
	public static short[][] textLengths;
	public static String[] menuTexts;
	public static short[] textIds;
	public static String[] playerNames;
	public static String[] teamNames;
	public static byte[][] teamStats;
	public static byte[][] teamSkills;
	public static byte[][] teamLineups;
	public static byte[] lineupOrder;
	public static int homeScore;
	public static int awayScore;
	public static int homeFouls;
	public static int awayFouls;
	public static boolean firstHalf = true;
	public static Sprite popupAnim;
	public static int anchorX = 88;
	public static int anchorY = 20;
	public static Sprite goalAnim;
	public static Sprite crowdAnim;
	public static Sprite flagAnim;
	public static int[] pathX;
	public static int[] pathY;
	public static byte[] pathFlags;
	public static int powerTimer;
	public static int selectedPlayer = -1;
	public static byte passType;
	public static int kickSpeed;
	public static int replayStart = 0;
	public static int replayEnd = 0;
	public static int replayPos = 0;
	public static int replaySpeed = 0;
	public static boolean replaySaved;
	public static int[] replayFrames;
	public static int replayCount;
	public static int[][] formations;
	public static boolean formationChanged;
	public static boolean tacticsChanged;
	public static Sprite whistleAnim;
	public static int whistleTimer;
	public static int whistleType;
	public static int foulX;
	public static int foulY;
	public static int foulType;
	public static boolean statsReady;
	public static int lastScreen = -1;
	public static int[] hudPrevious;
	public static int[] hudColors;
	public static int[] messageLines;
	public static int scrollPos;
	public static int scrollMax;
	public static int scrollSpeed;
	public static int pageIndex;
	public static int pageCount;
	public static int lineHeight;
	public static short[] eventTimes;
	public static byte[] eventTypes;
	public static byte[] eventTeams;
	public static byte[] eventPlayers;
	public static Sprite2 eventObject;
	public static int eventIndex;
	public static int splashTimer;
	public static int[] scrollOffsets;
	public static int scrollX;
	public static int[] cameraXPath;
	public static int[] cameraYPath;
	public static boolean cameraLocked;
	public static int zoomTimer = 0;
	public static int cornerCount;
	public static int wallLeft;
	private static int frameDelay;
	public static int loadProgress = 0;
	public static String[] saveNames;
	public static String[][] saveInfo;
	public static String saveTitle;
	public static int tableSize;
	public static int tableRow;
	public static int tableScroll;
	public static int possessionHome;
	public static int possessionAway;
	public static int squadSize;
	public static byte[][][] squadStats;
	public static int leagueIndex;
	public static int cupIndex;
	public static byte[] cupRounds;
	public static byte[] cupTeams;
	public static byte[] cupScores;
	public static byte[] cupWinners;
	public static int penaltyRound;
	public static int penaltyShooter;
	public static boolean keeperDived;
	public static int trainingIndex;
	public static byte[] trainingOrder;
	public static byte difficulty;
	public static int tickLength;
	public static Graphics screenGraphics;
	public static int fps;
	public static Sprite2[] drawList;

	private void updateScreen()
	{
		switch (ballSpeedX)
		{
			case 7:
				if (viewScroll == 2)
				{
					if (dialogX == 5)
					{
						drawCardPanel(3, 20, 75, false);
					}

					drawDialog(3, 129, 58, 81, 0, true);
					musicEnabled = false;
				}

				break;
			case 17:
				if (musicEnabled && firstHalf)
				{
					drawImageAt(screenGraphics, leadObject.facing == 0 ? 79 : 1, 131, 96, 54, 0, 0);
				}

				kickSpeed -= fps;

				if (ballX > 2)
				{
					secondObject.finished = true;
					secondObject.state = 4;

					// Leaves when the canvas is inactive, the time is used up, or a key other than
					// bit 65536 is held.
					if (!firstHalf || kickSpeed <= 0 || (cornerCount != 0 && (cornerCount & 65536) == 0))
					{
						ballX = 0;
						musicEnabled = false;
						startJumbotronAnim();

						setState(0);

						firstHalf = false;

						if (soundEnabled)
						{
							setGameState(6);
						}
						else
						{
							setGameState(18);
						}
					}
				}

				break;
			case 48:
				if ((cornerCount & 4194368) != 0)
				{
					(animationCount == 0 ? pathX : pathY)[7]--;
					musicEnabled = false;
				}

				drawMeters();

				if ((cornerCount & 4194368) != 0)
				{
					int b = pathY[5] == 1 ? 6 : 10;

					if (animationCount == 0)
					{
						if (pathX[7] == 17)
						{
							menuIndex |= 2;
						}

						// A meter value of 17 gives 5, 19 gives 4 and 21 gives 3; each two steps
						// away from 17 costs one point.
						menuMode = (byte)(5 - (Math.abs(pathX[7] - 17) >> 1));

						// A zero result is raised to 1, so a small percentage still moves
						// animStep.
						byte b3 = (byte)(menuMode * textLengths[trainingIndex][25] / 100);
						if (b3 == 0)
						{
							b3 = 1;
						}

						menuTop += b3;
						pathX[12] = 2;

						// The second meter starts at value b - 6 or above, or the sequence goes
						// straight to the miss branch.
						animationCount = pathY[7] >= b - 6 ? 1 : 2;
					}
					else
					{
						int d = Math.abs(pathY[7] - b);

						if (d == 0)
						{
							if ((menuIndex & 2) != 0)
							{
								animations[22].paletteIndex = 1;
								menuTop += 5;
							}

							menuCount = 5;
							menuIndex |= 1;
						}
						else
						{
							if ((d == 1) && (passType != 2))
							{
								menuIndex |= 4;
							}

							// An exact stop gives +5; being off by 1 gives -2, by 2 gives -4, and
							// by 3 or more gives -8.
							menuCount = (byte)-(1 << Math.min(d, 3));
						}

						pathY[12] = 2;
						tickLength = 14;
						ballX = 0;

						setGameState(1);
					}

				}

				if (ballSpeedX != 1 && isAnimFinished(pathY))
				{
					if (animationCount != 2)
					{
						int i = pathY[5] == 1 ? 2 : 1;
						queueAnim(pathY, i, false);

						if (animationCount == 1)
						{
							animationCount = 2;
						}
					}
					else
					{
						menuCount = -8;
						menuTop -= 10;
						tickLength -= 5;

						ballX = 0;

						setGameState(1);
					}

				}

				drawHud();

				break;
			case 55:
			case 8:
				clearBorders();
				showHeader(67108864, false);
				break;
			case 45:
			{
				setSpacingDefaults();

				String s1;
				String s3;
				if (difficulty < 3) {
					s1 = new StringBuffer().append(getString(14942228)).append(" ").append(difficulty).toString();
					s3 = new StringBuffer().append(getString(14942233)).append(difficulty == 1 ? 4 : 2).toString();
					s3 = new StringBuffer().append(s3).append(getString(14942234)).toString();
				} else {
					s1 = getString(14942227);
					s3 = getString(14942235);
				}
				s3 = new StringBuffer().append(s3).append("||").append(getString(15204402)).toString();
				// Each token adds an 11 pixel line to a 30 pixel frame; 3 tokens give a 74 pixel
				// panel, centered on the 220 pixel screen at y = 73.
				int k = 30 + 11 * (1 + countTokens(s3));
				int i = (220 - k) >> 1;
				drawPanelFrame(screenGraphics, 28, i, 120, k, 0, s1, 1, true);
				screenGraphics.setClip(0, 0, 176, 220);
				drawTextBlock(s3, 88, i + 21 + 11, 2, 1, false);

				if (cornerCount != 0)
				{
					setGameState(61);
				}

				break;
			}
			case 63:
				drawWipeIn();
				break;
			case 19:
				if (!dialogOpen)
				{
					drawPositionMenu(leadObject.facing == 0 ? 121 : 10, 124, false);
					dialogOpen = true;
				}
				else
				{
					drawPositionMenu(leadObject.facing == 0 ? 121 : 10, 124, true);
				}

				// The check uses the value before the increment, so the switch to state 21 happens
				// on the sixth call.
				if (ballX++ > 4)
				{
					secondObject.state = 4;

					secondObject.visible = true;
					leadObject.visible = true;

					ballX = 0;
					musicEnabled = false;
					dialogOpen = false;

					setGameState(21);
				}

				break;
			case 18:
				if (objectsReady)
				{
					// Nothing is drawn while a dialog is open.
					return;
				}

				if (!dialogOpen)
				{
					drawMoraleBar();

					drawPositionMenu(leadObject.facing == 0 ? 121 : 10, 124, false);
					dialogOpen = true;
				}

				break;
			case 21:
				if (!dialogOpen)
				{
					drawDialog(0, 138, 51, 63, 1, false);
					updateMessage();

					dialogOpen = true;
				}

				break;
			case 1:
				// Meters and HUD are drawn only for the first 14 steps of phase2.
				if ((ballX < 14) && secondObject.controlled)
				{
					drawMeters();
					drawHud();
				}

				break;
			case 24:
				if ((eventObject != null) && ((eventObject.targetBase == 4) && (eventObject.x > 80640)))
				{
					drawTooltip(new StringBuffer().append(
						teamNames[awayFouls]).append("  ^").append(eventTimes[awayFouls]).append(" ~- ").append(
						teamNames[homeFouls]).append("  ^").append(eventTimes[homeFouls]).toString(), 88, 146, 1);
				}

				break;
			case 22:
				if (Sprite2.pendingText != null)
				{
					if (Sprite2.pendingText == getString(15204425))
					{
						flagAnim.drawFrame(screenGraphics, 17, 88, 187, 0, 0, 0);
					}
					else if (Sprite2.pendingText == getString(15204427))
					{
						flagAnim.drawFrame(screenGraphics, 16, 88, 187, 0, 0, 0);
					}
				}

				break;
			case 11:
				if ((eventObject != null) && ((eventObject.flags & 8196) == 0) && (eventObject.progress < 64))
				{
					drawTooltip(new StringBuffer().append(
						"^").append("^").append(
						keeperDived ? getString(15204357) : getString(15204356)).toString(), 88, 110, 1);
				}
				break;
			case 16:
				if (tacticsChanged)
				{
					if (musicEnabled && firstHalf)
					{
						drawImageAt(screenGraphics, leadObject.facing == 0 ? 79 : 1, 131, 96, 79, 0, 0);
					}

					kickSpeed -= fps;

					if ((!firstHalf || (kickSpeed <= 0)) || (cornerCount != 0 && (cornerCount & 65536) == 0)) {
						// The timer is refilled here so state 17 starts its own countdown at 3000.
						kickSpeed = 3000;
						ballX = 0;
						musicEnabled = false;

						setState(0);

						setGameState(17);
					}
				}
				break;
			case 54:
				updateFieldIntro();
				break;
			case 34:
				drawPlayBanner();
				clearBorders();

				break;
			case 3:
				if (scrollX == 1)
				{
					drawTooltip(new StringBuffer().append("^").append(getString(15204354)).toString(), 88, 189, 1);
				}
				else if (scrollX == 2)
				{
					drawTooltip(new StringBuffer().append("^").append(getString(15204355)).toString(), 88, 189, 1);
				}

				break;
			case 62:
				updateResult();

				break;
			case 61:
				if (dialogX == 5)
				{
					drawCardPanel(3, 20, 75, false);
				}

				if (viewScroll != 2)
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
		screenGraphics.setClip(0, 0, 176, 220);

		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, 24);
		screenGraphics.fillRect(0, 196, 176, 24);

		screenGraphics.setClip(0, 24, 176, 172);
	}

	/**
	 * Drops the menu data and returns to the saved screen; phase2 is restored from timer.
	 */
	private static void returnToMenu()
	{
		saveNames = null;
		saveTitle = null;
		saveInfo = null;

		teamScores[0] = 0;

		musicEnabled = false;

		setState(0);

		loadHint(236);
		loadHint(237);

		animations[24] = null;

		finishLoad();

		if (ballSpeedY == 48)
		{
			tickLength = tickLength + 5;
		}

		ballX = ballY;
		setGameState(ballSpeedY);
	}

	private static void resetTurnState()
	{
		// The choice and target pairs start at -1 rather than 0; canRetry is true only when
		// firstSide is 0.
		replayCount = -1;
		homeScore = homeFouls;
		awayScore = awayFouls;
		soundEnabled = awayScore == 0;
		formationChanged = false;
		tacticsChanged = false;
		cupRounds = new byte[]{-1, -1};
		cupTeams = new byte[]{-1, -1};
		cupScores = new byte[]{-1, -1};
		cupWinners = new byte[]{-1, -1};
		pathFlags = new byte[2];
		eventTimes = new short[2];
		eventTypes = new byte[20];
		eventObject = null;
		pageIndex = 0;
		scrollSpeed = 0;
		scrollMax = 0;
		pageCount = 1;
		whistleTimer = 0;
		whistleType = 0;
		foulX = 0;
		foulY = 0;
		foulType = 0;
		scoring = false;
		vibrationEnabled = false;
		keeperDived = false;
		cameraLocked = false;
		replaySaved = false;
		trainingOrder = new byte[2];
		eventIndex = 0;
		Sprite2.stepCounter = 0;
		eventTeams = new byte[3];
		eventPlayers = new byte[3];
		scrollPos = 0;
	}

	/**
	 * Unit slot 0 is kept; only slots 1 to 15 are recycled. Buffers are recycled before their
	 * fields are cleared. With releaseTables false, the board and card tables stay loaded for the
	 * next level.
	 */
	private static void releaseLevel(boolean releaseTables)
	{
		releaseSprites();

		for (int i = 1; i < 16; i++)
		{
			if (drawList[i] != null)
			{
				removeSprite(drawList[i].anim);
				drawList[i] = null;
			}
		}

		secondObject = null;
		leadObject = null;
		animations[4] = null;

		if (formations != null)
		{
			for (int i = 0; i < formations.length; i++)
			{
				removeSprite(formations[i]);
			}

			formations = null;
		}

		removeSprite(hudPrevious);
		removeSprite(hudColors);
		removeSprite(messageLines);
		hudPrevious = null;
		hudColors = null;
		messageLines = null;
		removeSprite(cameraXPath);
		cameraXPath = null;
		statsReady = false;
		removeSprite(scrollOffsets);
		scrollOffsets = null;
		removeSprite(replayFrames);
		replayFrames = null;
		removeSprite(cameraYPath);
		cameraYPath = null;
		focusObject = null;
		textOffsets = null;
		textLengths = null;
		menuTexts = null;
		textIds = null;
		playerNames = null;
		teamNames = null;

		if (releaseTables)
		{
			teamStats = null;
			lineupOrder = null;
			teamSkills = null;
			teamLineups = null;
		}

		whistleAnim = null;
		popupAnim = null;
		ballSpeedX = 0;
		selectedPlayer = -1;

		loadHint(77);
		loadHint(79);
		goalAnim = null;
		loadHint(228);
		animations[6] = null;
		loadHint(238);

		animations[2].rebuildPalette(1, 0, -1, false);
		animations[2].rebuildPalette(2, 0, 55, false);

		finishLoad();
		resetHistory();
	}

	public static void moveCamera(int dx, int dy, Sprite2 target, boolean smooth)
	{
		// j and i are the target's offset from the view origin on x and y
		int i;
		int j;

		aiming = smooth;

		// No direction means the default framing, and the camera never snaps to the target, even
		// if smooth was requested.
		if ((dx == 0) && (dy == 0))
		{
			j = 11264;
			i = 14080;
			aiming = false;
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

		targetObject = null;

		if (smooth)
		{
			int m = target.x - j;
			int n = target.y - i;

			foulX = 8;
			// Target positions are in 1/128 units, so the world center is shifted left by 7 before
			// subtracting; the gap is split into 8 equal steps.
			foulY = ((m - (playerLane << 7)) / foulX);
			foulType = ((n - (playerLap << 7)) / foulX);

			// A move of 512 units or more in either axis is started here and left pending; the
			// final offsets are kept in pendingCameraVX/VY instead of being applied now.
			if ((Math.abs(foulX * foulY) >= 512) || (Math.abs(foulX * foulType) >= 512))
			{
				if (aiming)
				{
					focusObject = target;
					aimX = focusObject.x;
					aimY = focusObject.y;
				}
				else
				{
					aimX = (playerLane << 7);
					aimY = (playerLap << 7);

					whistleTimer = 0;
					whistleType = 0;
				}

				targetObject = target;

				targetX = j;
				targetY = i;
				return;
			}

			// A short move skips the stepped pan and falls through to a direct retarget.
			foulX = 0;
		}

		whistleTimer = j;
		whistleType = i;
		focusObject = target;
	}

	private static void initSprites(int count, int team, int spriteType)
	{
		objects = new Sprite2[count];

		for (int i = 0; i < count; i++)
		{
			objects[i] = new Sprite2(17, team, spriteType, 0, 0, false, false);
		}

		// Slot 0 becomes the first camera target and the next addSprite fills slot 1; with only
		// one sprite, that slot is reused.
		objectCount = 0;
		selectedObject = 1;

		if (count == 1) {
			selectedObject = 0;
		}

		focusObject = objects[objectCount];
		moveCamera(0, 0, objects[objectCount], false);
	}

	/**
	 * Fills the actor slots round robin; score always holds the next slot and wraps to 0 at the
	 * end of the array.
	 */
	private static void addSprite(int x, int y)
	{
		objectCount = selectedObject;

		objects[objectCount].x = x;
		objects[objectCount].y = y;

		moveCamera(0, 0, objects[objectCount], true);

		selectedObject = (objectCount + 1);

		if (selectedObject >= objects.length)
		{
			selectedObject = 0;
		}
	}

	private static void releaseSprites()
	{
		// initSprites fills every slot, so any array it built can be released element by element.
		if (objects == null) {
			return;
		}

		for (int i = 0; i < objects.length; i++)
		{
			objects[i].remove();
		}

		objects = null;
	}

	private static boolean tryAutoMove()
	{
		boolean bool = false;

		if (soundEnabled)
		{
			int k = 9 + lineupOrder[1];

			// The -1 test comes first so that unitData[8] is never read for an empty card. The
			// ratio is value 25 over five times value 6, scaled by 128; with value 6 at 20, value
			// 25 must be 29 or less to pass.
			if ((lineupOrder[1] == -1 || textLengths[k][21] > 5 || (textLengths[k][25] << 7) / (textLengths[k][6] * 5) < 38) && teamLineups != null && teamLineups[1] != null)
			{
				byte b1 = -1;
				byte b2 = -1;

				for (int m = 0; m < teamLineups[1].length; m++)
				{
					if (teamLineups[homeScore][m] > b2)
					{
						b1 = (byte)m;
						b2 = teamLineups[homeScore][m];
					}

				}

				if (lineupOrder[1] != -1)
				{
					resolvePair(homeScore, awayScore);
				}

				teamStats[1][findPositionSlot(1)] = b2;

				byte b3 = (byte)(b2 - 11);
				// The old card is read before cardIndex[1] is overwritten, because its value 26
				// seeds the new card's.
				byte b4 = lineupOrder[1];

				lineupOrder[1] = b3;

				textLengths[9 + b3][26] = (short)(textLengths[9 + b4][26] + 1);

				textOffsets[20 + b2][18]++;

				trainingOrder[1] = 0;

				updateCursor();

				reloadSprite(homeScore, textLengths[trainingIndex][16], 0, 46);

				teamLineups[1] = removeEntry(teamLineups, 1, b1);

				drawList[1].assignSlot(1);

				startPlay(5);

				bool = true;
			}
		}
		else if ((textOffsets[teamStats[1][pathFlags[1]]][10] == 1) && (lineupOrder[1] != -1))
		{
			// This equals twice value 6, so 20 gives 40.
			int j = (textLengths[lineupOrder[1]][6] * 5 << 1) / 5;

			if ((pageCount >= (lineHeight - 1) << 1 || pageCount >= 14 && (Math.abs(eventTimes[0] - eventTimes[1]) <= 4 || textLengths[lineupOrder[1]][25] < j))
				&& teamSkills != null && teamSkills[1] != null && teamLineups[1] != null)
			{
				int m = 0;
				int n = 0;
				int i1;
				for (int k = 0; k < teamSkills[1].length; k++)
				{
					// The block with the highest average of values 11 and 12 wins; on a tie the
					// earlier index is kept.
					if ((i1 = textOffsets[teamSkills[1][k]][12] + textOffsets[teamSkills[1][k]][11] >> 1) > m)
					{
						n = k;
						m = i1;
					}
				}

				teamStats[1][pathFlags[1]] = teamSkills[1][n];
				textOffsets[teamStats[1][pathFlags[1]]][10] = 1;
				textOffsets[teamStats[1][pathFlags[1]]][18]++;

				updatePlayer();

				teamSkills[1] = removeEntry(teamSkills, 1, n);

				resolvePair(homeScore, awayScore);

				lineupOrder[1] = -1;

				startPlay(4);

				bool = true;
			}
		}

		// A successful auto move restarts the phase and gives a full 3000 turn timer.
		if (bool)
		{
			ballX = 0;
			kickSpeed = 3000;
		}

		return bool;
	}

	private static Sprite loadLayer(int index, int frame, boolean looping)
	{
		Sprite sprite = new Sprite();

		loadUnit(index);
		finishLoad();

		sprite.load((byte[])resources[index], 0);
		sprite.cacheImages = looping;

		loadHint(index);

		// These resources share paletteBuffer itself, not a copy, so a change to the palette
		// reaches every one of them.
		if ((index == 7) || (index == 11) || (index == 99) || (index == 36) || (index == 34) || (index == 100) || (index == 29) || (index == 46) || (index == 22) || (index == 16))
		{
			sprite.paletteCount = 2;

			sprite.colorCount = 66;
			sprite.palettes = stateBuffer;
		}

		sprite.paletteIndex = frame;

		finishLoad();

		return sprite;
	}

	/**
	 * There is only one saved clip, so a second saveClip before restoreClip overwrites the first.
	 */
	private static void saveClip(Graphics g)
	{
		replayStart = g.getClipX();
		replayEnd = g.getClipY();
		replayPos = g.getClipWidth();
		replaySpeed = g.getClipHeight();
	}

	private static void restoreClip(Graphics g)
	{
		g.setClip(replayStart, replayEnd, replayPos, replaySpeed);
	}

	private static void addScore()
	{
		short[] stats = textOffsets[eventObject.playerId];

		stats[25] += Sprite2.stepCounter;
		stats[24]++;

		// Only unit slots 10 to 13 get a hit registered.
		for (int i = 10; i < 14; i++)
		{
			if (drawList[i] == null) {
				continue;
			}

			registerHit(drawList[i], true);
		}
	}

	private static void loadLevelData()
	{
		// Mode 4 reads record 12; every other mode reads record 7. The old tiles are cleared
		// before the new ones are transferred.
		byte[] data = readRecord(dialogX == 4 ? 12 : 7);

		allocateAnimTable();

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
			squadStats = new byte[squadSize][15][];

			for (int i = 0; i < squadSize; i++)
			{
				for (int j = 0; j < 15; j++)
				{
					squadStats[i][j] = new byte[5];

					for (int k1 = 0; k1 < 5; k1++) {
						squadStats[i][j][k1] = data[(pos++)];
					}
				}
			}

			data = null;

			System.gc();
		}
	}
}
