import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import com.nokia.mid.ui.DeviceControl;
import java.util.Calendar;
import javax.microedition.lcdui.Display;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] sizeTable = { 6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12 };
	
	// Resource loader state: 0 = not set up, 1 = idle, 2 = changes pending, 3 = unloading, 4 = loading.
	public static int cacheKey;
	/**
	 * Indexed by slot: a String[] for type 3 entries, an Image for type 4 and a byte[] for any
	 * other type; null while the slot is not loaded.
	 */
    /**
     * Loaded resource objects, indexed by resource id.
     */
	public static Object[] resources;

	// Per-resource flags: bit 0 = wanted, bit 1 = loaded.
	private static byte[] packedData;
	// 0..61: resources per file, 62..123: pending loads per file, 124..185: pending unloads per file.
	private static int[] cacheBuffer;
	
	private static Player musicPlayer;
	private static int busyFlag;
	private static Player secondaryPlayer;
	private static int pendingArg;
	private static Object currentPlayer;
	private static int currentSlot = -1;
	public static Object[] cachedObjects = new Object[31];
	public static int activeTrack;
	public static int gameState;
	private static boolean playerReady = false;
	public static int[] scoreDigits = new int[4];
	public static int[][] frameTables = new int[15][];
	public static int frameCounter;
	public static byte[] mapData;
	public static byte mapWidth;
	public static byte mapHeight;
	public static byte mapLayer;
	public static int cursorX;
	public static int cursorY;
	private static int keyState;
	public static int pressedKey = -1;
	public static int releasedKey = 0;
	public static Graphics bufferGraphics;
	public static Image bufferImage;
	public static int viewX;
	public static int viewY;
	public static int viewScroll;
	public static Graphics backgroundGraphics;
	public static byte[] levelBytes = new byte[2491];
	public static Image backgroundImage;
	public static int playerX;
	public static int playerY;
	public static int playerSpeed;
	public static int playerAngle;
	public static int playerLane;
	public static int playerLap;
	public static int playerRank;
	public static int[][] arcPath = { { 1536, 29696 }, { 53760, 12288 }, { 107520, 12288 }, { 159744, 29696 } };
	/**
	 * Static fields initialise in textual order, so each path array must be declared above the
	 * coefficient arrays computed from it.
	 */
    // Qualified access avoids an illegal forward reference to fields declared further on.
	public static int[][] arcPathSlopes = computeSlopeCoefs(arcPath);
	public static int[][] arcPathCurves = computeCurveCoefs(arcPath);
	public static int[][] lowArcPath = { { 1536, 26624 }, { 53760, 9216 }, { 107520, 9216 }, { 159744, 26624 } };
    /**
     * Must stay below lowArcPath, because static initializers run in textual order.
     */
    /**
     * Static initializers run top to bottom, so lowArcPath must stay above this line; the
     * qualified reference would still compile but read null if the order were swapped.
     */
	public static int[][] lowArcPathSlopes = computeSlopeCoefs(lowArcPath);
	public static int[][] dipPath = { { 1536, 43008 }, { 79872, 69120 }, { 81408, 69120 }, { 159744, 43008 } };
	public static int[][] dipPathSlopes = computeSlopeCoefs(dipPath);
	public static int[][] dipPathCurves = computeCurveCoefs(dipPath);
	public static int[][] valleyPath = { { 1536, 31232 }, { 80640, 57600 }, { 159744, 31232 } };
	public static int[][] valleyPathSlopes = computeSlopeCoefs(valleyPath);
	public static boolean paused = false;
  /**
   * Used as an idle tick counter on the About and Help pages and as the step counter in loadGuide.
   * The exits leave it at 5 for the next state.
   */
	public static int ballX;
	public static int ballY;
	public static int ballSpeedX;
	public static int ballSpeedY;
	public static int[] teamScores = new int[2];
	public static int matchTime;
	public static int[] stateBuffer = new int[132];
	public static Sprite2 leadObject;
	public static Sprite2 secondObject;
	public static Sprite2 thirdObject;
	public static int[] objectOrder;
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
	public static int dialogId = -1;
	public static boolean dialogOpen;
	public static int dialogX;
	public static int dialogY;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
  /**
   * False means the current page or menu must be drawn again. Each update sets it true after
   * drawing, so a page is drawn once until input changes it.
   */
  /**
   * False means the current screen must be redrawn; drawing code sets it true once the frame is
   * drawn, and input handlers set it false to force a redraw.
   */
	public static boolean musicEnabled;
	public static boolean hintsEnabled;
	public static boolean replayEnabled;
	public static int pendingState = -1;
	public static Sprite2 focusObject;
	public static Sprite2 targetObject;
	public static int targetX;
	public static int targetY;
	public static int aimX;
	public static int aimY;
	public static boolean aiming;
	public static boolean shooting;
	public static boolean scoring;
	public static short[][] textOffsets;
	public static short[][] textLengths;
	public static String[] menuTexts;
	public static short[] textIds;
	public static String[] playerNames;
	public static String[] teamNames;
	public static byte[] teamIds = new byte[2];
	public static byte[] teamColors;
	public static byte[][] teamStats;
	public static byte[][] teamSkills;
	public static byte[][] teamLineups;
	public static byte[] lineupOrder;
	public static int homeScore;
	public static int awayScore;
	public static int homeFouls;
	public static int awayFouls;
	public static boolean firstHalf = true;
	public static Sprite cursorAnim;
	public static Sprite arrowAnim;
	public static Sprite iconAnim;
	public static Sprite popupAnim = null;
	public static Sprite shadowAnim;
	public static Sprite markerAnim;
    /**
     * 88 is half of the 176-pixel width used by the clip rectangles.
     */
	public static int anchorX = 88;
	public static int anchorY = 20;
	public static long lastTick = 0L;
	public static boolean redrawAll = true;
	public static Sprite ballAnim;
	public static Sprite goalAnim;
	public static Sprite crowdAnim;
	public static Sprite flagAnim;
	public static int[] pathX;
	public static int[] pathY;
	public static int[] pathZ;
	public static int[] pathTime;
	public static byte[] pathFlags;
	public static byte[] fontHeights = { 18, 25 };
	public static int pathIndex;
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
	public static int kickX;
	public static int kickY;
	public static int kickHeight;
	public static int kickSpeed;
	public static int replayStart = 0;
	public static int replayEnd = 0;
	public static int replayPos = 0;
	public static int replaySpeed = 0;
	public static boolean replaying;
	public static boolean replayPaused;
	public static boolean replaySaved = false;
	public static int[] replayFrames;
	public static int replayCount;
	public static int[][] formations;
	public static boolean formationChanged;
	public static boolean tacticsChanged;
	public static int[][] tacticTables = new int[5][];
	public static Sprite keeperAnim;
	public static Sprite refereeAnim;
	public static Sprite cardAnim;
	public static int[] cardCounts;
	public static Sprite whistleAnim;
	public static int whistleTimer;
	public static int whistleType;
	public static int foulX;
	public static int foulY;
	public static int foulType;
	public static boolean showRadar = true;
	public static boolean showNames = false;
	public static boolean showStats = false;
	public static boolean statsReady;
	public static int[] radarX;
	public static int[] radarY;
	public static int radarCount;
	public static int[] statValues;
	public static int[] statMaxima;
	public static int[] statOrder;
	public static Sprite statAnim;
	public static int statIndex;
	public static int statTimer;
	/**
	 * Created when the class loads, as a mutable image of fixed size 176 by 220.
	 */
	public static Image screenImage = Image.createImage(176, 220);
	public static int lastScreen = -1;
	public static boolean screenDirty = true;
	public static boolean hudDirty = true;
	public static byte hudMode = 0;
	public static boolean hudVisible;
	public static int[] hudValues;
	public static int[] hudPrevious;
	public static int[] hudColors;
	public static int hudX;
	public static int hudY;
	public static int hudWidth;
	public static int hudHighlight = -1;
	public static short[] tileMap;
	public static short[] tileFlags;
	public static byte[] tileTypes;
	public static byte[] tileHeights;
	public static int[] tilePalette;
	public static Random random;
	public static final int[][] spawnPoints = { null, { 864, 384, 0 }, { 660, 300, 2 }, { 396, 384, 1 }, { 642, 460, 0 } };
	public static int spawnIndex;
	public static int spawnTimer;
	public static int spawnCount = 0;
	public static boolean spawning = false;
	public static int particleCount;
    /**
     * The array holds 200 history frames of 10 draws, each 3 shorts.
     */
	public static short[] particleData = new short[6000];
    /**
     * Rows 0 to 9 hold sprite ids per frame, and row 10 holds the draw count.
     */
	public static byte[][] particleFlags = new byte[11][200];
    /**
     * This holds one x, y pair per history frame, where -1 means no dot.
     */
	public static short[] particleX = new short[400];
	public static short[] particleY = new short[200];
	public static short[] particleLife = new short[200];
	public static boolean particlesActive;
	public static int effectX;
	public static int effectY;
	public static int effectType;
	public static int shakeX = 0;
	public static int shakeY = 0;
	public static int shakeTime = 0;
	public static int flashTime = 0;
	public static int fadeLevel = 0;
	public static int fadeTarget;
	public static int fadeSpeed;
	public static Sprite fadeAnim;
	public static boolean fading;
	public static int transitionStep;
	public static boolean transitionIn;
	public static boolean transitionOut;
	public static short[] fontWidths;
	public static short[][] glyphOffsets;
	public static short[][] glyphWidths;
	public static short[][] glyphHeights;
	public static short[] glyphMap;
	public static String messageText;
	public static int messageX;
	public static int messageY;
	public static int messageTimer;
	public static boolean messageVisible;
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
	public static Sprite2 heldObject = null;
	public static int heldSlot = -1;
	public static Image splashImage;
	public static int splashTimer;
	public static int[] scrollOffsets;
	public static int scrollX;
	public static int scrollY;
	public static boolean scrolling;
	public static int[] cameraPath;
	public static Sprite cameraAnim;
	public static Sprite glowAnim;
	public static Sprite selectionAnim;
	public static int[] cameraXPath;
	public static int[] cameraYPath;
	public static boolean cameraLocked;
	public static int[] zoomLevels = new int[5];
	public static int zoomIndex;
	public static boolean zooming;
	public static int zoomTimer = 0;
	public static int zoomTarget;
	public static Sprite2[] cornerObjects = new Sprite2[4];
	public static int[] cornerIndices = null;
	public static int cornerCount;
	public static int wallLeft;
	public static int wallRight;
	public static int wallTop;
	public static int wallBottom;
	public static int wallDepth;
	public static byte[] wallFlags = new byte[4];
  /**
   * In About and Help this holds the string id of the shown page. In the guide it is the page
   * index 0..12.
   */
	private static int frameDelay;
	public static boolean loading = false;
	public static boolean loaded = false;
	public static boolean loadFailed = false;
	public static boolean saving = false;
	public static int loadSteps = 8;
	public static int loadStep = 0;
	public static int loadProgress = 0;
	public static int loadTarget = 0;
	public static int saveSlot;
	public static boolean saveDirty;
	public static boolean hasSave;
	public static boolean saveLoaded;
	public static String[] saveNames;
	public static String[][] saveInfo;
	public static String saveTitle;
	public static byte[] saveData;
	public static byte[][] seasonResults;
	public static byte[][] seasonFixtures;
	public static int seasonRound;
	public static int seasonWeek;
	public static int seasonYear;
	public static int[] tablePoints;
	public static int[] tableGoals;
	public static int tableSize;
	public static int tableRow;
	public static int tableScroll;
	public static byte[] tableOrder;
	public static byte[] halfGoals;
	public static byte[] halfShots;
	public static byte[] halfCorners;
	public static int possessionHome;
	public static int possessionAway;
	public static byte possessionTeam;
	public static byte attackingTeam;
	public static byte[] squadOrder;
	public static int squadSize;
    /**
     * Round-robin schedule as [round][pairing slot][5]: slots 0 and 1 hold the two entries, 2 is
     * set to 1 once played, 3 and 4 hold their scores.
     */
	public static byte[][][] squadStats;
    /**
     * Bracket as [round][pairing][game][5], with the same five-byte layout as frameTable;
     * allocatePlayoffBracket sizes it as 4 pairings of 5 games, then 2 of 7, then 1 of 7.
     */
	public static byte[][][][] seasonStats;
	public static int seasonIndex;
	public static int leagueIndex;
	public static int cupIndex;
    // Group number of each of the 30 pairs.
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
	public static byte[] penaltyTaken;
	public static short[] penaltyAngles;
	public static short[] penaltyPowers;
	public static int penaltyX;
	public static int penaltyY;
	public static int penaltyTimer;
	public static byte[] keeperMoves;
	public static boolean keeperDived;
	private static long[] timers;
	public static byte[] trainingFlags;
	public static byte[] trainingLevels;
	public static byte[] trainingScores;
	public static int trainingIndex;
	public static int trainingTimer;
	public static byte[] trainingOrder;
	public static byte weather;
	public static byte pitchType;
	public static byte difficulty;
	public static byte matchLength;
	public static byte cameraMode;
	public static short randomSeed;
	public static byte controlMode;
	public static byte language;
	public static boolean twoPlayer;
	public static boolean autoSwitch;
	public static short[] commentaryIds;
	public static short[][] commentaryLines;
	public static byte[][] commentaryFlags;
	public static short[] commentaryQueue;
	public static int[] colorTable;
	public static final int[] barColors;
	public static byte barIndex;
	public static boolean gameRunning;
	public static boolean gamePaused;
	public static boolean gameOver;
	public static int tickLength;
	public static Graphics screenGraphics;
	/**
	 * Volatile so a change made on one thread is seen by the game thread without locking.
	 */
	public volatile boolean threadRunning;
	public long frameStart;
	public long frameEnd;
	public static int fps;
	public static boolean interrupted;
	public static Sprite2[] drawList;
	public static Random effectRandom;
	public static boolean shown;
	public static boolean hidden;
	public static boolean keyLocked;
	public static boolean softKeysSwapped;
	public static long startTime;
	public static byte inputMode;
	public static byte inputDelay;
	public static int lastKey;

	static {
		String[] gameCodes = { "DOND", "RF07", "GANG" };
		short[] gameIds = { 76, 78, 75 };
		int[] gameNumbers = { 15400983, 15400984, 15400985 };
		String[] appCodes = { "ASP3", "VSPG", "AND1" };
		int[] appNumbers = { 15400987, 15400988, 15400989 };
		String[] brandCodes = { "BRBO", "MMN", "MDPL" };
		int[] brandNumbers = { 15400992, 15400993, 15400994 };
		String[] categories = { "SPORTS", "OPERATOR" };
		int[] keyOrder = { 0, 4, 5, 7, 1, 2, 3, 7 };
		seasonYear = 0;
		halfGoals = new byte[2];
		halfShots = new byte[2];
		halfCorners = new byte[2];
		fixtureSeeds = new byte[] { 5, 2, 0, 3, 3, 0, 1, 4, 1, 4, 2, 4, 0, 1, 4, 2, 1, 4, 3, 5, 0, 1, 2, 2, 5, 1, 3, 5, 3, 0 };
		penaltyScores = new byte[2];
		penaltyTaken = new byte[2];
		penaltyAngles = new short[2];
		penaltyPowers = new short[2];
		keeperMoves = new byte[4];
		int[][] palettes = { { 4197632, 10971462, 8472101, 5446912, 9721653, 7156756 },
				{ 7421473, 14195319, 11695958, 8670767, 12945510, 10380613 } };
		byte[] paletteSteps = { 9, 18, 21, 27, 30, 36 };
		trainingFlags = new byte[8];
		trainingLevels = new byte[3];
		trainingScores = new byte[8];
		barColors = new int[] { -8388544, -57344, -49152, -32768, -256 };
		gameRunning = true;
		tickLength = 14;
		keyLocked = false;
		softKeysSwapped = false;
		startTime = System.currentTimeMillis();
		lastKey = -1;
	}

	// The high 16 bits pick a string table resource, the low 16 bits the entry in it.
	public static String getString(int id) {
		// Example: id 0x00020005 asks for entry 5 of resources[2]. The unsigned shift keeps group
		// non-negative.
		int group = id >>> 16;
		int index = id & 0xffff;
		// The slot must hold a string table. A loaded image or byte array there throws
		// ClassCastException.
		if (cacheKey != 0 && group >= 0 && group < resources.length && resources[group] != null
				&& index >= 0 && index < ((String[]) resources[group]).length) {
			return ((String[]) resources[group])[index];
		}
		// An empty string stands for any lookup that cannot be served: loader not set up, slot not
		// loaded, or index out of range.
		return new String();
	}

	// Finds the number of the resource file that holds the given resource.
	private static int locateSlot(int index) {
		// -7: initAssets has not run. -9: the index is past the last slot.
		if (cacheKey == 0) {
			return -7;
		}

		if (index >= packedData.length) {
			return -9;
		}

		int file = -1;
		do {
			// Subtracts each file's entry count until the index goes negative. Index 99: files
			// 0-49 take 50, leaving 49; file 50 takes 49, leaving 0; file 51 takes 1, giving -1,
			// so the result is 51.
			file++;
		} while ((index -= cacheBuffer[file]) >= 0);
		return file;
	}

	private static int readPackedInt(DataInputStream stream) {
		byte byteRead = 0;
		int i = 0;

		if (stream == null) {
			i = -9;
		} else {
			try {
				// Big-endian groups of 7 bits; a byte with its high bit set means more bytes
				// follow. Bytes 0x81 0x05 give (1 << 7) | 5 = 133.
				do {
					byteRead = stream.readByte();
					i = i << 7 | byteRead & 0x7f;
				} while (byteRead < 0);
			} catch (Exception exception) {
			}
		}

		// On a read error the value gathered so far is returned, 0 if nothing was read.
		return i;
	}

	private static int initAssets() {
		if (cacheKey != 0) {
			// -5: already set up; the tables are not rebuilt.
			return -5;
		}

		cacheKey = 1;
		resources = new Object[259];
		packedData = new byte[259];
		cacheBuffer = new int[186];
		// Entries per file, 0..61. They sum to 259, the length of resources and packedData, and
		// locateSlot and finishLoad rely on that. Files 0-49 hold one entry each, and file 50
		// holds 49 (slots 50-98).
		cacheBuffer[0] = 1;
		cacheBuffer[1] = 1;
		cacheBuffer[2] = 1;
		cacheBuffer[3] = 1;
		cacheBuffer[4] = 1;
		cacheBuffer[5] = 1;
		cacheBuffer[6] = 1;
		cacheBuffer[7] = 1;
		cacheBuffer[8] = 1;
		cacheBuffer[9] = 1;
		cacheBuffer[10] = 1;
		cacheBuffer[11] = 1;
		cacheBuffer[12] = 1;
		cacheBuffer[13] = 1;
		cacheBuffer[14] = 1;
		cacheBuffer[15] = 1;
		cacheBuffer[16] = 1;
		cacheBuffer[17] = 1;
		cacheBuffer[18] = 1;
		cacheBuffer[19] = 1;
		cacheBuffer[20] = 1;
		cacheBuffer[21] = 1;
		cacheBuffer[22] = 1;
		cacheBuffer[23] = 1;
		cacheBuffer[24] = 1;
		cacheBuffer[25] = 1;
		cacheBuffer[26] = 1;
		cacheBuffer[27] = 1;
		cacheBuffer[28] = 1;
		cacheBuffer[29] = 1;
		cacheBuffer[30] = 1;
		cacheBuffer[31] = 1;
		cacheBuffer[32] = 1;
		cacheBuffer[33] = 1;
		cacheBuffer[34] = 1;
		cacheBuffer[35] = 1;
		cacheBuffer[36] = 1;
		cacheBuffer[37] = 1;
		cacheBuffer[38] = 1;
		cacheBuffer[39] = 1;
		cacheBuffer[40] = 1;
		cacheBuffer[41] = 1;
		cacheBuffer[42] = 1;
		cacheBuffer[43] = 1;
		cacheBuffer[44] = 1;
		cacheBuffer[45] = 1;
		cacheBuffer[46] = 1;
		cacheBuffer[47] = 1;
		cacheBuffer[48] = 1;
		cacheBuffer[49] = 1;
		cacheBuffer[50] = 49;
		cacheBuffer[51] = 1;
		cacheBuffer[52] = 1;
		cacheBuffer[53] = 1;
		cacheBuffer[54] = 1;
		cacheBuffer[55] = 62;
		cacheBuffer[56] = 61;
		cacheBuffer[57] = 1;
		cacheBuffer[58] = 29;
		cacheBuffer[59] = 1;
		cacheBuffer[60] = 1;
		cacheBuffer[61] = 1;
		return 0;
	}

	private static int loadUnit(int index) {
		if (cacheKey == 0) {
			return -7;
		}

		if (index >= packedData.length) {
			return -9;
		}

		if ((packedData[index] & 0x1) == 0) {
			packedData[index] = (byte) (packedData[index] | 0x1);
			int j = locateSlot(index);

			// A slot that is still loaded was only waiting to be unloaded, so that unload is
			// cancelled rather than a load queued.
			if ((packedData[index] & 0x2) == 0) {
				cacheBuffer[j + 62]++;
			} else {
				cacheBuffer[j + 124]--;
			}

			// Only an idle loader moves to 2; states 2 to 4 are left unchanged.
			if (cacheKey == 1) {
				cacheKey = 2;
			}

			return 0;
		}

		// -2: the slot was already wanted.
		return -2;
	}

	private static int loadHint(int index) {
		if (cacheKey == 0) {
			return -7;
		}

		if (index >= packedData.length) {
			return -9;
		}

		if ((packedData[index] & 0x1) != 0) {
			packedData[index] = (byte) (packedData[index] & 0xfffffffe);
			int j = locateSlot(index);

			// A loaded slot is queued for unloading; a slot that was never loaded just has its
			// pending load cancelled.
			if ((packedData[index] & 0x2) != 0) {
				cacheBuffer[j + 124]++;
			} else {
				cacheBuffer[j + 62]--;
			}

			if (cacheKey == 1) {
				cacheKey = 2;
			}

			return 0;
		}

		// -3: the slot was not wanted.
		return -3;
	}

	private static void readEntry(DataInputStream stream, int slot, int type, int length) {
		try {
			switch (type) {
			case 3: // '\003'
				// String table layout: a packed count, then each string as a packed byte length
				// and its bytes. The entry length is not used here, so the table must end exactly
				// where the entry ends. Bytes are decoded with the platform default encoding.
				String[] strings = new String[readPackedInt(stream)];

				for (int j = 0; j < strings.length; j++) {
					byte strBytes[] = new byte[readPackedInt(stream)];
					stream.readFully(strBytes);
					strings[j] = new String(strBytes);
				}

				resources[slot] = strings;
				break;

			case 4: // '\004'
				byte[] rawImage = new byte[length];
				stream.readFully(rawImage);
				// Image.createImage throws IllegalArgumentException on data it cannot decode. That
				// is not an IOException, so it reaches the catch in finishLoad and ends the load
				// of the whole file.
				resources[slot] = Image.createImage(rawImage, 0, length);
				break;

			default:
				byte[] bytes = new byte[length];
				stream.readFully(bytes);
				resources[slot] = bytes;
				break;
			}
		} catch (IOException e) {
		}
	}

	private static int finishLoad() {
		if (cacheKey == 0) {
			return -7;
		}

		// -1: nothing is pending. -4: a load or unload is already running.
		if (cacheKey == 1) {
			return -1;
		}

		if (cacheKey != 2) {
			return -4;
		}

		int slot = 0;
		cacheKey = 3;

		for (int i = 0; i < 62; i++) {
			int length = cacheBuffer[i];

			// The unload pass visits a file's slots only while that file still has pending
			// unloads. Slot plus length always equals the first slot of the next file, so the step
			// after this loop lands there whatever was skipped.
			for (; cacheBuffer[i + 124] > 0; slot++) {
				// Flags equal to 2 mean loaded but no longer wanted, so the slot is dropped; a
				// slot with flags 3 is still wanted and stays.
				if ((packedData[slot] & 0x3) == 2) {
					resources[slot] = null;
					packedData[slot] = (byte) (packedData[slot] & 0xfffffffd);
					cacheBuffer[i + 124]--;
				}

				length--;
			}

			slot += length;
		}

		// Dropped resources are collected before any file is opened, so old and new data need not
		// fit in memory at once.
		System.gc();
		slot = 0;
		cacheKey = 4;

		for (int i = 0; i < 62; i++) {
			int length = cacheBuffer[i];

			if (cacheBuffer[i + 62] > 0) {
				try {
					// Each file is a classpath resource named by its number; for example "/50"
					// holds slots 50 through 98.
					DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream("/" + i));

					// Entries are read in slot order and the loop stops at the file's last pending
					// load, so later entries are never read. Each entry does slot++ and length--
					// together, and an exception is thrown only before that pair, so the skip
					// below still lands on the next file.
					do {
						if (cacheBuffer[i + 62] <= 0) {
							break;
						}

						// The packed length counts the type byte plus the payload; a length of 10
						// means one type byte and 9 data bytes.
						int length2 = readPackedInt(stream);

						// Only entries that are wanted but not yet loaded are read. All other
						// entries are skipped byte by byte so the stream stays aligned on the next
						// length.
						if ((packedData[slot] & 0x3) == 1) {
							int itemType = stream.readUnsignedByte();
							int itemLength = length2 - 1;
							readEntry(stream, slot, itemType, itemLength);
							// Sets bit 1 (loaded) together with bit 2.
							packedData[slot] = (byte) (packedData[slot] | 0x6);
							cacheBuffer[i + 62]--;
							System.gc();
							// Lets other threads run between entries during a long load.
							Thread.yield();
						} else {
							for (int j = 0; j < length2; j++) {
								stream.readByte();
							}
						}

						slot++;
						length--;
					} while (true);

					stream.close();
					System.gc();
				} catch (Exception e) {
				}
			}

			slot += length;
		}

		// Returns to idle even after a caught exception. Counts still pending are kept for the
		// next run.
		cacheKey = 1;
		return 0;
	}

	/**
	 * Maps a type number 0..30 to the resource slot that holds its data; 26, 27 and any other
	 * value give -1.
	 */
	private static int typeToSlot(int type) {
		int slot = -1;

		switch (type) {
		case 0: // '\0'
			slot = 86;
			break;
		case 1: // '\001'
			slot = 95;
			break;
		case 2: // '\002'
			slot = 96;
			break;
		case 3: // '\003'
			slot = 93;
			break;
		case 4: // '\004'
			slot = 94;
			break;
		case 5: // '\005'
			slot = 87;
			break;
		case 6: // '\006'
			slot = 88;
			break;
		case 7: // '\007'
			slot = 89;
			break;
		case 8: // '\b'
			slot = 97;
			break;
		case 9: // '\t'
			slot = 98;
			break;
		case 10: // '\n'
			slot = 90;
			break;
		case 11: // '\013'
			slot = 92;
			break;
		case 12: // '\f'
			slot = 91;
			break;
		case 13: // '\r'
			slot = 69;
			break;
		case 14: // '\016'
			slot = 70;
			break;
		case 15: // '\017'
			slot = 68;
			break;
		case 16: // '\020'
			slot = 56;
			break;
		case 17: // '\021'
			slot = 61;
			break;
		case 18: // '\022'
			slot = 58;
			break;
		case 19: // '\023'
			slot = 59;
			break;
		case 20: // '\024'
			slot = 50;
			break;
		case 21: // '\025'
			slot = 51;
			break;
		case 22: // '\026'
			slot = 52;
			break;
		case 23: // '\027'
			slot = 53;
			break;
		case 24: // '\030'
			slot = 54;
			break;
		case 25: // '\031'
			slot = 55;
			break;
		case 26: // '\032'
		case 27: // '\033'
		default:
			break;

		case 28: // '\034'
			slot = 60;
			break;
		case 29: // '\035'
			slot = 62;
			break;
		case 30: // '\036'
			slot = 71;
			break;
		}

		return slot;
	}

	private static void resetAudio() {
		stopPlayersSafely();
		secondaryPlayer = null;
		pendingArg = -1;

		// Types 13..30 (the secondary player's, closed above) are cleared; resetPlayers clears 0..12.
		for (int i = 13; i < 31; i++) {
			cachedObjects[i] = null;
		}

		// Reaches 31, which typeToSlot maps to -1, so it is skipped.
		for (int i = 17; i <= 31; i++) {
			int slot = typeToSlot(i);

			if (slot != -1) {
				loadHint(slot);
			}
		}

		// Runs the queued unloads now instead of at the next load.
		finishLoad();
	}

	private static Object createPlayerFor(byte[] data, int type) throws IOException, MediaException {
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		// Types 13 and above are MIDI, lower types WAV.
		Player player = Manager.createPlayer(stream, type >= 13 ? "audio/midi" : "audio/x-wav");
		// Closing a ByteArrayInputStream has no effect, so the player can still read the data.
		stream.close();
		return player;
	}

	/**
	 * Type -1 asks whether either player is running. Any other type asks whether its own player is
	 * running that same type: pendingArg for 13 and above, busyFlag below 13.
	 */
	private static boolean isTrackPlaying(int type) {
		boolean secondaryPlaying = false;

		if ((type >= 13) || (type == -1)) {
			secondaryPlaying = (secondaryPlayer != null) && (secondaryPlayer.getState() == Player.STARTED);
			if (secondaryPlaying && (type != -1)) {
				secondaryPlaying = pendingArg == type;
			}
		}

		boolean musicPlaying = false;

		if ((type < 13) || (type == -1)) {
			musicPlaying = (musicPlayer != null) && (musicPlayer.getState() == Player.STARTED);
			if (musicPlaying && (type != -1)) {
				musicPlaying = busyFlag == type;
			}
		}

		return secondaryPlaying || musicPlaying;
	}


    private static void realizePlayer(Object playerObject, int slot) throws MediaException {
        Player player = (Player) playerObject;
        // At most one realized player is held. Any other player in either field is closed and its
        // cache entry cleared, so a closed player is never handed out again from cachedObjects.
        if (secondaryPlayer != null && secondaryPlayer != player) {
            cachedObjects[pendingArg] = null;
            secondaryPlayer.close();
            secondaryPlayer = null;
            pendingArg = -1;
        }
        if (musicPlayer != null && musicPlayer != player) {
            cachedObjects[busyFlag] = null;
            musicPlayer.close();
            musicPlayer = null;
            busyFlag = -1;
        }
        // Slots 13 and up go to secondaryPlayer and lower slots to musicPlayer. resetPlayers
        // clears only cache entries 0..12 to match.
        if (slot >= 13) {
            secondaryPlayer = player;
            pendingArg = slot;
        }
        else {
            musicPlayer = player;
            busyFlag = slot;
        }
        player.realize();
        player.prefetch();
    }


    private static void startPlayback(Object playerObject, int track) throws MediaException {
        Player player = (Player) playerObject;
        VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
        // Tracks below 17 are scaled from activeTrack and the rest from gameState, as playTrack
        // gates them. For example, 80 * 5 / 4 = 100 and 100 * 3 / 5 = 60. VolumeControl clamps
        // levels to 0..100.
        int level = ((track < 17) ? (activeTrack * 5 / 4) : (gameState * 3 / 5));
        volumeControl.setLevel(level);
        try {
            if (player != null) {
                player.start();
            }
        }
        catch(Exception e) {
        }
    }


    private static void stopPlayers() throws MediaException {
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.close();
        }
        if (secondaryPlayer != null) {
            secondaryPlayer.stop();
            secondaryPlayer.close();
        }
    }


    private static boolean loadPlayer(int slotIndex) {
        boolean loaded = false;
        try {
            int foundSlot = typeToSlot(slotIndex);
            if (resources[foundSlot] == null) {
                loadUnit(foundSlot);
                finishLoad();
            }
            byte[] bs = (byte[]) resources[foundSlot];
            if (bs != null) {
                // The previous player is closed before being replaced. playerReady goes false
                // because the new player has not been realized yet.
                if (currentPlayer != null) {
                    Player player = (Player) currentPlayer;
                    player.close();
                }
                currentPlayer = createPlayerFor(bs, slotIndex);
                currentSlot = slotIndex;
                playerReady = false;
                loaded = true;
            }
        }
        catch (Exception e) {
        }
        return loaded;
    }


    private static void cachePlayer(int i) {
        loadPlayer(i);
        // Stores whatever loadPlayer left as current.
        cachedObjects[i] = currentPlayer;
    }


    private static void setSfxVolume(int volume) {
        activeTrack = volume;
    }


    private static void setMusicVolume(int volume) {
        gameState = volume;
    }


    private static boolean activatePlayer(int slot) {
        boolean ok;
        // A cached player is taken as current without updating currentSlot. If currentSlot already
        // equals slot but is not ready, the existing currentPlayer is realized again instead of
        // being reloaded.
        if (currentSlot == slot && playerReady) {
            ok = true;
        } else {
            try {
                if (cachedObjects[slot] != null) {
                    currentPlayer = cachedObjects[slot];
                } else if (currentSlot != slot) {
                    loadPlayer(slot);
                }
                realizePlayer(currentPlayer, slot);
                playerReady = true;
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
        }
        return ok;
    }


    private static void playTrack(int track, boolean restart) {
        boolean hasVolume = false;
        if (track >= 17) {
            if (gameState > 0) {
                hasVolume = true;
            }
        }
        else if (activeTrack > 0) {
            hasVolume = true;
        }
        // Tracks 17 and up need gameState > 0 and the rest need activeTrack > 0. Nothing starts
        // while GloftBB08.interrupted is set.
        if (GloftBB08.interrupted || !hasVolume) {
            return;
        }
        // While isTrackPlaying(16) holds, only track 20 gets through. Tracks 0, 2 and 3 also yield
        // to slot 20.
        if (track != 20 && isTrackPlaying(16)) {
            return;
        }
        if ((track == 0 || track == 3 || track == 2)
                && isTrackPlaying(20)) {
            return;
        }
        // Without restart, or when the same track is requested again, the call returns without
        // interrupting.
        if (isTrackPlaying(-1)) {
            if (!restart || isTrackPlaying(track)) {
                return;
            }
            stopPlayersSafely();
        }
        try {
            // Cached and current players are closed and dropped before activation, so every track
            // is reloaded from resource bytes.
            resetPlayers();
            resetAudio();
            activatePlayer(track);
            startPlayback(currentPlayer, track);
        }
        catch(Exception e) {
        }
    }


    public static void playRandomTrack(int low, int high, boolean restart) {
        // Picks a track from low to high inclusive; for example, low 3 and high 5 give an offset
        // of 0..2. high must not be below low, because high - low + 1 == 0 divides by zero.
        // effectRandom must be set.
        playTrack(low + Math.abs(effectRandom.nextInt() % (high - low + 1)), restart);
    }


    private static boolean isPlayerReady(int i) {
        return isTrackPlaying(i);
    }


    private static void stopPlayersSafely() {
        try {
            stopPlayers();
        }
        catch(Exception e) {
        }
    }


    private static void resetPlayers() {
        stopPlayersSafely();
        musicPlayer = null;
        busyFlag = -1;
        // The current player is closed too, so activatePlayer loads its track again.
        currentSlot = -1;
        for (int i = 0; i < 13; i++) {
            cachedObjects[i] = null;
        }
    }


    public static int readBigEndianInt(byte[] bs, int offset) {
        // Bytes are masked to avoid sign extension. For example, 00 00 01 02 reads as 258. offset
        // + 3 must be within the array.
        return (
            ((bs[offset] & 0xff) << 24)
          + ((bs[offset + 1] & 0xff) << 16)
          + ((bs[offset + 2] & 0xff) << 8)
          + ((bs[offset + 3] & 0xff) << 0)
        );
    }


    private static int[] createAnimState(int resourceId, int slot, boolean load) {
        int[] animState = newAnimState();
        if (load) {
            animations[slot] = loadLayer(resourceId, 0, true);
        }
        animState[1] = slot;
        return animState;
    }


    public static int[] createAnimStateAt(int resourceId, int slot) {
        return createAnimState(resourceId, slot, true);
    }


    public static int[] newAnimState() {
        int[] animState = new int[14];
        initAnimState(animState);
        return animState;
    }


    // Animation state: [0] draw order, [1] layer slot, [2..3] position, [4] tick, [5] animation,
    // [6] queued animation, [7] frame, [8] draw flags, [9] frame duration, [10] looping,
    // [11] skip clip, [12] enabled, [13] duration multiplier.
    private static void initAnimState(int[] animState) {
        for (int i = 0; i < animState.length; i++) {
            if (i != 1) {
                animState[i] = 0;
            }
        }
        animState[9] = 1;
        animState[13] = 1;
        animState[10] = 1;
        animState[11] = 1;
        animState[12] = 1;
    }


    public static void setAnimType(int[] animState, int type) {
        animState[1] = type;
    }


    public static void updateAnim(int[] animState) {
        if (animState[12] == 1) {
            animState[4]++;
            Sprite sprite = animations[animState[1]];
            if (animState[6] != -1) {
                animState[5] = animState[6];
                animState[7] = 0;
                animState[4] = 0;
                animState[6] = -1;
            } else if (animState[4] >= animState[9]) {
                animState[7]++;
                if (animState[7] >= sprite.getFrameCount(animState[5])) {
                    if (animState[10] == 0) {
                        // A non-looping animation holds its last frame with the tick pinned at
                        // duration - 1, which is the state isAnimFinished tests for. The byte cast
                        // keeps this exact only for durations up to 128.
                        animState[4] = (byte) (animState[9] - 1);
                        animState[7]--;
                    } else {
                        animState[4] = 0;
                        animState[7] = 0;
                    }
                } else {
                    animState[4] = 0;
                }
            }
            animState[9] = sprite.getFrameDuration(animState[5], animState[7]) * animState[13];
        }
    }


    public static void queueAnim(int[] animState, int anim, boolean looping) {
        animState[6] = anim;
        animState[10] = looping ? 1 : 0;
    }


    public static void setAnimFrame(int[] animState, int type, int frame, int tick, boolean looping) {
        animState[5] = type;
        animState[7] = frame;
        animState[4] = tick;
        animState[10] = looping ? 1 : 0;
    }


    public static void queueAnimLooping(int[] animState, int anim) {
        queueAnim(animState, anim, true);
    }


    private static void setAnimLooping(int[] animState, boolean looping) {
        animState[10] = looping ? 1 : 0;
    }


    public static void setAnimPosition(int[] animState, int x, int y) {
        animState[2] = x;
        animState[3] = y;
    }


    public static boolean isAnimFinished(int[] animState) {
        // Also true for a looping animation during the one tick it sits on the last frame's final
        // tick, before it wraps.
        if (animState[7] == animations[animState[1]].getFrameCount(animState[5]) - 1
            && animState[4] == animState[9] - 1) {
            return true;
        }
        return false;
    }


    public static void resetAnim(int[] animState) {
        animState[7] = 0;
        // Setting the tick to the full duration makes the next updateAnim advance at once. Frame 0
        // shows until then, and then frame 1 follows.
        animState[4] = animState[9];
    }


    private static void drawAnim(int[] animState, int frame, boolean animated, Graphics graphics) {
        Sprite sprite = animations[animState[1]];
        // With [11] set to its default of 1, the clip already on the Graphics is kept.
        if (animState[11] == 0) {
            graphics.setClip(scoreDigits[0], scoreDigits[1], scoreDigits[2], scoreDigits[3]);
        }
        if (animated) {
            sprite.drawAnimFrame(graphics, animState[5], frame, animState[2], animState[3], animState[8], 0, 0);
        } else {
            sprite.drawFrame(graphics, frame, animState[2], animState[3], animState[8], 0, 0);
        }
        // Layer 1 is always drawn with layer 18 on top at the same animation, frame and position,
        // so layer 18 must be loaded too.
        if (animState[1] == 1) {
            Sprite overlay = animations[18];
            if (animated) {
                overlay.drawAnimFrame(graphics, animState[5], frame, animState[2], animState[3], animState[8], 0, 0);
            } else {
                overlay.drawFrame(graphics, frame, animState[2], animState[3], animState[8], 0, 0);
            }
        }
    }


    public static void insertSprite(int[] animState, int layer) {
        if (animState == null) {
            return;
        }
        animState[0] = layer;
        int i = frameCounter;
        // Insertion sort on draw order [0]. Entries with an equal order go after existing ones, so
        // insertion order breaks ties. The array holds at most 15 entries.
        while (i > 0 && layer < frameTables[i - 1][0]) {
            frameTables[i] = frameTables[i - 1];
            i--;
        }
        frameTables[i] = animState;
        frameCounter++;
    }


    private static void drawSprites(Graphics graphics) {
        for (int i = 0; i < frameCounter; i++) {
            int[] animState = frameTables[i];
            // A null Graphics means an update pass and nothing is drawn. For slot 1, the animation
            // fields are mirrored into cardCounts so that the overlay advances in step.
            if (graphics == null) {
                if (animState[1] == 1) {
                    cardCounts[5] = animState[5];
                    cardCounts[6] = animState[6];
                    cardCounts[4] = animState[4];
                    cardCounts[7] = animState[7];
                    updateAnim(cardCounts);
                }
                updateAnim(animState);
            } else {
                if (animState[1] == 5
                    && screenDirty) {
                    if (ballSpeedX != 3
                        && (thirdObject.state >= 0 && thirdObject.state <= 7)) {
                        int savedX = animState[2];
                        int savedY = animState[3];
                        int savedAnim = animState[5];
                        int savedFrame = animState[7];
                        int index;
                        int count;
                        // Trail entries are stored as (size, x, y) triplets
                        if (Sprite2.trailCounter < Sprite2.trailPoints.length) {
                            index = 0;
                            count = Sprite2.trailCounter >> 2;
                        }
                        else {
                            index = Sprite2.trailCounter % Sprite2.trailPoints.length;
                            count = 7;
                        }
                        graphics.setClip(0, 0, 176, 220);
                        // The wrap is checked only before a triplet's first value, so
                        // trailPoints.length must be a multiple of 3 and the start index must fall
                        // on a triplet boundary.
                        while (count > 0) {
                            if (index == Sprite2.trailPoints.length) {
                                index = 0;
                            }
                            int size = Sprite2.trailPoints[index++];
                            // Subtracting half the size centres each square on its trail point.
                            animState[2] = (short) (Sprite2.trailPoints[index++] - playerLane - (size >> 1));
                            animState[3] = (short) (Sprite2.trailPoints[index++] - playerLap - (size >> 1));
                            animState[7] = 0;
                            if (animState[5] == 0) {
                                drawAnim(animState, animState[7], true, graphics);
                            } else {
                                // Sizes above 8 use module 0, sizes 7..8 use module 1, and smaller
                                // sizes use module 2.
                                int module = 2;
                                if (size > 8) {
                                    module = 0;
                                } else if (size > 6) {
                                    module = 1;
                                }
                                if ((thirdObject.flags & 0x1) == 0) {
                                    animations[22].drawModule(graphics, module, animState[2], animState[3], 0);
                                }
                            }
                            count--;
                        }
                        animState[2] = savedX;
                        animState[3] = savedY;
                        animState[5] = savedAnim;
                        animState[7] = savedFrame;
                    } else if ((thirdObject.flags & 0x101) == 257
                        && soundEnabled
                        && thirdObject.speed > 1800) {
                        int trailX = thirdObject.x;
                        int trailY = thirdObject.y;
                        int trailZ = Sprite2.height;
                        // Positions carry 7 fraction bits, so >> 7 gives pixels. Each of the five
                        // ghosts steps back a quarter of a velocity: velX 1024 moves 256 units,
                        // which is 2 pixels per ghost.
                        int stepX = thirdObject.velX >> 2;
                        int stepY = thirdObject.velY >> 2;
                        int stepZ = Sprite2.velZ >> 2;
                        for (int step = 0; step < 5; step++) {
                            trailX -= stepX;
                            trailY -= stepY;
                            trailZ -= stepZ;
                            if (ballSpeedX != 63) {
                                // Height is subtracted from y so that airborne ghosts are drawn
                                // raised.
                                animations[22].drawFrame(graphics, step, (trailX >> 7) - playerLane, ((trailY - trailZ) >> 7) - playerLap, 0, 0, 0);
                            }
                        }
                    }
                }
                if (animState[1] == 1) {
                    setAnimPosition(cardCounts, animState[2], animState[3]);
                    drawAnim(cardCounts, animState[7], true, graphics);
                }
                if ((animState[1] == 0 || animState[1] == 1)
                    && ballSpeedX != 48 && ballSpeedX != 1) {
                    drawCursor();
                }
                drawAnim(animState, animState[7], true, graphics);
                if (animState[1] == 0
                    && ballSpeedX != 16 && ballSpeedX != 17
                    && ballSpeedX != 62 && ballSpeedX != 63
                    && (ballSpeedX != 1 || (ballSpeedX == 1 && (ballX >= 14 || ballX == 0 && ballSpeedY == 48)))) {
                    int color;
                    graphics.setClip(0, 0, 176, 220);
                    if (ballSpeedX != 1
                        && ballSpeedX != 48
                        || (ballSpeedX == 1 && (ballX >= 6 || ballX == 0 && ballSpeedY == 48))) {
                        if (ballSpeedX != 22
                            && thirdObject.y >= 25472 && thirdObject.y <= 28288
                            && thirdObject.isInPlay()) {
                            // Red (0xFF0000) when the player's y is within 25472..28288 and in
                            // play, green (0x00FF00) inside the timing window, and white
                            // otherwise.
                            color = 16711680;
                        } else if (soundEnabled
                            && ballSpeedX != 22
                            && secondObject.state == 2
                            && Sprite2.timingCounter >= Sprite2.timingStart - 1
                            && Sprite2.timingCounter <= Sprite2.timingEnd - 1
                            && (pathStep == 0 || pathStep == 1)) {
                            color = 65280;
                        } else {
                            color = 16777215;
                        }
                        graphics.setColor(color);
                        // The timing window is counted in bracket draws, since the counter only
                        // advances here.
                        Sprite2.timingCounter++;
                        drawCornerBrackets(graphics, 67, 124 - playerLap, 41, 52);
                    }
                }
            }
        }
    }


    private static void drawCornerBrackets(Graphics graphics,
                                           int x, int y, int w, int h) {
        // Each arm is w/8 or h/8 long and starts one pixel from the corner. With 41 x 52 that
        // gives 5-pixel and 6-pixel arms.
        graphics.drawLine(x + 1, y, x + (w >> 3), y);
        graphics.drawLine(x, y + 1, x, y + (h >> 3));
        int right = x + w;
        graphics.drawLine(right - 1, y, right - (w >> 3), y);
        graphics.drawLine(right, y + 1, right, y + (h >> 3));
        int bottom = y + h;
        graphics.drawLine(right - 1, bottom, right - (w >> 3), bottom);
        graphics.drawLine(right, bottom - 1, right, bottom - (h >> 3));
        int left = right - w;
        graphics.drawLine(left + 1, bottom, left + (w >> 3), bottom);
        graphics.drawLine(left, bottom - 1, left, bottom - (h >> 3));
    }


    private static void updateAndDrawSprite(int[] animState, Graphics graphics) {
        updateAnim(animState);
        drawAnim(animState, animState[7], true, graphics);
    }


    public static void setClipRect(int x, int y, int w, int h) {
        scoreDigits[0] = x;
        scoreDigits[1] = y;
        scoreDigits[2] = w;
        scoreDigits[3] = h;
    }


    public static void removeSprite(int[] animState) {
        if (animState != null) {
            // Only the layer is cleared. Entries still in frameTables that use this slot must
            // not be updated or drawn afterwards.
            animations[animState[1]] = null;
        }
    }


    private static void loadFont() {
        loadUnit(255);
        finishLoad();
        messageLines = createAnimState(24, 2, true);
        animations[2].prepareModules(0, 0, 55, -1);
        animations[2].prepareModules(2, 57, -1, -1);
        mapData = (byte[]) resources[255];
        loadHint(255);
        // mapData must be set before any text is measured or drawn.
        finishLoad();
        setSpacingDefaults();
    }


    // Returns the next '|'-separated line of text, or null when none is left.
    private static String nextToken(String text) {
        // The scan state lives in cursorX and cursorY. A caller restarts by setting cursorX
        // to 0, and cursorY -1 marks the end. "A||B" yields "A", "", "B" and then null. Byte
        // offsets are used as char indexes, so this holds for single-byte text.
        if (cursorX == 0) {
            cursorY = 0;
        }
        if (cursorY == -1) {
            return null;
        }
        boolean bool = false;
        byte[] bytes = text.getBytes();
        for (cursorX = cursorY; cursorX < bytes.length; cursorX++) {
            if (bytes[cursorX] == 124) {
                bool = true;
                break;
            }
        }
        if (bool) {
            if (cursorX - cursorY == 0) {
                text = "";
                cursorY = cursorX + 1;
                cursorX++;
            } else {
                text = text.substring(cursorY, cursorX);
                cursorY = cursorX + 1;
            }
        } else {
            text = text.substring(cursorY, bytes.length);
            cursorY = -1;
        }
        return text;
    }


    private static int countTokens(String text) {
        // The count is one more than the number of '|' characters, so an empty string counts as 1.
        int count = 1;
        for (int j = text.length() - 1; j >= 0; j--) {
            if (text.charAt(j) == '|') {
                count++;
            }
        }
        return count;
    }


    private static int drawTextBlock(String text, int x, int y, int color, int align, boolean centerVertically) {
        String line;
        if (text == "") {
            return y;
        }
        cursorX = 0;
        if (centerVertically) {
            // Parsed as (lines * lineHeight) >> 1. For example, 3 lines at height 11 move up 16.
            y -= countTokens(text) * mapLayer >> 1;
        }
        int originalY = y;
        while ((line = nextToken(text)) != null) {
            if (pressedKey != -1) {
                line = "" + (char) pressedKey + line;
            }
            drawTextLine(line, x, y, color, align, screenGraphics);
            // A font switched inside one line carries into the following lines.
            if (keyState != color) {
                color = keyState;
            }
            y += mapLayer;
        }
        // Returns the top y after centering, not the y below the last line.
        return originalY;
    }


    private static void setBaseFont(int font) {
        keyState = 2;
        animations[keyState].paletteIndex = font;
        releasedKey = font;
    }


    private static void drawTextLine(String text, int x, int y, int color, int align, Graphics graphics) {
        int i = 0;
        int linesDrawn = 0;
        if (text == "") {
            return;
        }
        byte[] arr = text.getBytes();
        keyState = color;
        // 1 centres the text (a width of 41 shifts it by 21), 2 right-aligns it, and any other
        // value draws from x.
        if (align == 1) {
            x -= textWidth(text) + 1 >> 1;
        }
        else if (align == 2) {
            x -= textWidth(text);
        }
        for (int k = 0; k < arr.length; k++) {
            switch (arr[k]) {
                case 37: /* '%' */
                    keyState = 19;
                    animations[keyState].paletteIndex = 0;
                    break;

                case 123: /* '{' */
                    keyState = 19;
                    animations[keyState].paletteIndex = 0;
                    break;

                case 125: /* '}' */
                    keyState = 19;
                    animations[keyState].paletteIndex = 1;
                    break;

                case 34: /* '"' */
                    keyState = 19;
                    animations[keyState].paletteIndex = 2;
                    break;

                case 36: /* '$' */
                    animations[keyState].drawModule(graphics, 65, x + i, y + linesDrawn, 0);
                    i += animations[keyState].moduleSizes[130] & 0xff;
                    i += mapWidth;
                    break;

                case 38: /* '&' */
                    animations[keyState].drawModule(graphics, 66, x + i, y + linesDrawn, 0);
                    i += animations[keyState].moduleSizes[132] & 0xff;
                    i += mapWidth;
                    break;

                case 93: /* ']' */
                    keyState = 2;
                    animations[keyState].paletteIndex = 0;
                    break;

                case 91: /* '[' */
                    keyState = 2;
                    animations[keyState].paletteIndex = 2;
                    break;

                case 126: /* '~' */
                    keyState = 2;
                    animations[keyState].paletteIndex = 0;
                    break;

                case 95: /* '_' */
                    keyState = 2;
                    animations[keyState].paletteIndex = 1;
                    break;

                case 92: /* '\\' */
                    keyState = 2;
                    animations[keyState].paletteIndex = 3;
                    break;

                case 94: /* '^' */
                    keyState = 2;
                    animations[keyState].paletteIndex = 2;
                    break;

                case 62: /* '>' */
                    keyState = 2;
                    animations[keyState].paletteIndex = 1;
                    break;

                case 124: /* '|' */
                    i = 0;
                    linesDrawn += mapLayer;
                    break;

                case 43: /* '+' */
                    keyState = 2;
                    animations[keyState].paletteIndex = 1;
                    break;

                default:
                    int j;
                    // Bytes are indexed from 32, so only printable ASCII is valid. An entry of 99
                    // has no glyph and advances by the space width.
                    if ((j = mapData[arr[k] - 32]) != 99) {
                        animations[keyState].drawModule(graphics, j, x + i, y + linesDrawn, 0);
                        // moduleSizes holds pairs per module with the width at the even index,
                        // read as unsigned.
                        i += animations[keyState].moduleSizes[j << 1] & 0xff;
                        i += mapWidth;
                    } else {
                        i += mapHeight;
                    }
                    break;
            }
        }

        // Layer 2's palette is restored to the base set by setBaseFont. keyState stays at the
        // last font used.
        animations[2].paletteIndex = releasedKey;
    }


    private static int textWidth(String text) {
        int i = 0;
        int maxWidth = 0;
        int font = keyState;
        byte[] arr = text.getBytes();
        for (int j = 0; j < arr.length; j++) {
            switch (arr[j]) {
                case 37:    // '%'
                case 123:   // '{'
                case 125:   // '}'
                case 34:    // '"'
                    font = 19;
                    break;

                case 91:    // '['
                case 93:    // ']'
                case 94:    // '^'
                case 126:   // '~'
                case 95:    // '_'
                case 92:    // '\\'
                case 62:    // '>'
                case 43:    // '+'
                    font = 2;
                    break;

                default:
                    int k;
                    if ((k = mapData[arr[j] - 32]) != 99) {
                        i += animations[font].moduleSizes[k << 1] & 0xff;
                        // No spacing is added after the final character of the text.
                        if (j < arr.length - 1) {
                            i += mapWidth;
                        }
                        continue;
                    }
                    i += mapHeight;
                    break;

                case 124:   // '|'
                    if (i > maxWidth) {
                        maxWidth = i;
                    }
                    i = 0;
                    break;
            }
        }

        if (i > maxWidth) {
            maxWidth = i;
        }
        return maxWidth;
    }


    private static void setSpacing(int spacing, int spaceWidth, int lineHeight) {
        // Values are cast to byte, so anything outside -128..127 wraps.
        mapWidth = (byte) spacing;
        mapHeight = (byte) spaceWidth;
        mapLayer = (byte) lineHeight;
    }


    private static void setSpacingDefaults() {
        // Negative spacing overlaps glyphs by two pixels.
        mapWidth = -2;
        mapHeight = (byte) 3;
        mapLayer = (byte) 11;
    }


    private static void setSpacingAlt() {
        mapWidth = -1;
        mapHeight = (byte) 4;
        mapLayer = (byte) 12;
    }


    public static void setState(int state) {
        viewScroll = state;
        musicEnabled = false;
    }


    private static void popGraphics() {
        screenGraphics = backgroundGraphics;
        backgroundGraphics = null;
    }


    private static void fillScreen(int color) {
        // The clip is reset first so that an earlier clip cannot limit the fill.
        bufferGraphics.setClip(0, 0, viewX, viewY);
        bufferGraphics.setColor(color);
        bufferGraphics.fillRect(0, 0, viewX, viewY);
    }


    private static void pushGraphics(int state) {
        setState(state);
        // Calls must pair with popGraphics. A second push before a pop overwrites the saved screen
        // Graphics.
        backgroundGraphics = screenGraphics;
        screenGraphics = bufferGraphics;
    }


    private static void setClipAndRefresh(int x, int y, int w, int h) {
        bufferGraphics.setClip(x, y, w, h);
        drawSkyLayer(false);
    }


    private static void drawImageAt(Graphics graphics, int x, int y, int w, int h, int dx, int dy) {
       graphics.setClip(x, y, w, h);
       // Anchor 20 is TOP | LEFT.
       GameCanvas.screenGraphics.drawImage(bufferImage, dx, dy, 20);
    }


	private static void drawSkyLayer(boolean clip) {
		if (viewScroll != 1 && viewScroll != 2 && viewScroll != 3 && viewScroll != 4) {
			setState(1);
		}

		if (clip) {
			bufferGraphics.setClip(0, 0, 176, 220);
		}

		drawBackground(bufferGraphics, 0, -60);

		shadowAnim.paletteIndex = spinX;
		shadowAnim.drawFrame(bufferGraphics, 0, 0, 0, 0, 0, 0);
		shadowAnim.drawFrame(bufferGraphics, 1, 176, 0, 0, 0, 0);
		markerAnim.drawFrame(bufferGraphics, 0, anchorX, anchorY, 0, 0, 0);
		arrowAnim.drawFrame(bufferGraphics, 1, 0, 32, 0, 0, 0);
		iconAnim.drawFrame(bufferGraphics, 0, 0, 0, 0, 0, 0);

		if (dialogX != 5) {
			drawBackground(bufferGraphics);
		}

		if (spinX == 2) {
			if (popupAnim == null) {
				popupAnim = loadLayer(102, 0, false);
			}
			popupAnim.drawFrame(bufferGraphics, 0, 42, 16, 0, 0, 0);
			popupAnim.drawFrame(bufferGraphics, 1, 134, 16, 0, 0, 0);
			popupAnim.drawFrame(bufferGraphics, 2, 0, 36, 0, 0, 0);
			popupAnim.drawFrame(bufferGraphics, 3, 176, 36, 0, 0, 0);
		}
	}


	private static void drawSceneAt(int dstX, int dstY, boolean isUserAnimScreen) {
		if (viewScroll != 1 && viewScroll != 2 && viewScroll != 4 && viewScroll != 3) {
			drawSkyLayer(isUserAnimScreen);
		}
		// dstY - 220 aligns the buffer's bottom edge with dstY.
		screenGraphics.drawImage(bufferImage, dstX, dstY - 220, 20);
	}


	private static void drawMenuLayer() {
		int state1;
		int resId;

		if (saveTitle == null) {
			state1 = 8;
			resId = 1;
		} else {
			state1 = 9;
			resId = 0;
		}
		// The buffer is rebuilt only on a state change; otherwise it is just blitted.
		if (viewScroll != state1) {
			if (cardAnim == null) {
				cardAnim = loadLayer(44, 0, false);
			}
			// A match releases the menu background; its summary pages draw on it again.
			if (keeperAnim == null) {
				keeperAnim = loadLayer(4, 0, true);
				keeperAnim.prepareModules(1, 0, -1, -1);
				keeperAnim.clearRawData();
			}
			fillScreen(0x000000);
			setState(state1);
			keeperAnim.drawFrame(bufferGraphics, 1, 0, 0, 0, 0, 0);
			cardAnim.drawFrame(bufferGraphics, resId, 0, 29, 0, 0, 0);
		}

		screenGraphics.drawImage(bufferImage, 0, 0, 20);
	}


	// Fixed-point square root (7 fractional bits) by Newton iteration.
	private static int distanceFromSquared(int squared) {
		// Zero and negative inputs give 0, which also keeps the first divisor positive.
		if (squared < 0 || squared == 0)
			return 0;

		int v1;
		int v2;
		int v3;
		int v4;
		int v5;
		int v6;
		int v7;
		int v8;
		int v9;
		// Newton's method for the square root. The first guess is the mean of the input and 1.0
		// (128). Each step averages v with x/v, where (x << 14) / v >> 7 is x/v kept at 7
		// fractional bits. For 512 (4.0) the steps give 320, 262, 256, and it then stays at 256
		// (2.0). Eight steps are always taken, with no convergence test.
		v1 = (squared + 128) >> 1;
		v2 = (int) (((long) squared << 14) / v1 >> 7) + v1 >> 1;
		v3 = v2 + (int) (((long) squared << 14) / v2 >> 7) >> 1;
		v4 = v3 + (int) (((long) squared << 14) / v3 >> 7) >> 1;
		v5 = v4 + (int) (((long) squared << 14) / v4 >> 7) >> 1;
		v6 = v5 + (int) (((long) squared << 14) / v5 >> 7) >> 1;
		v7 = v6 + (int) (((long) squared << 14) / v6 >> 7) >> 1;
		v8 = v7 + (int) (((long) squared << 14) / v7 >> 7) >> 1;
		v9 = v8 + (int) (((long) squared << 14) / v8 >> 7) >> 1;
		return v9;
	}


	private static int vectorLength(int[] vector) {
		int length;

		// Each square is shifted right by 7 to keep 7 fractional bits. For (384, 512), i.e. (3,
		// 4): 1152 + 2048 = 3200 (25.0), root 640 (5.0). Axis-aligned vectors skip the root.
		if (vector[0] == 0) {
			length = Math.abs(vector[1]);
		} else if (vector[1] == 0) {
			length = Math.abs(vector[0]);
		} else {
			length = distanceFromSquared(((int) (((long) vector[0] * vector[0]) >> 7) + (int) (((long) vector[1] * vector[1]) >> 7)));
		}
		return length;
	}


	private static void normalizeVector(int[] vec) {
		int length;
		// (v << 14) / len >> 7 equals v * 128 / len, so (384, 512) becomes (76, 102). A zero
		// vector stays (0, 0).
		if ((length = vectorLength(vec)) != 0) {
			vec[0] = (int) (((long) vec[0] << 14) / length >> 7);
			vec[1] = (int) (((long) vec[1] << 14) / length >> 7);
		} else {
			vec[0] = 0;
			vec[1] = 0;
		}
	}


	/**
	 * readFully needs all 2491 bytes. A failed read returns, possibly leaving levelBytes partly
	 * filled.
	 */
	private static void loadTerrainData() {
		final DataInputStream dataInputStream = new DataInputStream(
				GloftBB08.instance.getClass().getResourceAsStream("/terrain.mda"));
		try {
			dataInputStream.readFully(levelBytes);
			dataInputStream.close();
		} catch (final IOException ioexception) {
			return;
		}
	}


	/**
	 * (playerLane + 88) << 7 is the horizontal screen centre in fixed point, since + binds tighter
	 * than <<. If the point 165 px down is below ground and past the valley line, playerLap moves so
	 * that point sits on the first valley segment ending beyond it.
	 */
	private static void setCameraPosition(int px, int py) {
		playerLane = px;
		playerLap = py;
		final int scaledX = playerLane + 88 << 7;
		int scaledY;
		if ((scaledY = playerLap + 165 << 7) > groundLevel()
				&& valleyDistance(scaledX, scaledY) < 0) {
			for (int i = 0; i < dipPathSlopes.length; i++) {
				if (scaledX < dipPath[i + 1][0]) {
					playerLap = dipPathSlopes[i][0] * scaledX >> 7;
					playerLap += dipPathSlopes[i][1];
					playerLap >>= 7;
					playerLap -= 165;
					break;
				}
			}
		}

		// The clamp runs last and overrides the valley fit: 1084 = 1260 - 176 and 344 = 564 - 220.
		playerLane = Math.max(playerLane, 0);
		playerLap = Math.max(playerLap, 0);
		playerLane = Math.min(playerLane, 1084);
		playerLap = Math.min(playerLap, 344);
	}


	/**
	 * Turns a polyline of 7-bit fixed-point points (1536 is 12 px) into one line y = a*x/128 + b
	 * per segment, so the result has one entry fewer than the input. The slope is formed with 12
	 * fractional bits and rounded to 7; the intercept is rounded to a multiple of 32. For (1536,
	 * 29696) to (53760, 12288) the slope -1365 becomes -43 and the intercept 30208, and at x =
	 * 1536 the line gives 29692.
	 */
	private static int[][] computeSlopeCoefs(int[][] bounds) {
		final int[][] coef = new int[bounds.length - 1][2];
		for (int i = 0; i < coef.length; i++) {
			final long deltaX = bounds[i][0] - bounds[i + 1][0];
			final long slope = (bounds[i][1] - bounds[i + 1][1]) << 7;
			final long slopeFixed = (slope << 12) / (deltaX << 7);
			final long intercept = (bounds[i][1] << 12) - bounds[i][0] * slopeFixed;
			coef[i][0] = (int) (roundToShift(slopeFixed, 5) >> 5);
			coef[i][1] = (int) (roundToShift(intercept, 17) >> 12);
		}

		return coef;
	}


	/**
	 * Gives one unit normal (length 128) per segment. A flat segment gets (0, 128) when its y is
	 * less than 36096, else (0, -128). Any other segment gets an x part of +128 left of 80640 (630
	 * px, half the 1260 px map width) and -128 from there on. For (1536, 29696) to (53760, 12288)
	 * the inverse slope is 12288 (3.0), the raw vector (128, 384) has length 404, and the result
	 * is (40, 121).
	 */
	private static int[][] computeCurveCoefs(int[][] bounds) {
		final int[][] coefs = new int[bounds.length - 1][2];
		for (int i = 0; i < coefs.length; i++) {
			final long oldX = bounds[i][0];
			final long newX = bounds[i + 1][0];
			final long oldY = bounds[i][1];
			final long newY = bounds[i + 1][1];
			final long deltaX = (oldX - newX) << 7;
			final long deltaY = (oldY - newY) << 7;
			final int midX = 80640;
			final int upperX = 36096;
			if (deltaY == 0L) {
				coefs[i][0] = 0;
				if (bounds[i][1] < upperX) {
					coefs[i][1] = 128;
				} else {
					coefs[i][1] = -128;
				}
			} else if (deltaX == 0L) {
				if (bounds[i][0] < midX) {
					coefs[i][0] = 128;
				} else {
					coefs[i][0] = -128;
				}
				coefs[i][1] = 0;
			} else {
				// This is the negative reciprocal slope, so (1, -dx/dy) is at right angles to the
				// segment direction (dx, dy).
				final long inverseSlope = -((deltaX << 12) / deltaY);
				if (bounds[i][0] < midX) {
					coefs[i][0] = 128;
				} else {
					coefs[i][0] = -128;
				}
				coefs[i][1] = coefs[i][0] * (int) (roundToShift(inverseSlope, 5) >> 5) >> 7;
				normalizeVector(coefs[i]);
			}
		}

		return coefs;
	}


	/**
	 * Rounds half up to a multiple of 2^shiftAmt, zeroing the low bits. 1365 with shift 5 gives
	 * 1376; callers then shift right to get the rounded quotient 43.
	 */
	private static long roundToShift(long value, int shiftAmt) {
		value += 1 << shiftAmt - 1;
		value >>= shiftAmt;
		value <<= shiftAmt;
		return value;
	}


	/**
	 * Outside the x range, the result is the horizontal distance to the nearest end, with its sign
	 * flipped when terrainFlag is set. Inside, it is y minus the line height, so positive means a
	 * larger y.
	 */
	private static int findSegmentDistance(int x, int y, int[][] segments, int[][] coefs, boolean terrainFlag) {
		int sign = 1;
		if (terrainFlag) {
			sign = -1;
		}
		int segment = findSegmentIndex(x, y, segments);
		int i = segments.length;
		if (segment == 0) {
			return -(segments[0][0] - x) * sign;
		} else if (segment == i) {
			return (segments[i - 1][0] - x) * sign;
		} else {
			return y - (x * coefs[segment - 1][0] >> 7)
					- coefs[segment - 1][1];
		}
	}


	public static int slopeDistance(int x, int y) {
		return findSegmentDistance(x, y, arcPath, arcPathSlopes, false);
	}


	public static int ridgeDistance(int x, int y) {
		return findSegmentDistance(x, y, lowArcPath, lowArcPathSlopes, false);
	}


	public static int valleyDistance(int x, int y) {
		return -findSegmentDistance(x, y, dipPath, dipPathSlopes, true);
	}


	private static int baseDistance(int x, int y) {
		// valleyPath has three points, so the middle x picks one of two lines. The result is
		// negated so a smaller y than the line is positive.
		return x < valleyPath[1][0] ? -(y - (x * valleyPathSlopes[0][0] >> 7) - valleyPathSlopes[0][1])
				: -(y - (x * valleyPathSlopes[1][0] >> 7) - valleyPathSlopes[1][1]);
	}


	/**
	 * A result of i means x lies on the segment from point i-1 to point i. Results 0 and length
	 * (left of the first or right of the last point) are returned only when y lies between
	 * groundLevel and the first point's y. Otherwise the loop returns at most length - 1. For
	 * arcPath, x = 60000 gives 2.
	 */
	public static int findSegmentIndex(int x, int y, int[][] array) {
		final int groundLevel = groundLevel();
		final int firstSegmentY = array[0][1];
		final boolean inYRange = y >= Math.min(groundLevel, firstSegmentY)
				&& y <= Math.max(groundLevel, firstSegmentY);
		final int length = array.length;
		if (inYRange) {
			if (x < array[0][0]) {
				return 0;
			}
			if (x > array[length - 1][0]) {
				return length;
			}
		}

		int i = 0;

		while (i < length - 1 && x >= array[i][0]) {
			i++;
		}

		return i;
	}


	public static int[] surfaceNormal(int x, int y) {
		final int[] normalVec = new int[2];
		int[][] frameTable;
		int[][] bounds;
		// Points with y at or above ground level use the upper outline, others the valley outline.
		if (y <= groundLevel()) {
			frameTable = arcPathCurves;
			bounds = arcPath;
		} else {
			frameTable = dipPathCurves;
			bounds = dipPath;
		}

		final int i = findSegmentIndex(x, y, bounds);
		final int length = bounds.length;
		if (i != 0 && i != length) {
			normalVec[0] = frameTable[i - 1][0];
			normalVec[1] = frameTable[i - 1][1];
		} else {
			normalVec[0] = i == 0 ? 128 : -128;
			normalVec[1] = 0;
		}

		return normalVec;
	}


	public static int groundLevel() {
		return valleyPath[0][1];
	}


	public static int scaleValue(int x, int y) {
		final int baseDist = baseDistance(x, y);
		int result;
		if (baseDist >= 0) {
			if (slopeDistance(x, y) >= 0) {
				result = 127;
			} else {
				if (ridgeDistance(x, y) > 0) {
					result = 3;
				} else {
					result = 0;
				}
			}
		} else {
			final int valleyDist = valleyDistance(x, y);
			if (valleyDist >= 0) {
				result = 2;
			} else {
				// More than 4 px (512) past the valley line gives 1; closer gives 4.
				if (valleyDist < -512) {
					result = 1;
				} else {
					result = 4;
				}
			}
		}

		return result;
	}


	/**
	 * The size is rounded up to whole 12 px tiles plus one spare tile, so an unaligned view still
	 * fits: 176x220 gives 192x240. The -1 values force a full redraw.
	 */
	private static void createBackBuffer(int screenWidth, int screenHeight) {
		final int TILE_SIZE = 12;
		final int remainderWidth = screenWidth % TILE_SIZE;
		if (remainderWidth != 0) {
			screenWidth = (screenWidth / TILE_SIZE + 1) * TILE_SIZE;
		}

		final int remainderHeight = screenHeight % TILE_SIZE;
		if (remainderHeight != 0) {
			screenHeight = (screenHeight / TILE_SIZE + 1) * TILE_SIZE;
		}

		screenWidth += TILE_SIZE;
		screenHeight += TILE_SIZE;
		viewX = screenWidth;
		viewY = screenHeight;
		bufferImage = Image.createImage(viewX, viewY);
		bufferGraphics = bufferImage.getGraphics();
		playerX = -1;
		playerY = -1;
	}


	/**
	 * The back buffer is a wrap-around tile cache. playerX, playerY, playerSpeed and playerAngle hold
	 * the left, top, right and bottom of the tile area it holds, in map pixels.
	 */
	private static void drawTerrainView(Graphics graphics, int screenWidth, int screenHeight) {
		if (viewScroll != 6) {
			setState(6);
			fillScreen(0xFF0000FF);
			playerX = -1;
			playerY = -1;
		}

		int newLeft = playerLane / 12 * 12;
		int newTop = playerLap / 12 * 12;
		int newRight = newLeft + viewX - 12;
		int newBottom = newTop + viewY - 12;

		// Stepping back one tile keeps the rectangle inside the 1260 x 564 map.
		if (newRight >= 1260) {
			newLeft -= 12;
			newRight -= 12;
		}

		if (newBottom >= 564) {
			newTop -= 12;
			newBottom -= 12;
		}

		// A move smaller than the buffer redraws only the newly exposed columns, then rows. A
		// larger move, or the -1 left by a reset, repaints everything.
		if (playerX >= 0
				&& Math.abs(newLeft - playerX) <= viewX
				&& Math.abs(newTop - playerY) <= viewY) {
			if (playerX != newLeft) {
				int drawStartX;
				int drawEndX;

				if (playerX < newLeft) {
					drawStartX = playerSpeed + 12;
					drawEndX = newRight;
				} else {
					drawStartX = newLeft;
					drawEndX = playerX - 12;
				}

				drawTileRange(drawStartX, newTop, drawEndX, newBottom);
				playerX = newLeft;
				playerSpeed = newRight;
			}

			// This runs after the column update, so new rows span the already updated
			// left-to-right range.
			if (playerY != newTop) {
				int drawStartY;
				int drawEndY;

				if (playerY < newTop) {
					drawStartY = playerAngle + 12;
					drawEndY = newBottom;
				} else {
					drawStartY = newTop;
					drawEndY = playerY - 12;
				}

				drawTileRange(newLeft, drawStartY, newRight, drawEndY);
				playerY = newTop;
				playerAngle = newBottom;
			}
		} else {
			drawTileRange(newLeft, newTop, newRight, newBottom);
			playerX = newLeft;
			playerY = newTop;
			playerSpeed = newRight;
			playerAngle = newBottom;
		}

		// With a 192 px buffer and playerLane 100, the start is 100 and the end is 276 % 192 = 84.
		// The end is below the start, so the view is copied as 92 px from 100 and then 84 px from
		// 0.
		final int srcX1 = playerLane % viewX;
		final int srcY1 = playerLap % viewY;
		final int destX2 = (playerLane + screenWidth) % viewX;
		final int destY2 = (playerLap + screenHeight) % viewY;

		// The back buffer wraps around, so the visible area may be split into up to four pieces.
		if (destX2 > srcX1) {
			if (destY2 > srcY1) {
				drawClippedTile(graphics, srcX1, srcY1, screenWidth, screenHeight, 0, 0);
			} else {
				drawClippedTile(graphics, srcX1, srcY1, screenWidth, screenHeight - destY2, 0, 0);
				drawClippedTile(graphics, srcX1, 0, screenWidth, destY2, 0, screenHeight - destY2);
			}
		} else if (destY2 > srcY1) {
			drawClippedTile(graphics, srcX1, srcY1, screenWidth - destX2, screenHeight, 0, 0);
			drawClippedTile(graphics, 0, srcY1, destX2, screenHeight, screenWidth - destX2, 0);
		} else {
			drawClippedTile(graphics, srcX1, srcY1, screenWidth - destX2, screenHeight - destY2, 0, 0);
			drawClippedTile(graphics, srcX1, 0, screenWidth - destX2, destY2, 0, screenHeight - destY2);
			drawClippedTile(graphics, 0, srcY1, destX2, screenHeight - destY2, screenWidth - destX2, 0);
			drawClippedTile(graphics, 0, 0, destX2, destY2, screenWidth - destX2, screenHeight - destY2);
		}

		// This resets the clip on the shared screen Graphics, not the parameter.
		GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
	}


	/**
	 * Offsetting the buffer by destX - srcX puts buffer point (srcX, srcY) at (destX, destY).
	 * Anchor 20 is TOP | LEFT.
	 */
	private static void drawClippedTile(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
		graphics.setClip(destX, destY, width, height);

		if (ballSpeedX == 8) {
			graphics.clipRect(0, 88, 176, 132);
		}
		graphics.drawImage(bufferImage, destX - srcX, destY - srcY, 20);
	}


	private static void drawTileRange(int minX, int minY, int maxX, int maxY) {
		int bufY = minY % viewY;
		int bufXStart = minX % viewX;
		int tileRow = minY / 12;

		for (int y = minY; y <= maxY; y += 12) {
			int bufX = bufXStart;
			int tileCol = minX / 12;

			for (int x = minX; x <= maxX; x += 12) {
				drawTile(tileCol, tileRow, bufferGraphics, bufX, bufY);
				++tileCol;
				bufX += 12;
				if (bufX >= viewX) {
					bufX = 0;
				}
			}

			++tileRow;
			bufY += 12;
			if (bufY >= viewY) {
				bufY = 0;
			}
		}
	}


	/**
	 * playerRank is tiles per sheet row, so id 25 on a sheet 12 tiles wide is at column 1, row 2.
	 */
	private static void drawTile(int col, int row, Graphics backBufferGraphics, int x, int y) {
		final int tileHeight = 12;
		final int tileWidth = tileHeight;
		final int index = mapTileIndex(row, col);
		final int tileId = levelBytes[index] & 255;
		// While sprites are drawn, the tile clip is intersected with the current clip instead of
		// replacing it.
		if (!paused) {
			backBufferGraphics.setClip(x, y, tileWidth, tileHeight);
		} else {
			backBufferGraphics.clipRect(x, y, tileWidth, tileHeight);
		}
		// Columns below 53 are drawn mirrored (transform 2 is TRANS_MIRROR in MIDP). Later columns
		// read folded ids and are drawn unmirrored.
		if (col < 53) {
			backBufferGraphics.drawRegion(backgroundImage,
					tileId % playerRank * tileWidth,
					tileId / playerRank * 12, tileWidth, tileHeight,
					2, x, y, 20);
		} else {
			backBufferGraphics.drawImage(backgroundImage,
					x - tileId % playerRank * tileWidth,
					y - tileId / playerRank * 12, 20);
		}
	}


	/**
	 * Failures are ignored, leaving backgroundImage and playerRank unchanged.
	 */
	private static void loadTileSheet() {
		try {
			loadUnit(74);
			finishLoad();

			backgroundImage = (Image) resources[74];
			playerRank = backgroundImage.getWidth() / 12;
		} catch (final Exception ex) {
		}
	}


	// Columns past 53 are mirrored back onto the stored half of the map.
	private static int mapTileIndex(int row, int col) {
		// Columns 53 to 104 fold to 104 minus the column: 53 gives 51, 104 gives 0, and 52 is the
		// shared middle. The index is row * 53 plus the folded column.
		if (col >= 53) {
			col = 53 - (col - 51);
		}

		return row * 53 + col;
	}


	/**
	 * All resources load before any is read. Each is copied as big-endian words into its own
	 * 66-entry slot, so it must hold at most 264 bytes.
	 */
	private static void loadPalette() {
		final int colorSize = 66;
		final int[] existIds = new int[2];
		existIds[0] = 165 + teamIds[0];
		existIds[1] = 165 + teamIds[1];
		int index = 0;

		for (int i = 0; i < existIds.length; i++) {
			loadUnit(existIds[i]);
		}
		finishLoad();

		int idx = 0;

		while (idx < 2) {
			final int existId = existIds[idx];
			final byte[] resource = (byte[]) resources[existId];
			int w = 0;

			while (w < resource.length) {
				stateBuffer[index + (w >> 2)] = readBigEndianInt(resource, w);
				w += 4;
			}

			loadHint(existId);
			idx++;
			index += colorSize;
		}
	}


	private static void prepareLayer(int argLayer, int groupId, int animId) {
		if (!needsRedraw(argLayer, groupId, animId)) {
			return;
		}
		int[] saveBuf = null;
		final short icons = textOffsets[groupId][16];
		// Each slot spans 66 entries. icBuf has five colours per slot, so argLayer must be 0 or 1,
		// and entries 34 to 38 are swapped.
		final int estart = argLayer * 66;
		if (icons > 0) {
			// Swap five palette entries in while the frames are built, then restore them.
			saveBuf = new int[66];
			final int[] icBuf = {-10932204, -7187416, -7376821, -10141923, -11982575, -732488, -2449530, -7378338, -9811385,
					-11784406};
			System.arraycopy(stateBuffer, estart, saveBuf, 0, 66);
			System.arraycopy(icBuf, argLayer * 5, stateBuffer, estart + 34, 5);
		}
		animations[animId].prepareModules(argLayer, 0, -1, -1);
		if (icons > 0) {
			System.arraycopy(saveBuf, 0, stateBuffer, estart, 66);
		}
		animations[animId].clearRawData();
	}


	private static void reloadSprite(int argUnit, int groupId, int animId, int frameId) {
		if (!needsRedraw(argUnit, groupId, animId)) {
			return;
		}
		// The old layer is dropped before loading, so it is not held alongside the new one.
		animations[animId] = null;
		animations[animId] = loadLayer(frameId, argUnit, true);
		prepareLayer(argUnit, groupId, animId);
		System.gc();
	}


	private static boolean needsRedraw(int argUnit, int groupId, int animId) {
		if (((animId == 1) || (animId == 18))
				&& (replayCount == argUnit + textOffsets[groupId][16])) {
			return false;
		}
		return true;
	}


	private static int renderFrame(boolean drawSky) {
		return renderScene(drawSky);
	}


	private static int renderScene(boolean drawSky) {
		int yOff = 0;
		if (drawSky) {
			// Above 110 px (14080), the view drops a fifth of the distance past 55 px: height 20480
			// (160 px) gives 21.
			if (Sprite2.height > 14080) {
				final int off = 55;
				final int topTile = Sprite2.height >> 7;
				yOff = (topTile - 110 + off) / 5;
				playerLap = -yOff;
			} else if (!tacticsChanged) {
				final int introY = 60;
				// The intro slides in from 60 px, 2 px per step; the check below zeroes it once it
				// passes zero.
				yOff = introY - ballX * 2;
				playerLap = -yOff;
			} else if (ballX < 6 && (ballX & 1) == 0) {
				int shake = 4;
				playerLap = -shake;
				yOff += shake;
			} else {
				playerLap = 0;
			}
			if (playerLap > 0) {
				playerLap = 0;
				yOff = 0;
			}
			if (yOff > 0) {
				screenGraphics.setClip(0, 0, 176, yOff);
				drawBackground(screenGraphics, 0, -60 + yOff);
			}
		}
		if ((ballSpeedX != 26)
				&& (ballSpeedX != 31)
				&& (ballSpeedX != 60)
				&& (ballSpeedX != 48)
				&& (ballSpeedX != 9)
				&& (ballSpeedX != 7)
				&& (ballSpeedX != 1)) {
			tickRedraw();
		}
		if ((viewScroll == 1) || (viewScroll == 2) || (viewScroll == 3)
				|| (viewScroll == 4)) {
			if (redrawAll
					&& ((anchorX < 176) || (anchorX
					+ 52 > 0))) {
				final int w1 = 52;
				final int h1 = 19;
				final int sx = anchorX - 1;
				final int stackDrawX = sx;
				final int stackDrawY = anchorY + yOff;
				setClipAndRefresh(sx, anchorY, w1, h1);
				drawImageAt(screenGraphics, stackDrawX, stackDrawY, w1, h1, 0, 0);
				redrawAll = false;
			}
		} else {
			drawSkyLayer(true);
		}
		redrawAll = false;
		if (!(drawSky || musicEnabled)) {
			pushGraphics(viewScroll);
			clipTopBar(screenGraphics);
			if (dialogX == 5) {
				drawStatusRow(screenGraphics);
			} else {
				drawTopBar(screenGraphics);
			}
			popGraphics();
		}
		if (!musicEnabled) {
			redrawScene(true, 220 + yOff);
		} else if ((ballSpeedX == 1) || (ballSpeedX == 7)
				|| (ballSpeedX == 22)) {
			drawImageAt(screenGraphics, 0, 69, 176, 151, 0, yOff);
		} else {
			if (leadObject.visible) {
				int leftStart;
				if (leadObject.facing == 0) {
					leftStart = 0;
				} else {
					leftStart = 85;
				}
				final int topStart = 69;
				final int leftW = 91;
				final int topH = 151;
				drawImageAt(screenGraphics, leftStart, topStart, leftW, topH, 0, yOff);
			}
			if (secondObject.visible) {
				int rightStart;
				if (trainingTimer == 0) {
					rightStart = 56;
				} else {
					rightStart = 75;
				}
				final int directX = rightStart;
				final int directY = 83;
				final int directW = 45;
				final int directH = 58;
				drawImageAt(screenGraphics, directX, directY, directW, directH, 0, yOff);
			}
		}
		if (((secondObject != null) && showRadar && (secondObject.state != 2)
				&& (ballSpeedX != 48) && (ballSpeedX != 1))
				|| (ballSpeedX == 22)) {
			drawJumbotron(yOff);
		}
		if ((ballSpeedX != 9)
				&& ((ballSpeedX < 25) || (ballSpeedX > 31))) {
			drawPortraitAt(screenGraphics, 128, 19, 1);
			drawPortraitAt(screenGraphics, 72, 19, 2);
			drawPortraitAt(screenGraphics, 16, 19, 3);
		}
		if ((showNames) || (ballSpeedX == 18) || (ballSpeedX == 19)
				|| (ballSpeedX == 21) || (ballSpeedX == 9)
				|| (ballSpeedX == 7)) {
			int bannerCount = 2;
			if (ballSpeedX == 9) {
				bannerCount = 5;
			}
			drawBanners(bannerCount, yOff);
		}
		if (dialogX != 5) {
			drawPitchViewRunners(yOff);
		}
		return yOff;
	}


	private static void resetPlayView() {
		System.gc();

		musicEnabled = false;
		setState(0);

		radarCount = 0;
		setAnimPosition(secondObject.anim, secondObject.x >> 7, secondObject.y >> 7);

		playerLane = 0;
		playerLap = 0;
		queueAnimLooping(leadObject.anim, 1);
	}


    private static void dropOutRunners() {
        for (int i = 10; i < 14; i++) {
            // Only units in slots 10–13 carrying flag 0x2000 are dropped; the other slots are
            // kept.
            if (drawList[i] != null && (drawList[i].flags & 0x2000) != 0) {
                drawList[i] = null;
            }
        }
    }


    private static void setVisibility(boolean flag) {
        // state 4 is set on secondObject whichever way the flag goes; leadObject keeps its state.
        secondObject.enabled = flag;
        secondObject.visible = flag;
        secondObject.state = 4;
        leadObject.enabled = flag;
        leadObject.visible = flag;
    }


    private static void fullReset() {
        resetLevelData();

        dropOutRunners();

        resetFielderPositions(false);
        setRunnersVisible(false);
        releaseCameraAnchors();
        // The fielding team's pitcher and his pitches, as the loading screen's end sets them.
        refreshPitcher();
        refreshBatter();
        queueAnimLooping(secondObject.anim, 1);
        keeperDived = false;
        heldObject = null;
        cameraLocked = false;
        fadeTarget = 0;
    }


    private static void resetListCursors() {
        musicEnabled = false;
        penaltyY = -1;
        teamScores[0] = 0;
        teamScores[1] = 0;
        penaltyTaken[0] = 0;
        penaltyTaken[1] = 0;
        penaltyAngles[0] = 0;
        penaltyAngles[1] = 0;
        penaltyPowers[0] = 1;
        penaltyTimer = 0;
    }


    private static void updateSubstitutionScreen(int menuItem) {
        if (!musicEnabled) {
            if (menuItem != -1) {
                renderFrame(false);
                if (!penalties) {
                    int top = menuItem != 28 && menuItem != -1 ? 32 : 29;
                    // Panel is 10 px shorter for menu items 27 and 29.
                    drawPanelFrame(screenGraphics, 2, top, 172, 170 - (menuItem != 27 && menuItem != 29 ? 0 : 10), 0, saveTitle, 1, true);
                }

                showHeader(131073, true);
            } else {
                drawScreen(131073);
            }

            if (!penalties) {
                int listHeight;
                int detailX;
                int detailY;
                boolean reserveMode;
                if (menuItem == 27) {
                    listHeight = Math.max(drawOptionList(3, 54, 84, new byte[]{teamStats[0][pathFlags[0]]}, getString(15466532), false),
                            drawBenchList(89, 54, 84, teamSkills[0], 0));
                    detailX = 17;
                    detailY = 116;
                    reserveMode = false;
                } else if (menuItem == 28 || menuItem == -1) {
                    byte[] reserve = {lineupOrder[0]};
                    listHeight = Math.max(drawOptionList(3, 51, 84, reserve, menuItem == -1 ? "" : getString(15466531), true),
                            drawBenchList(89, 51, 84, teamLineups[0], 0));
                    detailX = 17;
                    detailY = 113;
                    reserveMode = true;
                } else {
                    byte[] unitIds = null;
                    if (Sprite2.runnerCount > 0) {
                        short count = 0;
                        // Sized by runnerCount but filled from the non-null slots 10–13;
                        // runnerCount must be at least that many or the store throws. With no
                        // active units the list receives null.
                        unitIds = new byte[Sprite2.runnerCount];

                        for (byte slot = 10; slot < 14; slot++) {
                            if (drawList[slot] != null) {
                                unitIds[count++] = (byte) drawList[slot].playerId;
                            }
                        }

                        penaltyPowers[0] = count;
                    }

                    listHeight = Math.max(drawOptionList(3, 54, 84, unitIds, getString(15466533), false),
                            drawBenchList(89, 54, 84, teamSkills[0], 0));
                    detailX = 23;
                    detailY = 116;
                    reserveMode = false;
                }

                drawUnitDetail(detailX, detailY, 142, listHeight, reserveMode);
                drawStatusLine(199);
                musicEnabled = true;
            }
        }

        if (penalties) {
            int choice = showChoiceDialog(getString(15466509), getString(15466510) + getString(15466511), 121, menuItem == -1 ? 2 : 1);
            if (choice != 0) {
                if (choice == 1) {
                    int slot;
                    if (menuItem == 27) {
                        // The reserve flag at offset +9 is read before the swap and written back
                        // after refreshBatter, so it keeps its pre-swap value whatever that call
                        // leaves there.
                        short wasReserve = (short) penaltyOrder[pathFlags[0] + 9];
                        if (wasReserve == 1) {
                            updatePitchersOfRecord(homeScore, awayScore);
                            lineupOrder[0] = -1;
                        }

                        // The incoming id must be read before removeEntry below removes that
                        // row from the list.
                        teamStats[0][pathFlags[0]] = teamSkills[0][teamScores[1]];
                        penaltyOrder[pathFlags[0]] = teamSkills[0][teamScores[1]];
                        refreshBatter();
                        penaltyOrder[pathFlags[0] + 9] = (byte) wasReserve;
                        textOffsets[teamStats[0][pathFlags[0]]][18]++;
                        teamSkills[0] = removeEntry(teamSkills, 0, teamScores[1]);
                        if (teamSkills[0] != null) {
                            penaltyPowers[1] = (byte) teamSkills[0].length;
                        }

                        ballSpeedY = 35;
                        slot = 4;
                    } else if (menuItem != 28 && menuItem != -1) {
                        // find the unit shown at the cursor row, skipping empty slots
                        int seen = 0;
                        int index;
                        for (index = 10; index < 14; index++) {
                            if (drawList[index] != null) {
                                if (seen == teamScores[0]) {
                                    break;
                                }
                                seen++;
                            }
                        }

                        int unitSlot = index - 10 + 1;
                        boolean canSwap = true;
                        // Ids of 11 and up are reserves. Replacing one releases it only when a
                        // reserve list exists; otherwise the swap is skipped, but replaying
                        // and ballSpeedY are still set.
                        if (drawList[index].playerId >= 11) {
                            if (teamLineups != null && teamLineups[0] != null) {
                                updatePitchersOfRecord(homeScore, awayScore);
                                lineupOrder[0] = -1;
                            } else {
                                canSwap = false;
                            }
                        }

                        if (canSwap) {
                            teamStats[0][drawList[index].order] = teamSkills[0][teamScores[1]];
                            penaltyOrder[drawList[index].order] = teamSkills[0][teamScores[1]];
                            drawList[index].playerId = teamSkills[0][teamScores[1]];
                            drawList[index].setStat(textOffsets[drawList[index].playerId][13]);
                            textOffsets[drawList[index].playerId][18]++;
                            teamSkills[0] = removeEntry(teamSkills, 0, teamScores[1]);
                            if (teamSkills[0] != null) {
                                penaltyPowers[1] = (byte) teamSkills[0].length;
                            }
                        }

                        replaying = true;
                        ballSpeedY = 35;
                        slot = unitSlot;
                    } else {
                        // findPositionSlot returns a negative value when no slot is free; the lineup
                        // is then left unchanged, but the reserve bookkeeping below still runs.
                        int freeSlot = findPositionSlot(1);
                        if (freeSlot >= 0) {
                            teamStats[0][freeSlot] = teamLineups[0][teamScores[1]];
                            penaltyOrder[freeSlot] = teamLineups[0][teamScores[1]];
                        }

                        if (menuItem != -1) {
                            updatePitchersOfRecord(homeScore, awayScore);
                            textOffsets[teamLineups[0][teamScores[1]]][18]++;
                        }

                        // With no reserve chosen yet, the reserve with the highest column-26 value
                        // among the first 9 becomes the one handed back.
                        int previous = lineupOrder[0];
                        if (previous == -1) {
                            short best = -1;
                            for (int i = 0; i < 9; i++) {
                                if (best < textLengths[i][26]) {
                                    best = textLengths[i][26];
                                    previous = i;
                                }
                            }
                        }

                        // Reserve lists hold ids offset by 11; subtracting 11 gives the
                        // textLengths row, and 324 adds 11 back to the previous one.
                        byte chosen = (byte) (teamLineups[0][teamScores[1]] - 11);
                        lineupOrder[0] = chosen;
                        if (menuItem != -1) {
                            trainingOrder[0] = 0;
                            refreshPitcher();
                            reloadSprite(homeScore, textLengths[trainingIndex][16], 0, 46);
                            teamLineups[0] = removeEntry(teamLineups, 0, teamScores[1]);
                            if (teamLineups[0] != null) {
                                penaltyPowers[1] = (byte) teamLineups[0].length;
                            }

                            drawList[1].assignSlot(1);
                            // Places the chosen reserve one above the previous one in column 26,
                            // the value searched above.
                            textLengths[chosen][26] = (short) (textLengths[previous][26] + 1);
                        } else {
                            // Picker mode (-1) swaps the previous reserve into the list row
                            // instead of dropping the row.
                            teamLineups[0][teamScores[1]] = (byte) (11 + previous);
                        }

                        ballSpeedY = 35;
                        slot = 5;
                    }

                    spawnCount = slot;
                    if (menuItem != -1) {
                        returnToMenu();
                    }
                } else if (menuItem == 28 && lineupOrder[0] == -1) {
                    penalties = false;
                    musicEnabled = false;
                    return;
                }

                // Shared exit after a confirm or a cancel: column 1 cursor and scroll go to -1
                // until a row is picked again.
                penaltyTimer = 0;
                teamScores[0] = 0;
                teamScores[1] = -1;
                penaltyTaken[0] = 0;
                penaltyTaken[1] = -1;
                penaltyAngles[1] = 0;
                penaltyY = -1;
                penalties = false;
                musicEnabled = false;
                return;
            }
        } else {
            handleCursorMove(false);
            if ((cornerCount & 0x410040) != 0) {
                byte[][] lists = menuItem != 28 && menuItem != -1 ? teamSkills : teamLineups;
                if (lists[0] != null) {
                    if (penaltyTimer == 1) {
                        frameDelay = 0;
                        penalties = true;
                    } else {
                        int row;
                        // First confirm on the left column picks the row and moves to the right
                        // column; a confirm while a row is picked clears it.
                        if (penaltyY == -1) {
                            penaltyTimer = 1;
                            teamScores[1] = 0;
                            penaltyTaken[1] = 0;
                            row = teamScores[0];
                        } else {
                            row = -1;
                        }

                        penaltyY = row;
                    }

                    musicEnabled = false;
                    return;
                }
            } else if ((cornerCount & 0x8000) != 0) {
                if (menuItem == -1) {
                    setScreenType(inputMode, 72);
                    return;
                }

                teamScores[0] = 0;
                musicEnabled = false;
                ballSpeedX = 25;
            }
        }
    }


    private static void exitFinishedMatch() {
        if (dialogX == 5) {
            resetWorld();
            clearRecords(15, 15);
            playTrack(17, true);
            setScreenType(2, 1);
        } else if (dialogX >= 2) {
            if (ballSpeedX == 41) {
                int winner;
                int loser;
                // A tie counts as a win for side 1.
                if (eventTimes[0] > eventTimes[1]) {
                    winner = 0;
                    loser = 1;
                } else {
                    winner = 1;
                    loser = 0;
                }

                creditPitcherDecisions(winner, loser);
            }

            restorePitcherStamina();
            advanceRotations();
            saveOptions();
            recordMatchResult();
            penaltyOrder = null;
            boolean bonusRound;
            // Type 4 clears 14 × 14 records, type 3 clears 8 × 8.
            if (dialogX >= 3) {
                int rows;
                int columns;
                if (dialogX == 4) {
                    rows = 14;
                    columns = 14;
                } else {
                    rows = 8;
                    columns = 8;
                }

                clearRecords(rows, columns);
                saveProgress();
                addMatchStatsToPlayoffTotals();
                bonusRound = advancePlayoffBracket();
            } else {
                clearRecords(8, 8);
                saveSchedule();
                addMatchStatsToSeasonTotals();
                recordWinLoss();
                bonusRound = advanceScheduleRound();
            }

            resetWorld();
            // Bonus round leads to screen 24; otherwise the main menu is rebuilt before screen 43.
            if (bonusRound) {
                saveOptions();
                inputDelay = 24;
            } else {
                buildSeasonMenu();
                inputDelay = 43;
            }
        } else {
            if (dialogX == 1) {
                clearRecords(3, 3);
            }

            resetWorld();
            setScreenType(2, 1);
            playTrack(17, true);
        }

        loadHint(232);
        finishLoad();
    }


    private static void resetWorld() {
        pathTime = null;
        animations[13] = null;
        clearParticles();
        formations = null;
        stopPlayersSafely();
        loadHint(85);
        loadHint(84);
        loadHint(233);
        releaseLevel(true);
        preloadMenuAssets();
    }


    private static void createResultBanner(int frame) {
        pathTime = createAnimStateAt(258, 13);
        animations[13].prepareModules(0, 0, -1, -1);
        animations[13].clearRawData();
        setAnimPosition(pathTime, 88, 36);
        queueAnim(pathTime, frame, false);
    }


    private static void updateScoreScreen() {
        int duration = 150;
        if (dialogX == 5) {
            duration = 90;
        }

        // Score display lasts 150 frames, 90 in match type 5; before that, entries appear at
        // frames 30 and 60.
        if (ballX >= duration) {
            showRadar = false;
            // When penaltyX has the bit for the side that won, the level restarts at screen 40
            // instead of revealing the panel.
            if (dialogX >= 3 && ((penaltyX & 1) != 0 && eventTimes[0] > eventTimes[1] || (penaltyX & 2) != 0 && eventTimes[1] > eventTimes[0])) {
                restartLevel(40);
                return;
            }

            // the panel opens from the middle of the screen over ten steps
            if (++powerTarget > 10) {
                screenGraphics.setClip(0, 0, 176, 220);
            } else {
                // Band centred near y = 110 that grows 11 px up and 23 px tall per step: step 1
                // clips y 99, height 23; step 10 clips y 0, height 230, which covers the 220-px
                // screen.
                screenGraphics.setClip(0, 110 - 11 * powerTarget, 176, 23 * powerTarget);
            }

            drawResultAndMvp(ballSpeedX == 13);
            if (powerTarget > 10) {
                updateAndDrawSprite(pathTime, screenGraphics);
                if (ballSpeedX == 13 && dialogX != 5) {
                    updateParticles();
                }
            }

            // Any key ends the screen once the result animation has finished.
            if (isAnimFinished(pathTime) && cornerCount != 0) {
                setSpacing(-2, 3, 9);
                drawTextLine("^" + getString(15138816), 88, 209, 2, 1, screenGraphics);
                if (dialogX != 5) {
                    int winner;
                    int loser;
                    if (eventTimes[0] > eventTimes[1]) {
                        winner = 0;
                        loser = 1;
                    } else {
                        winner = 1;
                        loser = 0;
                    }

                    creditPitcherDecisions(winner, loser);
                }

                setGameState(57);
            } else if (isAnimFinished(pathTime) && (ballX & 7) < 4) {
                drawTextLine("^" + getString(15204402), 88, 209, 2, 1, screenGraphics);
            }
        } else if (dialogX != 5) {
            showRadar = true;
            drawTextLine("FINAL SCORE", 88, 34, 2, 1, screenGraphics);
            if (ballX >= 30) {
                drawFinalScoreRow(awayFouls, 70);
            }

            if (ballX >= 60) {
                drawFinalScoreRow(homeFouls, 141);
            }
        }
    }


    private static void drawResultAndMvp(boolean highlight) {
        // State 25 draws nothing here, and musicEnabled stays unchanged.
        if (ballSpeedX == 25) {
            return;
        }

        Image image = (Image) resources[highlight ? 85 : 84];
        screenGraphics.setColor(333660);
        screenGraphics.fillRect(0, 0, 176, 220);
        screenGraphics.drawImage(image, 88, 110, 3);
        if (dialogX == 5) {
            return;
        }

        image.getHeight();
        setSpacing(-2, 3, 10);
        // best starts at 0, so if no rating is positive, player 0 is shown.
        int best = 0;
        int bestIndex = 0;

        for (int i = 0; i < 40; i++) {
            // The shift binds looser than the additions, so the whole six-term sum is doubled, not
            // just the last term; reserve ratings below are compared against these doubled
            // values.
            int rating = textOffsets[i][21] + textOffsets[i][22] + textOffsets[i][23] + textOffsets[i][24] + textOffsets[i][20] + textOffsets[i][25] << 1;
            if (rating > best) {
                best = rating;
                bestIndex = i;
            }
        }

        for (int i = 0; i < 18; i++) {
            int rating = textLengths[i][20] + (textLengths[i][23] << 1) - (textLengths[i][21] << 1);
            if (rating > best) {
                best = rating;
                // Indices from 40 up mark a reserve winner; 591 subtracts 40 again to get the
                // textLengths row.
                bestIndex = 40 + i;
            }
        }

        String header = getString(15269889);
        StringBuffer buffer;
        int suffixId;
        if (bestIndex < 40) {
            // 20 player rows per team, so indices 0–19 are team 0 and 20–39 team 1.
            int team = bestIndex / 20;
            int total = textOffsets[bestIndex][21] + textOffsets[bestIndex][22] + textOffsets[bestIndex][23] + textOffsets[bestIndex][24];
            buffer = new StringBuffer().append(header).append("\\").append(menuTexts[bestIndex]).append(", ").append(playerNames[team])
                    .append("|").append("\\").append(total).append("/").append(textOffsets[bestIndex][19]).append(" ")
                    .append(textOffsets[bestIndex][20]).append(getString(15269892)).append(" ").append(textOffsets[bestIndex][24]).append(getString(15269890))
                    .append(" ").append(textOffsets[bestIndex][25]).append(getString(15269891)).append(" ").append(textOffsets[bestIndex][28]);
            suffixId = 15269893;
        } else {
            bestIndex -= 40;
            int team = bestIndex / 9;
            // Reserves are stored 9 per team but named at slots 11–19 of that team's 20 names:
            // reserve 12 gives team 1 and name 20 + 11 + 3 = 34.
            int nameIndex = bestIndex / 9 * 20 + 11 + bestIndex % 9;
            buffer = new StringBuffer().append(header).append("\\").append(menuTexts[nameIndex]).append(", ").append(playerNames[team])
                    .append("|").append("\\").append(textLengths[bestIndex][20]).append(" ").append(getString(15269894)).append(" ")
                    .append(textLengths[bestIndex][21]).append(" ").append(getString(15269892)).append(" ").append(textLengths[bestIndex][23]).append(" ");
            suffixId = 15269895;
        }

        drawTextBlock(buffer.append(getString(suffixId)).toString(), 88, 184, 2, 1, true);
        musicEnabled = true;
    }


    private static void restartLevel(int screen) {
        setGameState(screen);
        // Reset after setGameState, so the new screen starts from frame 0 and redraws.
        ballX = 0;
        musicEnabled = false;
    }


    private static void updateCamera(int x, int y) {
        // positions are fixed point with 7 fractional bits
        int offsetX = x << 7;
        int offsetY = y << 7;
        int targetXLocal;
        int targetYLocal;
        if (targetObject != null) {
            // Pan finished: adopt the queued target together with its offsets and clear the queue.
            if (foulX == 0) {
                focusObject = targetObject;
                whistleTimer = targetX;
                whistleType = targetY;
                targetObject = null;
                targetXLocal = focusObject.x;
                targetYLocal = focusObject.y;
            } else if (!aiming) {
                targetXLocal = aimX;
                targetYLocal = aimY;
            } else {
                targetXLocal = focusObject.x;
                targetYLocal = focusObject.y;
            }
        } else if (soundEnabled && focusObject == thirdObject) {
            targetXLocal = focusObject.x;
            targetYLocal = 46080;
            if (46080 - focusObject.y > 74) {
                targetYLocal = focusObject.y;
            }
        } else {
            targetXLocal = focusObject.x;
            targetYLocal = focusObject.y;
        }

        int cameraX;
        int cameraY;
        if (!soundEnabled && ballSpeedX == 3) {
            // Post-decrement runs on every pass through here, so foulX keeps falling below zero
            // after the pan ends; the handover above fires only on exactly zero.
            if (foulX-- > 0) {
                whistleTimer -= foulY;
                whistleType -= foulType;
            }

            cameraX = targetXLocal - whistleTimer;
            cameraY = targetYLocal - whistleType;
            if ((thirdObject.flags & 0x100) == 0) {
                if (!scoring) {
                    targetXLocal = playerLane << 7;
                    targetYLocal = playerLap << 7;
                }

                // Bounds are in the same 7-bit fixed point: 22528 is 176 << 7 (screen width) and
                // 28160 is 220 << 7 (screen height), so the view is kept inside the area only
                // while a full screen fits.
                if (targetXLocal >= 45312 && targetXLocal + 22528 <= 115968 && targetYLocal >= 32640 && targetYLocal + 28160 <= 70400) {
                    scoring = true;
                    if (cameraX < 45312) {
                        cameraX = 45312;
                    } else if (cameraX + 22528 > 115968) {
                        // 93440 is 115968 − 22528, the left edge that puts the screen's right side
                        // exactly on the area's right bound.
                        cameraX = 93440;
                    }

                    if (cameraY < 32640) {
                        cameraY = 32640;
                    } else if (cameraY + 28160 > 70400) {
                        // 42240 is 70400 − 28160, the top edge that puts the screen's bottom on
                        // the area's lower bound.
                        cameraY = 42240;
                    }
                } else if (scoring) {
                    scoring = false;
                    if (targetObject != null) {
                        focusObject = targetObject;
                        whistleTimer = targetX;
                        whistleType = targetY;
                        targetObject = null;
                        foulX = 0;
                        cameraX = focusObject.x - whistleTimer;
                        cameraY = focusObject.y - whistleType;
                    }
                }
            }
        } else if (soundEnabled && cameraLocked && foulX-- > 0) {
            cameraX = (playerLane << 7) + foulY;
            cameraY = (playerLap << 7) + foulType;
        } else {
            if ((thirdObject.flags & 0x100) == 0 || cameraLocked) {
                if (foulX-- > 0) {
                    whistleTimer -= foulY;
                    whistleType -= foulType;
                    offsetX = whistleTimer;
                    offsetY = whistleType;
                }
            } else {
                offsetX = whistleTimer;
                offsetY = whistleType;
            }

            cameraX = targetXLocal - offsetX;
            cameraY = targetYLocal - offsetY;
        }

        boolean holdCamera = false;
        if (!cameraLocked && focusObject == thirdObject) {
            // Looks ahead four frames: velocity << 2 is 4 × velocity added to the fixed-point
            // position.
            int tile = scaleValue(thirdObject.x + (thirdObject.velX << 2), thirdObject.y + (thirdObject.velY << 2));
            holdCamera = tile == 1 || tile == 0;
        }

        // While cameraLocked (the hit is over and the landing is followed) the camera still moves
        // when the look-ahead would hold it, except in match type 5.
        if (!holdCamera || cameraLocked && soundEnabled && dialogX != 5) {
            setCameraPosition(cameraX >> 7, cameraY >> 7);
        }

        if (ballSpeedX == 3 && !cameraLocked) {
            // Records focus only during live play, in the history frame shakeY (advanceHistory
            // moves it round the 200-entry ring).
            particleY[shakeY] = (short) playerLane;
            particleLife[shakeY] = (short) playerLap;
        }

        drawTerrainView(screenGraphics, 176, 220);
    }


    private static void resetLevelData() {
        stopFieldersChasing();
        setSpritesActive(true, true);
        resetFlyerEnabled(true);
        showNames = false;
        shooting = false;
        queueAnimLooping(secondObject.anim, 1);
        updateWorld();
        System.gc();
    }


    private static void setupFieldPlay(boolean storeBest) {
        System.gc();
        secondObject.visible = false;
        secondObject.enabled = false;
        leadObject.visible = false;
        leadObject.enabled = false;
        thirdObject.clearFlags(4);
        selectedPlayer = -1;
        resetFielderPositions(true);
        setRunnersVisible(true);
        vibrationEnabled = false;
        ballX = 0;
        musicEnabled = false;
        splashTimer = 0;
        scoring = false;
        // Maximum value so the first distance measured is always smaller.
        passTarget = Integer.MAX_VALUE;
        // Phase 129 is left as it is; any other phase restarts at 10.
        if (pathIndex != 129) {
            pathIndex = 10;
        }

        Sprite2.frameCount = 0;
        if (storeBest) {
            saveBestSlots();
        }

        // Match type 5 refreshes the display only in states 3 and 11.
        if (dialogX != 5 || ballSpeedX == 3 || ballSpeedX == 11) {
            startJumbotronAnim();
        }

        dialogY = 0;
        tickLength = 14;
    }


    // Draws the marker of an actor, pinned to the screen edge it lies beyond.
    private static void drawOffscreenMarker(int index) {
        // hintsEnabled ends true only when a marker was drawn this call. It stays false for a missing
        // actor or one on screen.
        hintsEnabled = false;
        if (drawList[index] != null && !drawList[index].isOnScreen()) {
            boolean top = false;
            boolean left = false;
            boolean bottom = false;
            boolean right = false;
            int facing = 4;
            int pixelX;
            int rawY;
            // For actor 0 with bit 0 of flags set, the marker follows Sprite2.targetX and
            // Sprite2.targetY instead of the actor's own position.
            if (index == 0 && (drawList[index].flags & 1) != 0) {
                pixelX = Sprite2.targetX >> 7;
                rawY = Sprite2.targetY;
            } else {
                pixelX = drawList[index].x >> 7;
                rawY = drawList[index].y;
            }
            // Positions are fixed point with 7 fraction bits. x 25600 gives pixel 200, and with
            // playerLane at 0 that is past 171, so the marker pins to the right edge 5 pixels in.
            int pixelY = rawY >> 7;
            if (pixelX - playerLane > 171) {
                right = true;
            } else if (pixelX - playerLane < 5) {
                left = true;
            }
            if (pixelY - playerLap > 199) {
                bottom = true;
            } else if (pixelY - playerLap < 5) {
                top = true;
            }
            if (top) {
                pixelY = 5;
                if (right) {
                    pixelX = 176 - animations[6].getModuleWidth(3) - 5;
                    facing = 3;
                } else if (left) {
                    pixelX = 5;
                    facing = 7;
                } else {
                    pixelX = pixelX - playerLane - (animations[6].getModuleWidth(0) >> 1);
                    facing = 4;
                }
            } else if (bottom) {
                if (right) {
                    pixelX = 176 - animations[6].getModuleWidth(2) - 5;
                    pixelY = 220 - animations[6].getModuleHeight(2) - 5 - 11;
                    facing = 6;
                } else if (left) {
                    pixelX = 5;
                    pixelY = 220 - animations[6].getModuleHeight(2) - 5 - 11;
                    facing = 2;
                } else {
                    pixelX = pixelX - playerLane - (animations[6].getModuleWidth(0) >> 1);
                    pixelY = 220 - animations[6].getModuleHeight(0) - 5 - 11;
                    facing = 0;
                }
            } else if (right) {
                pixelX = 176 - animations[6].getModuleWidth(1) - 5;
                pixelY = pixelY - playerLap - (animations[6].getModuleHeight(1) >> 1);
                facing = 5;
            } else if (left) {
                pixelX = 5;
                pixelY = pixelY - playerLap - (animations[6].getModuleHeight(1) >> 1);
                facing = 1;
            }
            // The frame is facing & 3. The transform is 0 for facings 0 to 3, 2 for facing 4 and 1
            // for facings 5 to 7. So facings 5, 6 and 7 reuse frames 1, 2 and 3 with transform 1,
            // and facing 4 reuses frame 0 with transform 2.
            animations[6].drawModule(screenGraphics, facing & 3, pixelX, pixelY, (facing <= 3) ? 0 : (facing == 4) ? 2 : 1);
            hintsEnabled = true;
        }
    }


    // Draws the mini map with its unit markers and the direction key hints.
    private static void drawMiniMap() {
        if (ballSpeedX == 3 || ballSpeedX == 11 || ballSpeedX == 4) {
            // While anim[3] is above 143, the map moves to x 129 only when anim[2] drops below 69.
            // It moves back to 10 only when anim[2] rises above 119, so between the two it stays
            // put instead of flickering.
            if (focusObject.anim[3] > 143) {
                if (pathIndex == 10) {
                    if (focusObject.anim[2] < 69) {
                        pathIndex = 129;
                    }
                } else if (focusObject.anim[2] > 119) {
                    pathIndex = 10;
                }
            }
            screenGraphics.setClip(0, 0, 176, 220);
            // difficulty serves as the map's left x. Anchor 20 is TOP | LEFT.
            screenGraphics.drawImage((Image) resources[77], pathIndex - 5, 153, 20);
            // The right half is the left 25 by 50 region drawn again with TRANS_MIRROR (2). It is
            // placed at x + 24, so the halves share one column.
            screenGraphics.drawRegion((Image) resources[77], 0, 0, 25, 50, 2, (pathIndex - 5) + 25 - 1, 153, 20);
            for (int ui = 10; ui < 14; ++ui) {
                // Only units 10 to 13 appear, and a unit with bit 8192 of flags set is left off.
                if (drawList[ui] != null && drawList[ui].visible && (drawList[ui].flags & 8192) == 0) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    // The map scale is 23 pixels per 32768 world units across and 70 down, from
                    // origin 52992, 39040. For example, x 85760 lands at difficulty + 23.
                    int uix = pathIndex + ((drawList[ui].x - 52992) * 23 >> 15);
                    int uiy = 158 + ((drawList[ui].y - 39040) * 70 >> 15);
                    int frame = 0;
                    switch (drawList[ui].base) {
                        case 1:
                            frame = drawList[ui].targetBase == 1 ? 3 : 1;
                            break;
                        case 2:
                            if (drawList[ui].targetBase != 2) {
                                frame = 2;
                            }
                            break;
                        case 3:
                            frame = drawList[ui].targetBase == 3 ? 1 : 3;
                            break;
                        default:
                            break;
                    }
                    setAnimPosition(cameraPath, uix, uiy);
                    drawAnim(cameraPath, frame, false, screenGraphics);
                    int icon = -1;
                    // Status 2 shows icon 0 and status 4 shows icon 1. Any other nonzero status
                    // shows icon 2, and status 0 shows no icon.
                    if (drawList[ui].status != 0) {
                        icon = 2;
                        if (drawList[ui].status == 2) {
                            icon = 0;
                        } else if (drawList[ui].status == 4) {
                            icon = 1;
                        }
                    }
                    if (icon != -1) {
                        animations[7].drawModule(screenGraphics, icon, uix - 1, uiy - 2, 0);
                    }
                }
            }
            if (!soundEnabled) {
                // The hint matching dialogY blinks, hidden five of every ten ballX ticks, but
                // only while findFielderWithBall returns a sprite.
                boolean showActive = ballX % 10 < 5 || findFielderWithBall() == null;
                // The four hints, digits 4, 2, 6 and 8, sit left of, above, right of and below the
                // map. dialogY values 3, 2, 1 and 4 select them.
                if (dialogY != 3 || dialogY == 3 && showActive) {
                    drawTextLine("" + (char) 92 + (char) 52, pathIndex - 3, 173, 2, 0, screenGraphics);
                }
                if (dialogY != 2 || dialogY == 2 && showActive) {
                    drawTextLine("" + (char) 92 + (char) 50, pathIndex + 16, 155, 2, 0, screenGraphics);
                }
                if (dialogY != 1 || dialogY == 1 && showActive) {
                    drawTextLine("" + (char) 92 + (char) 54, pathIndex + 36, 173, 2, 0, screenGraphics);
                }
                if (dialogY != 4 || dialogY == 4 && showActive) {
                    drawTextLine("" + (char) 92 + (char) 56, pathIndex + 16, 192, 2, 0, screenGraphics);
                }
            }
        }
    }


    /**
     * The range is inclusive, and every unit in it must be non-null. Only units with state 0
     * are touched; they leave with state 3, so a second call changes nothing further.
     */
    private static void resetActors(int from, int to) {
        for (int j = from; j <= to; j++) {
            if (drawList[j].state == 0) {
                drawList[j].flags = 16;
                drawList[j].state = 3;
                drawList[j].action = 1;
                // The anim position is in screen space: world position >> 7, minus the camera.
                setAnimPosition(drawList[j].anim, (drawList[j].x >> 7) - playerLane, (drawList[j].y >> 7) - playerLap);
                resetAnim(drawList[j].anim);
                drawList[j].anim[5] = 8;
                drawList[j].timer = 5;
            }
        }
    }


    private static void resetFielderPositions(boolean visible) {
        // Game mode 5 leaves the units where they are, and clearFieldersReady is not run either.
        if (dialogX == 5) {
            return;
        }
        // These coordinates equal the spawn positions in loading step 24. Keep both lists the
        // same.
        drawList[1].x = 80640;
        drawList[1].y = 47872;
        drawList[2].x = 80640;
        drawList[2].y = 62080;
        // In screen state 2 with the player moving up (vy < 0), unit 2 starts 2304 units, 18
        // pixels, higher.
        if (ballSpeedX == 2 && thirdObject.velY < 0) {
            drawList[2].y -= 2304;
        }
        drawList[3].x = 104448;
        drawList[3].y = 44544;
        drawList[4].x = 93696;
        drawList[4].y = 39936;
        drawList[6].x = 73728;
        drawList[6].y = 39936;
        drawList[5].x = 55296;
        drawList[5].y = 45824;
        drawList[7].x = 39040;
        drawList[7].y = 25216;
        drawList[8].x = 80512;
        drawList[8].y = 19456;
        drawList[9].x = 122496;
        drawList[9].y = 25216;

        // Units 1 to 9 come back with state 0, which is what resetActors looks for.
        for (int j = 1; j <= 9; j++) {
            drawList[j].enabled = visible;
            drawList[j].visible = visible;
            drawList[j].state = 0;
            drawList[j].flags = 16;
        }

        clearFieldersReady();
    }


    private static void drawBackground(Graphics gfx) {
        setClipRect(0, 0, 176, 220);
        if (animations[3] != null) {
            animations[3].drawAnimFrame(gfx, 78, 0, 102, 122, 0, 0, 0);
            animations[3].drawAnimFrame(gfx, 79, 0, 10, 129, 0, 0, 0);
        }
    }


    // Runs one step of the loading sequence per call; ballX counts the steps.
    private void runLoadingStep() {
        // A resumed game (inputDelay 14) reads its save before the first step, ahead of the flash.
        if (ballX == 0 && inputDelay == 14) {
            loadGame(false);
        }
        if (ballX == 0) {
            // hudHighlight 4 and 2 fill white, and 3 and 1 show bufferImage. At 0 bufferImage is shown
            // once more and the counter parks at -1. ballX is stepped back on each flash frame so
            // the flash does not count as loading steps.
            hudHighlight = 4;
        }
        // The counter runs once per call, flash frames included: the first 20 calls only wait, so
        // the loading steps start at ballX 20 (step 0).
        if (ballX++ < 19) {
            return;
        }
        if (hudHighlight == 0) {
            hudHighlight--;
            screenGraphics.drawImage(bufferImage, 0, 0, 20);
        } else if (hudHighlight > 0) {
            if (hudHighlight % 2 == 0) {
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 176, 220);
            } else {
                screenGraphics.drawImage(bufferImage, 0, 0, 20);
            }
            hudHighlight--;
            ballX--;
            return;
        }
        // The step number is ballX - 20. ballX is lowered only for the progress test and then
        // restored. The bar draws while the step is at most 30, and step 31 repaints bufferImage
        // once.
        int phasei = ballX;
        ballX -= 20;

        if (ballX <= 30) {
            drawMeter(207, 29, 15138816, false, 0);
        } else if (ballX == 31) {
            screenGraphics.drawImage(bufferImage, 0, 0, 20);
        }
        ballX = phasei;
        phasei -= 20;
        System.gc();

        switch (phasei) {
            case -1:
                break;
            case 0:
                // Step 0 drops the previous level and the menu before anything new loads.
                releaseLevel(false);
                unloadMenu();
                resetTurnState();
                loadUnit(232);
                finishLoad();
                return;
            case 1:
                if (inputDelay == 14) {
                    loadGame(true);
                } else {
                    // The extras arrays are allocated only when neither exists yet; otherwise
                    // their current contents are kept.
                    loadRosters(teamSkills == null && teamLineups == null);
                }
                // penaltyOrder needs at least 9 entries; they become side 0's board layout.
                if (penaltyOrder == null) {
                    initDefaultLineup();
                }
                System.arraycopy(penaltyOrder, 0, teamStats[0], 0, 9);
                if (inputDelay != 14) {
                    countGamesPlayed();
                }
                whistleAnim = loadLayer(36, 0, false);
                return;
            case 2:
                leadObject = new Sprite2(14, 4480, 19840, 0, 0, false, false);
                animations[1] = loadLayer(7, awayScore, true);
                animations[36] = loadLayer(16, homeScore, true);
                objectOrder = createAnimState(16, 36, false);
                return;
            case 3:
                // This step needs animations[1] from step 2.
                animations[1].prepareModules(awayScore, 0, -1, -1);
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                // animations[1] data is released only after step 3 has built its frames.
                animations[1].clearRawData();
                System.gc();
                return;
            case 7:
                refreshBatter();
                return;
            case 8:
                animations[3] = loadLayer(22, homeScore, true);
                return;
            case 9:
                return;
            case 10:
                animations[0] = loadLayer(46, homeScore, true);
                return;
            case 11:
                prepareLayer(homeScore, textLengths[trainingIndex][16], 0);
                return;
            case 12:
                animations[4] = loadLayer(99, awayScore, true);
                return;
            case 13:
                return;
            case 14:
                hudValues = createAnimState(-1, 16, false);
                animations[16] = loadLayer(29, awayScore, true);
                return;
            case 15:
                animations[16].prepareModules(awayScore, 0, -1, -1);
                animations[16].clearRawData();
                return;
            case 16:
                // In steps 16 to 20 and 26, the layer must be non-null after newAnimState, and
                // prepareModules has to run before clearRawData.
                cameraXPath = createAnimStateAt(14, 10);
                animations[10].prepareModules(0, 0, -1, -1);
                animations[10].clearRawData();
                return;
            case 17:
                scrollOffsets = createAnimStateAt(21, 8);
                animations[8].prepareModules(0, 0, -1, -1);
                animations[8].clearRawData();
                return;
            case 18:
                replayFrames = createAnimStateAt(43, 9);
                animations[9].prepareModules(0, 0, -1, -1);
                animations[9].clearRawData();
                return;
            case 19:
                animations[6] = loadLayer(1, 0, true);
                animations[6].prepareModules(0, 0, -1, -1);
                animations[6].clearRawData();
                return;
            case 20:
                cameraYPath = createAnimStateAt(28, 11);
                animations[11].prepareModules(0, 0, -1, -1);
                animations[11].clearRawData();
                return;
            case 21:
                loadUnit(79);
                finishLoad();
                goalAnim = loadLayer(20, 0, true);
                goalAnim.prepareModules(0, 0, -1, -1);
                goalAnim.clearRawData();
                return;
            case 22:
                loadUnit(77);
                finishLoad();
                return;
            case 23:
                loadUnit(238);
                finishLoad();
                return;
            case 24:
                // The sprites created here are not stored. Their coordinates must stay equal to
                // those resetFielderPositions writes to units 1 to 9.
                new Sprite2(1, 80640, 47872, 0, 2560, false, false);
                new Sprite2(2, 80640, 62080, 0, 2560, false, false);
                new Sprite2(3, 104448, 44544, 0, 2560, false, false);
                new Sprite2(4, 93696, 39936, 0, 2560, false, false);
                new Sprite2(5, 55296, 45824, 0, 2560, false, false);
                new Sprite2(6, 73728, 39936, 0, 2560, false, false);
                new Sprite2(7, 39040, 25216, 0, 2560, false, false);
                new Sprite2(8, 80512, 19456, 0, 2560, false, false);
                new Sprite2(9, 122496, 25216, 0, 2560, false, false);
                secondObject = new Sprite2(15, 12288, 18048, 0, 0, false, false);
                return;
            case 25:
                radarX = newAnimState();
                setAnimType(radarX, 4);
                radarY = newAnimState();
                setAnimType(radarY, 4);
                return;
            case 26:
                statOrder = createAnimStateAt(42, 28);
                animations[28].prepareModules(0, 0, -1, -1);
                animations[28].clearRawData();
                return;
            case 27:
                statAnim = loadLayer(40, 0, false);
                return;
            case 28:
                resetHistory();
                return;
            case 29:
                return;
            case 30:
                if (inputDelay == 14) {
                    // This rebuilds up to three saved cards. eventTeams holds card ids going in,
                    // with -1 for empty, and slot numbers coming out, with 0 for empty.
                    for (int k = 0; k < 3; ++k) {
                        if (eventTeams[k] != -1) {
                            Sprite2 card = new Sprite2(10, 0, 0, k + 1, 0, true, true);
                            card.playerId = eventTeams[k];
                            // His place in the batting side's order, which a pinch runner takes.
                            for (int i = 0; i < 9; i++) {
                                if (awayScore * 20 + teamStats[awayScore][i] == card.playerId) {
                                    card.order = i;
                                }
                            }
                            card.setStat(textOffsets[eventTeams[k]][13]);
                            card.flags = 4;
                            card.state = 3;
                            eventTeams[k] = (byte) card.slot;
                        } else {
                            eventTeams[k] = 0;
                        }
                    }
                    break;
                }
                // textLengths has 9 rows per side, so row lineupOrder[0] is side 0's pick and row 9 +
                // lineupOrder[1] is side 1's.
                textLengths[0 + lineupOrder[0]][26] = 1;
                textLengths[9 + lineupOrder[1]][26] = 1;
                break;
            default:
                if (phasei > 30) {
                    drawBlinkingText(getString(15204402), 88, 196, false);
                }
                if (wallRight == 0) {
                    return;
                }
                // After a key press, anchorX takes a clock-derived value from 0 to 175. ballX
                // 0 with nextState 17 then leaves the loader.
                anchorX = (int) (System.currentTimeMillis() % 176L);
                setGameState(53);
                resetInputFlags();
                formationChanged = false;
                firstHalf = true;
                musicEnabled = false;
                ballX = 0;
                inputDelay = 17;
                stopPlayersSafely();
                return;
        }
    }


    private static void startDerbyTurn(int row) {
        saveState();
        secondObject.visible = true;
        secondObject.enabled = true;
        secondObject.state = 4;
        queueAnim(secondObject.anim, 1, false);
        leadObject.visible = true;
        leadObject.enabled = true;
        leadObject.reset();
        resetPlayView();
        rankDerbyContestants(difficulty);
        thirdObject.reset();
        secondObject.controlled = true;
        kickSpeed = 2000;
        ballX = 0;
        stopPlayersSafely();
        dialogId = row;
    }


    // Reads the 20 units of one army into the tables of the given side.
    private static void loadRoster(boolean fillExtras, int armyIndex, int side, boolean withText) {
        // Tables are allocated once for two sides: 40 units, 20 each, and 18 textLengths rows, 9
        // each, one per slot 11 to 19.
        if (textOffsets == null) {
            textOffsets = new short[40][29];
        }
        if (textIds == null) {
            textIds = new short[40];
        }
        if (menuTexts == null) {
            menuTexts = new String[40];
        }
        if (textLengths == null) {
            textLengths = new short[18][27];
        }
        if (playerNames == null) {
            playerNames = new String[2];
        }
        if (teamNames == null) {
            teamNames = new String[2];
        }
        if (teamStats == null) {
            teamStats = new byte[2][9];
        }
        if (lineupOrder == null) {
            lineupOrder = new byte[2];
        }
        if (withText) {
            playerNames[side] = getString(8716288 + armyIndex);
            teamNames[side] = getString(8716318 + armyIndex);
        }
        byte[] data = (byte[]) resources[134 + armyIndex];
        int base = side * 20;
        int extra = 0;
        int offset = 0;
        for (int slot = 0; slot < 20; ++slot) {
            int index = base + slot;
            if (withText) {
                // The label id keeps the army in the high 16 bits and the slot in the low ones.
                // Army 18, slot 5 gives (121 << 16) + 5.
                menuTexts[index] = getString(index % 20 + (armyIndex + 103 << 16));
            }
            offset = unpackPlayerRecord(data, offset, index);
            // This is the per-mille ratio of stat 6 to stat 2, so 3 and 4 give 750. Stat 2 must be
            // nonzero, and the result must fit in a short.
            textIds[index] = (short) (1000 * textOffsets[index][6] / textOffsets[index][2]);
            // Slots 0 to 7 fill board positions 0 to 7. Slots 8 to 10 fill teamSkills only when
            // fillExtras is set. Only slots 11 to 19 carry the 13-byte record below.
            if (slot < 8) {
                teamStats[side][slot] = (byte) slot;
            } else if (slot < 11 && fillExtras) {
                teamSkills[side][slot - 8] = (byte) slot;
            }
            if (slot < 11) {
                continue;
            }
            // Exactly one of slots 11 to 19 takes board position 8. Above mode 1 it is slot 11 +
            // tableOrder[penaltyResults[armyIndex]], which also sets lineupOrder; otherwise it is slot
            // 11. The other eight fill teamLineups[side][0..7], so the delta must be 0 to 8.
            if (dialogX > 1) {
                if (slot == 11 + tableOrder[penaltyResults[armyIndex]]) {
                    lineupOrder[side] = (byte) (slot - 11);
                    teamStats[side][8] = (byte) slot;
                } else if (fillExtras) {
                    int lastc = extra;
                    ++extra;
                    teamLineups[side][lastc] = (byte) slot;
                }
            } else if (slot == 11) {
                teamStats[side][8] = (byte) slot;
            } else if (fillExtras) {
                int lastc = extra;
                ++extra;
                teamLineups[side][lastc] = (byte) slot;
            }
            // Side 1, slot 15 maps to row 13.
            int row = side * 9 + (slot - 11);
            // word0 packs fields of 7, 8, 5, 5 and 7 bits, from the top down, into columns 0 to 4.
            int word0 = readBigEndianInt(data, offset);
            offset += 4;
            textLengths[row][0] = (short) ((word0 & 0xfe000000) >>> 25);
            textLengths[row][1] = (short) ((word0 & 0x1fe0000) >>> 17);
            textLengths[row][2] = (short) ((word0 & 0x1f000) >>> 12);
            textLengths[row][3] = (short) ((word0 & 0xf80) >>> 7);
            textLengths[row][4] = (short) (word0 & 0x7f);
            // word1 uses its low 26 bits: five 5-bit fields go to columns 6 to 10 and bit 0 goes
            // to column 15. Column 25 is five times column 6.
            int word1 = readBigEndianInt(data, offset);
            offset += 4;
            textLengths[row][6] = (short) ((word1 & 0x3e00000) >>> 21);
            textLengths[row][25] = (short) (textLengths[row][6] * 5);
            textLengths[row][7] = (short) ((word1 & 0x1f0000) >>> 16);
            textLengths[row][8] = (short) ((word1 & 0xf800) >>> 11);
            textLengths[row][9] = (short) ((word1 & 0x7c0) >>> 6);
            textLengths[row][10] = (short) ((word1 & 0x3e) >>> 1);
            textLengths[row][15] = (short) (word1 & 1);
            // word2 uses its low 20 bits as four 5-bit fields for columns 11 to 14. A final
            // unsigned byte goes to column 5.
            int word2 = readBigEndianInt(data, offset);
            offset += 4;
            textLengths[row][11] = (short) ((word2 & 0xf8000) >>> 15);
            textLengths[row][12] = (short) ((word2 & 0x7c00) >>> 10);
            textLengths[row][13] = (short) ((word2 & 0x3e0) >>> 5);
            textLengths[row][14] = (short) ((word2 & 0x1f) >>> 0);
            textLengths[row][5] = (short) (data[offset++] & 0xff);
            // Column 16 maps the row back to its unit slot.
            textLengths[row][16] = (short) slot;
        }
    }


    private static void loadRosters(boolean allocate) {
        boolean alreadyLoaded = false;
        loadUnit(134 + fontHeights[0]);
        loadUnit(134 + fontHeights[1]);
        loadUnit(103 + fontHeights[0]);
        loadUnit(103 + fontHeights[1]);
        // Resource 133 is shared by both armies. Checking it before loadUnit lets loadHint(133)
        // run only when this call loaded it.
        if (resources[133] != null) {
            alreadyLoaded = true;
        }
        loadUnit(133);
        finishLoad();
        if (allocate) {
            teamSkills = new byte[2][3];
            teamLineups = new byte[2][8];
        }
        loadRoster(allocate, fontHeights[0], 0, true);
        loadRoster(allocate, fontHeights[1], 1, true);
        if (!alreadyLoaded) {
            loadHint(133);
        }
        loadHint(134 + fontHeights[0]);
        loadHint(134 + fontHeights[1]);
        loadHint(103 + fontHeights[0]);
        loadHint(103 + fontHeights[1]);
        finishLoad();
        loadMatchSeasonStats();
    }


    private static void loadMatchSeasonStats() {
        // Below mode 2 nothing here runs, and glyphOffsets and glyphWidths are left as they
        // were.
        if (dialogX >= 2) {
            glyphOffsets = new short[40][11];
            glyphWidths = new short[18][10];
            short[] savedCosts = null;
            // In states 44 and 58, the costs from loadRoster are copied here. At the end
            // textIds is replaced with that copy, so those costs survive the tile row load.
            if (inputDelay == 44 || inputDelay == 58) {
                savedCosts = new short[40];
                System.arraycopy(textIds, 0, savedCosts, 0, 40);
            }
            if (dialogX == 4) {
                // State 75 loads no tile rows in mode 4. Side 0 rows start at base 0 and side 1
                // rows at 20, each passing its squadOrder position.
                if (inputDelay != 75) {
                    for (int i = 0; i < 8; ++i) {
                        if (squadOrder[i] == fontHeights[0]) {
                            loadSeasonStatRows(13, squadOrder[i], squadOrder[i] + 1, 0, i, 0);
                        } else if (squadOrder[i] == fontHeights[1]) {
                            loadSeasonStatRows(13, squadOrder[i], squadOrder[i] + 1, 20, i, 1);
                        }
                    }
                }
            } else {
                int base = 0;
                int end = 10;
                int pick = 0;
                // Mode 2 reads 9 rows per army and passes the army number. Other modes read 10 and
                // pass the army's position in squadOrder; an army missing from squadOrder keeps the
                // previous pick. base is chained from each call's return.
                if (dialogX == 2) {
                    end = 9;
                }
                for (int i = 0; i < 2; ++i) {
                    if (dialogX != 2) {
                        for (int b = 0; b < 8; ++b) {
                            if (squadOrder[b] == fontHeights[i]) {
                                pick = b;
                                break;
                            }
                        }
                    } else {
                        pick = fontHeights[i];
                    }
                    base = loadSeasonStatRows(end, fontHeights[i], fontHeights[i] + 1, base, pick, i);
                }
            }
            if (inputDelay == 44 || inputDelay == 58) {
                textIds = savedCosts;
            }
        }
    }


    // Unpacks one unit record: two big-endian words of bit fields followed by four single bytes.
    private static int unpackPlayerRecord(byte[] data, int pos, int row) {
        int word1 = readBigEndianInt(data, pos);
        pos += 4;
        // The mask leaves a negative int when the top bit is set, so the unsigned shift is needed
        // to get 1; a signed shift would give -1.
        textOffsets[row][15] = (short)((word1 & 0x80000000) >>> 31);
        textOffsets[row][11] = (short)((word1 & 0x7C000000) >>> 26);
        textOffsets[row][12] = (short)((word1 & 0x03E00000) >>> 21);
        textOffsets[row][14] = (short)((word1 & 0x001F0000) >>> 16);
        textOffsets[row][13] = (short)((word1 & 0x0000F800) >>> 11);
        textOffsets[row][10] = (short)((word1 & 0x00000780) >>> 7);
        textOffsets[row][0] = (short)(word1 & 0x0000007F);
        int word2 = readBigEndianInt(data, pos);
        pos += 4;
        textOffsets[row][4] = (short)((word2 & 0xFE000000) >>> 25);
        textOffsets[row][5] = (short)((word2 & 0x01F80000) >>> 19);
        textOffsets[row][2] = (short)((word2 & 0x0007FE00) >>> 9);
        textOffsets[row][6] = (short)(word2 & 0x000001FF);
        int flags = data[pos++] & 0xFF;
        textOffsets[row][8] = (short)((flags & 0xFC) >>> 2);
        textOffsets[row][16] = (short)(flags & 0x03);
        textOffsets[row][9] = (short)(data[pos++] & 0xFF);
        textOffsets[row][1] = (short)(data[pos++] & 0xFF);
        textOffsets[row][3] = (short)(data[pos++] & 0xFF);
        // Derived field, not clamped, so it goes negative when the parts exceed [6]; e.g. [6]=300,
        // [8]=20, [9]=40, [0]=100 gives 140.
        textOffsets[row][7] = (short)(textOffsets[row][6] - textOffsets[row][8] - textOffsets[row][9] - textOffsets[row][0]);
        return pos;
    }


    public static void removeActor(Sprite2 sa) {
        drawList[sa.slot] = null;
    }

    
    public static void addActor(Sprite2 sa) {
        drawList[sa.slot] = sa;
    }

    
    private static void updateActors() {
        // During a combo, the idle timer is reset if any of groups 1..3 has more than one match;
        // one group is enough.
        if (Sprite2.comboLevel > 0 && !cameraLocked) {
            for (int i = 1; i < 4; i++) {
                if (countSpritesMatching(i, true) > 1) {
                    kickSpeed = 2000;
                    break;
                }
            }
        }
        // Updates only the first 16 slots; empty or disabled ones are skipped.
        for (int i = 0; i < 16; i++)
            if ((drawList[i] != null) && drawList[i].enabled)
                drawList[i].update();
    }

    
    private static void renderFrame() { 
        if (ballSpeedX == 3 && !soundEnabled && (thirdObject.flags & 0x101) == 0x101) {
            setAnimPosition(replayFrames, (Sprite2.targetX >> 7) - playerLane, (Sprite2.targetY >> 7) - playerLap);
            insertSprite(replayFrames, 1);
        }
        for (int j = 0; j < 16; j++) {
            if (drawList[j] != null && drawList[j].visible) {
                // With bit 0 of the player's flags set, slot 0 is skipped here and drawn after the
                // loop so it ends on top, unless secondObject's anim[7] is 5. Its overlay is still
                // drawn in the loop.
                if (j != 0 || (thirdObject.flags & 1) == 0)
                    drawList[j].draw(screenGraphics);
                recordActorDraw(j);
            }
        }
        if (thirdObject != null && (thirdObject.flags & 1) != 0 && secondObject.anim[7] != 5 && thirdObject.visible)
            drawList[0].draw(screenGraphics);
        
        drawSprites(null);
        drawSprites(screenGraphics);
        
        if ((dialogX != 5) && (ballSpeedX == 3 || ballSpeedX == 11))
            drawMiniMap();
        
        if ((dialogX != 5) && !cameraLocked && (thirdObject.flags & 0x400) == 0)
            drawSelectorButtons();
        
        if (ballSpeedX == 3) {
            if (!soundEnabled) {
                // Marker above the first unit in slots 1..9 that is highlighted, active or targeted.
                int j = 1;
                // Slots 1..9 are dereferenced with no null check, so they must all be filled in
                // screen state 3. If none qualifies, j ends at 10 and that value goes to
                // drawOffscreenMarker.
                while (j <= 9) {
                    Sprite2 sa = drawList[j];
                    if (!sa.highlighted && sa != focusObject && sa.state != 5
                            && ((thirdObject.flags & 0x100) == 0 || seasonWeek != sa.kind || findChasingFielder() != 0)) {
                        j++;
                        continue;
                    }
                    int k = 0;
                    if (sa.focused)
                        k = 4;
                    
                    // The offsets put the marker above the unit's anchor; a focused unit uses
                    // frame 4 instead of 0.
                    animations[6].drawModule(screenGraphics, k, sa.anim[2] - 7, sa.anim[3] - 42, 0);
                    break;
                }
                if (!hintsEnabled)
                    drawOffscreenMarker(j);
            } else
            if (eventObject != null)
                animations[6].drawModule(screenGraphics, 0, eventObject.anim[2] - 7, eventObject.anim[3] - 42, 0);
            
        }
        if (cameraLocked) {
            kickSpeed = 2000;
            
            // Once the follow animation ends, control moves to state 32 with soundEnabled, else 23. In
            // mode 5 the flags are cleared but no state change is made.
            if (isAnimFinished(cameraYPath)) {
                cameraLocked = false;
                messageX = 0;
                ballX = 0;
                if (dialogX != 5) {
                    if (soundEnabled) {
                        setGameState(32);
                        return;
                    }
                    setGameState(23);
                    return;
                }
            } else {
                if (dialogX != 5) {
                    if (soundEnabled) {
                        if (foulX > 0) {
                            // playerLane and playerLap are whole pixels, so they are shifted by 7
                            // into the same 1/128 units as mapLayer before dividing. The guard
                            // keeps a zero scale from dividing.
                            foulY = (targetObject.x - 0x2c00 - (playerLane << 7)) / foulX;
                            foulType = (targetObject.y - 0x3740 - (playerLap << 7)) / foulX;
                        }
                        playTrack(1, true);
                    }
                    if (cameraYPath[7] <= 5 && cameraYPath[4] <= 12) {
                        // Distance to the point (80640, 57600), the same spot used in settleTakenPitch
                        // and startPickoff, scaled by 128/443; a distance of 886 shows as 256.
                        int i = (thirdObject.distanceTo(80640, 57600) << 7) / 443;
                        int j = eventObject.playerId;
                        int k = textOffsets[j][24];
                        // Reads column 24, so rows used here need more entries than
                        // unpackPlayerRecord fills.
                        k += (dialogX > 1) ? glyphOffsets[j][6] : textOffsets[j][0];
                        String s1 = ">";
                        switch (Sprite2.comboLevel) {
                        case 1:
                            s1 += getString(15204394);
                            break;
                        case 2:
                            s1 += getString(15204395);
                            break;
                        case 3:
                            s1 += getString(15204396);
                            break;
                        default:
                            s1 += getString(15204397);
                            break;
                        }
                        String s2 = s1 + "|>" + menuTexts[j] + "|" + k + ordinalSuffix(k) + " " + getString(15204393) + "|" + i + " " + getString(15204399);
                        setSpacingDefaults();
                        
                        drawPanel(screenGraphics, 30, 150, 115, 59, 0, true);
                        whistleAnim.paletteIndex = awayScore;
                        whistleAnim.drawFrame(screenGraphics, 1, 37, 162, 0, 0, 0);
                        drawTextBlock(s2, 109, 158, 2, 1, false);
                    }
                }
                // Limits the follow animation to the top 110 rows, half of the 220-pixel height.
                screenGraphics.setClip(0, 0, 176, 110);
                setAnimPosition(cameraYPath, 88, 100);
                updateAndDrawSprite(cameraYPath, screenGraphics);
            }
        }
    }

    
    private static void updateWorld() {
        thirdObject.reset();
        if (ballSpeedX != 3) {
            if (secondObject != null)
                queueAnimLooping(secondObject.anim, 1);
            if (leadObject != null)
                leadObject.stopAnim();
        }
    }

    
    /**
     * Returns 1 with dialogId 22 when in mode 5 or nothing is selected, otherwise 0.
     */
    public static int settleTakenPitch() {
        playTrack(10, true);
        leadObject.enabled = true;
        if (dialogX == 5) {
            if (replayPaused) {
                stopPlayersSafely();
            }
            dialogId = 22;
            return 1;
        }
        Sprite2 sa = findFielderWithBall();
        // RGB: red for team 1, blue for the other side.
        selectedPlayer = Sprite2.team == 1 ? 0xff0000 : 255;
        if (!replayPaused && Sprite2.team != 1) {
            handleBall(sa);
            if (ballSpeedX == 36) {
                clearTurnFlags();
                return 0;
            }
        } else {
            handleStrike();
            if (pageIndex == 3) {
                vibrationEnabled = true;
                removeCurrentRunner();
                clearTurnFlags();
                return 0;
            }
        }
        if (soundEnabled) {
            ballX = 0;
            if (leadObject.anim[5] == 4 || leadObject.anim[5] == 5)
                leadObject.stopAnim();
        }
        if (replayEnabled) {
            queueAnim(statOrder, 0, false);
            setAnimLooping(statOrder, false);
            radarCount = 4;
            queueAnim(secondObject.anim, 5, false);
        }
        if (sa != null) {
            if (replayEnabled) {
                replayEnabled = false;
                removeCurrentRunner();
            }
            setFieldersFocused(false);
            drawList[2].focused = true;
            resetInfieldPositions(false);
            // Kind 2 resets slot 4 and kind 3 slot 5; kind 4 touches neither.
            if (sa.targetBase != 4) {
                if (sa.targetBase == 2) {
                    drawList[4].flags = 0x20;
                    if (!soundEnabled)
                        drawList[4].state = 0;
                } else
                if (sa.targetBase == 3) {
                    drawList[5].flags = 0x20;
                    if (!soundEnabled)
                        drawList[5].state = 0;
                }
            }
            if (soundEnabled) {
                if (sa.targetBase != 4) {
                    int i = drawList[2].power;
                    if (pathStep == 0) {
                        // Difficulty 0 cuts power by 10%, 1 by 5%, any other value leaves it.
                        // Integer division rounds the cut down: 95 becomes 86 at difficulty 0.
                        i -= i * 10 / 100;
                    } else
                    if (pathStep == 1)
                        i -= i * 5 / 100;
                    
                    drawList[2].setAction(sa.targetBase);
                    drawList[2].power = i;
                    drawList[2].anim[5] = 0;
                    resetAnim(drawList[2].anim);
                } else {
                    drawList[2].setState(4, false);
                }
                moveCamera(0, 0, thirdObject, false);
                setSpritesActive(true, false);
            } else {
                stopFieldersChasing();
                Sprite2.waitTicks = 64;
                drawList[2].highlighted = true;
                drawList[2].action = 2;
                drawList[2].x = 80640;
                drawList[2].y = 57600;
                moveCamera(0, 0, drawList[2], false);
            }
            // The player marker is moved onto units[2] only after that unit has been placed by
            // either branch.
            thirdObject.x = drawList[2].x;
            thirdObject.y = drawList[2].y;
            Sprite2.turnStarted = true;
            secondObject.enabled = true;
            secondObject.visible = true;
            leadObject.enabled = true;
            leadObject.visible = true;
            thirdObject.enabled = false;
            thirdObject.visible = false;
            Sprite2.pitchSpeed = 2560;
            pathLength = -1;
            dialogId = 3;
            return 0;
        } else {
            if (radarCount != 4)
                vibrationEnabled = true;
            dialogId = 22;
            return 1;
        }
    }

    
    public static void clearTurnFlags() {
        leadObject.enabled = false;
        secondObject.enabled = false;
        thirdObject.enabled = false;
        thirdObject.visible = false;
    }

    
    /**
     * Walks columns 7..14, using up one step per positive entry; k ends as the column (minus 7) of
     * the last entry used. Returns k when all steps were used, else 8. E.g. steps=2 with positive
     * columns 8, 10 and 11 gives 3; steps=0 gives 0; steps larger than the positive count, or
     * negative, gives 8.
     */
    private static int nthPitchType(int steps, int typeIndex) {
        int i = steps;
        int k = 0;
        for (int j = 7; j <= 14; j++) {
            if (i > 0 && textLengths[typeIndex][j] > 0) {
                i--;
                k = j - 7;
            }
        }

        if (i == 0)
            return k;
        return 8;
    }

    
    private static void drawMeters() {
        updateAndDrawSprite(pathX, screenGraphics);
        updateAndDrawSprite(pathY, screenGraphics);
    }

    
    private static void drawHud() {
        // When bits 1 and 2 are both set, none of these frames is drawn; frame 13 is drawn below
        // instead, and only while the low two bits of ballX are under 2, so it blinks. Otherwise
        // bit 1 wins over 4, and 4 wins over 2.
        if ((menuIndex & 3) != 3) {
            if ((menuIndex & 1) != 0) {
                flagAnim.drawFrame(screenGraphics, 11, 88, 150, 0, 0, 0);
            } else if ((menuIndex & 4) != 0) {
                flagAnim.drawFrame(screenGraphics, 10, 88, 150, 0, 0, 0);
            } else if ((menuIndex & 2) != 0) {
                flagAnim.drawFrame(screenGraphics, 12, 88, 150, 0, 0, 0);
            }
        }
        if (animationCount == 0) {
            drawTextLine("\\POWER", pathX[2] + 18, pathX[3] + 14, 2, 0, screenGraphics);
        } else {
            drawTextLine("\\ACCURACY", pathX[2] + 18, pathX[3] + 14, 2, 0, screenGraphics);
            if (passType == 1) {
                animations[21].drawFrame(screenGraphics, 0, 66, 71, 0, 0, 0);
            } else if (passType == 2) {
                animations[21].drawFrame(screenGraphics, 56, 66, 71, 0, 0, 0);
            } else {
                animations[21].drawFrame(screenGraphics, 57, 66, 71, 0, 0, 0);
            }
        }
        if ((menuIndex & 3) == 3 && (ballX & 3) < 2) {
            flagAnim.drawFrame(screenGraphics, 13, 88, 150, 0, 0, 0);
            animations[21].drawFrame(screenGraphics, 1, 66, 71, 0, 0, 0);
        }
    }

    
    private static void initMeters() {
        queueAnim(pathX, 0, false);
        queueAnim(pathY, 1, false);
        setAnimPosition(pathX, 66, 71);
        setAnimPosition(pathY, 66, 71);
    }

    
    /**
     * Slots 10..13 only; empty slots are skipped.
     */
    private static void setRunnersEnabled(boolean flag) {
        for (int i = 10; i < 14; i++) {
            if (drawList[i] != null) {
                drawList[i].enabled = flag;
            }
        }
    }

    
    private static void setRunnersVisible(boolean flag) {
        for (int i = 10; i < 14; i++) {
            if (drawList[i] != null) {
                drawList[i].visible = flag;
            }
        }
    }

    
    private static void resetFlyerEnabled(boolean flag) {
        for (int i = 10; i < 14; i++) {
            if (drawList[i] != null) {
                drawList[i].enabled = flag;
            }
        }
    }

    
    /**
     * Besides emptying slots 10..13, drops the active actor and resets the combo, since both may
     * refer to those flyers.
     */
    private static void clearFlyers() {
        for (int i = 10; i < 14; i++) {
            drawList[i] = null;
        }
        Sprite2.runnerCount = 0;
        eventObject = null;
        Sprite2.comboLevel = 0;
    }

    
    public static void startPickoff() {
        if (soundEnabled) {
            int i;
            // Short-circuit: leadRunnerBase runs only when more than 10 remains between limit and
            // ballX, and a zero level also returns without acting.
            if (powerTarget - ballX <= 10 || (i = leadRunnerBase()) == 0)
                return;
            // The fielders take the field from the pitching view (off, or unplaced at a match's
            // start), as resetActors expects.
            resetFielderPositions(true);
            setFieldersFocused(false);
            drawList[1].focused = true;
            thirdObject.x = drawList[1].x;
            thirdObject.y = drawList[1].y;
            resetActors(1, 9);
            pathLength = -1;
            resetInfieldPositions(true);
            drawList[1].setAction(i);
            focusObject = thirdObject;
        } else {
            // Any of bits 0x800, 0x1 or 0x1000 starts a shot. 0x800 takes priority over 0x1, and
            // 0x1000 alone falls through to the last branch. Targets match the card positions used
            // by spawnActor.
            if ((cornerCount & 0x1801) == 0)
                return;
            resetFielderPositions(true);
            objectsReady = false;
            setFieldersFocused(false);
            resetInfieldPositions(true);
            resetActors(1, 9);
            pathLength = -1;
            stopFieldersChasing();
            drawList[1].focused = true;
            thirdObject.x = drawList[1].x;
            thirdObject.y = drawList[1].y;
            thirdObject.enabled = true;
            Sprite2.waitTicks = 120;
            if ((cornerCount & 0x800) != 0) {
                drawList[1].moveTo(108288, 48256);
                drawList[1].setAction(1);
                drawList[1].anim[7] = 4;
            } else if ((cornerCount & 1) != 0) {
                drawList[1].moveTo(80640, 39040);
                drawList[1].setAction(2);
            } else {
                drawList[1].moveTo(80640, 57600);
                drawList[1].setAction(3);
            }
            assignTarget();
            // Flyers carrying either 0x18 bit also get 0x800 set after the targets are refreshed.
            for (int k = 10; k < 14; k++)
                if (drawList[k] != null && (drawList[k].flags & 0x18) != 0)
                    drawList[k].flags |= 0x800;
            
            setAnimFrame(drawList[1].anim, drawList[1].anim[6], 2, 0, false);
            queueAnim(drawList[1].anim, -1, false);
            messageX = 0;
            moveCamera(0, 0, thirdObject, false);
            foulX = 0;
            updateCamera(88, 110);
        }
        setGameState(3);
    }

    
    private static void snapRunnersToBases() {
        Sprite2 sa;
        if ((sa = findRunnerAt(1, null)) != null)
            sa.placeAt(1);
        if ((sa = findRunnerAt(2, null)) != null)
            sa.placeAt(2);
        if ((sa = findRunnerAt(3, null)) != null)
            sa.placeAt(3);
        if (findRunnerAt(4, null) != null)
            despawnActor(4);
    }

    
    private static void drawPitchViewRunners(int yOffset) {
        Sprite2 onFirst = findRunnerAt(1, null);
        Sprite2 onSecond = findRunnerAt(2, null);
        if (onFirst == null && onSecond == null)
            return;
        
        setClipRect(0, 0, 176, 220);
        if (onFirst != null) {
            screenGraphics.setClip(0, 0, 176, 220);
            // World x is in 1/128 pixel units; offsetting by 0x13c00 (80896) and dividing by 88
            // puts that x at screen column 88, so x=84416 lands at 128. The panel is drawn only
            // while the column is below 186.
            int firstX = (onFirst.x - 0x13c00) / 88 + 88;
            if (onFirst.state == 3) {
                setAnimPosition(radarX, firstX, 0x81 + yOffset);
                queueAnim(radarX, 22, true);
            } else
            if (onFirst.state == 2 && radarX[5] != 20)
                queueAnim(radarX, 20, true);
            
            if (musicEnabled && onFirst.state != 3 && leadObject.facing == 0)
                drawImageAt(screenGraphics, 88, 88 + 16 + yOffset, 88, 26, 0, yOffset);
            
            if (firstX < 88 + 98) {
                setAnimPosition(radarX, firstX, 0x81 + yOffset);
                updateAndDrawSprite(radarX, screenGraphics);
            }
        }
        if (onSecond != null) {
            screenGraphics.setClip(0, 0, 176, 220);
            // Same mapping shifted 10 left; this panel is drawn only while its column is above
            // -10.
            int secondX = (onSecond.x - 0x13c00) / 88 + 88 - 10;
            if (onSecond.state == 3) {
                queueAnim(radarY, 22, true);
            } else
            if (onSecond.state == 2 && radarY[5] != 20)
                queueAnim(radarY, 20, true);
            
            if (musicEnabled && onSecond.state != 3 && leadObject.facing != 0)
                drawImageAt(screenGraphics, 0, 88 + 16 + yOffset, 88, 26, 0, yOffset);
            
            if (secondX > 88 - 98) {
                setAnimPosition(radarY, secondX, 0x81 + yOffset);
                updateAndDrawSprite(radarY, screenGraphics);
            }
        }
    }

    
    private static void spawnActor(int base) {
        // Each card slot is spawned only when empty, so repeat calls make no duplicates. Slots 1,
        // 2 and 3 give kinds 2, 3 and 4 with mask bits 2, 4 and 8.
        if (base == 1 && findRunnerAt(1, null) == null) {
            Sprite2 sa = new Sprite2(10, 108288, 48256, 0, 0, true, true);
            sa.base = 1;
            sa.targetBase = 2;
            sa.state = 3;
            sa.flags = 4;
            sa.spriteId = 372;
            sa.spriteFrame = 0;
            sa.playerId = 11;
            sa.maskBit = 2;
            sa.progress = 128;
            sa.spawn();
        } else
        if (base == 2 && findRunnerAt(2, null) == null) {
            Sprite2 sa1 = new Sprite2(10, 80640, 39040, 0, 0, true, true);
            sa1.base = 2;
            sa1.targetBase = 3;
            sa1.state = 3;
            sa1.flags = 4;
            sa1.spriteId = 376;
            sa1.spriteFrame = 0;
            sa1.playerId = 2;
            sa1.maskBit = 4;
            sa1.progress = 256;
            sa1.spawn();
        } else
        if (base == 3 && findRunnerAt(3, null) == null) {
            Sprite2 sa2 = new Sprite2(10, 52992, 48256, 0, 0, true, true);
            sa2.base = 3;
            sa2.targetBase = 4;
            sa2.state = 3;
            sa2.flags = 4;
            sa2.spriteId = 376;
            sa2.spriteFrame = 0;
            sa2.playerId = 1;
            sa2.progress = 384;
            sa2.maskBit = 8;
            sa2.spawn();
        }
    }

    
    /**
     * Clears eventObject first when it is the removed sprite, so no stale reference is left.
     */
    private static void despawnActor(int base) {
        Sprite2 sa;
        if ((sa = findRunnerAt(base, null)) != null) {
            if (sa == eventObject)
                eventObject = null;
            removeActor(sa);
        }
    }

    
    public static void startHitTransition(boolean flag) {
        leadObject.anim[12] = 2;
        thirdObject.anim[12] = 2;
        thirdObject.enabled = false;
        if (flag) {
            hudHighlight = 3;
        } else {
            clearScreen(0xffffff);
        }
        ballX = 0;
        setGameState(9);
    }

    
    private static void drawBanners(int count, int yOffset) {
        int[][] ais = tacticTables;
        if (musicEnabled)
            drawImageAt(screenGraphics, leadObject.facing != 0 ? 0 : 88, 92, 88, 18, 0, yOffset);
        
        for (int k = 0; k < count; k++)
            if (isAnimFinished(ais[k]) && ais[k][12] != 2) {
                ais[k][12] = 2;
            } else {
                // Occasionally restarts an idle banner at a random spot.
                boolean flag = false;
                // Restarts roughly one frame in eight for each idle banner.
                if (Math.abs(effectRandom.nextInt() & 7) == 0)
                    flag = true;
                if (ais[k][12] == 2 && flag) {
                    int l = 0;
                    int i1 = 0;
                    int j1 = 0;
                    // The remainder can be negative, so abs maps it to 0..3. The four cases pick x
                    // ranges 30..48, 127..145, 150..175 and 0..25; y is then 92..109.
                    switch (Math.abs(effectRandom.nextInt() % 4)) {
                    case 0:
                        l = 30;
                        j1 = 19;
                        break;
 
                    case 1:
                        l = 127;
                        j1 = 19;
                        break;

                    case 2:
                        l = 150;
                        j1 = 26;
                        break;

                    case 3:
                        l = 0;
                        j1 = 26;
                        break;
                    }
                    i1 = Math.abs(effectRandom.nextInt() % j1);
                    l += i1;
                    i1 = 92 + Math.abs(effectRandom.nextInt() % 18);
                    queueAnim(ais[k], 0, false);
                    setAnimPosition(ais[k], l, i1);
                    ais[k][12] = 1;
                }
                if (ais[k][12] == 1) {
                    // The y shift by yOffset is applied only for drawing and undone afterwards, so the
                    // stored position does not drift.
                    setAnimPosition(ais[k], ais[k][2], ais[k][3] + yOffset);
                    updateAndDrawSprite(ais[k], screenGraphics);
                    setAnimPosition(ais[k], ais[k][2], ais[k][3] - yOffset);
                }
            }
        
        // Restores the full 176x220 clip for whatever draws next.
        screenGraphics.setClip(0, 0, 176, 220);
    }


    /**
     * Sets the ball-holder mark (focused) of fielders 1..9. Callers clear it on all of them and
     * then mark the one fielder that gets the ball, as startPickoff does with drawList[1] and settleTakenPitch
     * with drawList[2]. Slots 1..9 must all be filled.
     */
    private static void setFieldersFocused(boolean flag) {
        for (int i = 1; i <= 9; i++) {
            drawList[i].focused = flag;
        }
    }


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
	 * or the intro is skipped, and keeps advancing ballX after that.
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
            // awayFouls and homeFouls must be 0 and 1.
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

		// Buttons are numbered 1 to 4; entry 0 of spawnPoints is null and must never be used.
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

				recordDraw( 8, x, y, 255, frame);
			} else {
				setAnimPosition(scrollOffsets, x, y);
				updateAndDrawSprite(scrollOffsets, screenGraphics);

				recordAnimDraw(scrollOffsets);
			}
		}
	}


	private static void resetBaseCall() {
		scrollX = 1;
		scrollY = 0;
		scrolling = true;

		queueAnim( scrollOffsets, 0, true );
	}


	/**
	 * Expects action 1 or 2. Frames for action 2 are the action 1 frames plus 8, and the frame
	 * after each is its alternate near the screen edge.
	 */
	public static void showBaseCall( final int action ) {
		resetBaseCall();

		scrollX = nearestBaseToBall();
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
	private static int nearestBaseToBall() {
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

		// A final stage rates all difficulty stages; otherwise the last one is left out.
		rankDerbyContestants(twoPlayer ? (int) difficulty : difficulty - 1);

		musicEnabled = false;

		setGameState(43);
	}


	private static void showStageIntro() {
		showNames = false;

		// The screen is drawn once; musicEnabled then stays set until the state changes.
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

				startDerbyTurn(-1);

				setGameState(45);

				showRadar = false;

				return;
			}

			setState(0);

			final int next;

			if (isPlayerFirst()) {
				createResultBanner(0);

				next = 40;
			} else {
				loadUnit(84);

				createResultBanner(1);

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


	private static void updatePitchTypeSelect() {
		boolean moved = false;

		startPickoff();

		// Each mask covers two key bits. The first matching branch wins, and a direction is
		// accepted only if its trainingFlags entry is non-zero and it lies in 0..8.
		if ( (cornerCount & 0x40008) != 0 &&
			trainingFlags[nthPitchType(1, trainingIndex)] != 0 ) {

			thirdObject.state = nthPitchType(1, trainingIndex);

			if ( thirdObject.state >= 0 && thirdObject.state <= 8 ) {
				moved = true;
			}
		} else if ((cornerCount & 0x80020) != 0
			&& trainingFlags[nthPitchType(2, trainingIndex)] != 0) {

			thirdObject.state = nthPitchType(2, trainingIndex);

			if (thirdObject.state >= 0 && thirdObject.state <= 8) {
				moved = true;
			}
		} else if ((cornerCount & 0x100080) != 0
			&& trainingFlags[nthPitchType(3, trainingIndex)] != 0) {

			thirdObject.state = nthPitchType(3, trainingIndex);

			if (thirdObject.state >= 0 && thirdObject.state <= 8) {
				moved = true;
			}
		} else if ((cornerCount & 0x200200) != 0
			&& trainingFlags[nthPitchType(4, trainingIndex)] != 0) {

			thirdObject.state = nthPitchType(4, trainingIndex);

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


	private static void flashChosenPitch() {
		// For steps 0 to 5 the arrow of the chosen direction is cleared. Its x is based at 121 for
		// side 0 and 10 otherwise; for side 0 and direction 1 the clip starts at x 137.
		if ( ballX <= 5) {
			// Clip to the arrow of the chosen direction
			if (thirdObject.state == nthPitchType(1, trainingIndex) ) {
				screenGraphics.setClip((leadObject.facing == 0 ? 121 : 10) + 22 - 6, 114, 13, 9);

			} else if (thirdObject.state == nthPitchType(2, trainingIndex) ) {
				screenGraphics.setClip((leadObject.facing == 0 ? 121 : 10) - 2 - 6 - 2, 140, 9, 13 );

			} else if (thirdObject.state == nthPitchType(3, trainingIndex) ) {
				screenGraphics.setClip((leadObject.facing == 0 ? 121 : 10) + 45 + 1, 140, 9, 13);

			} else if (thirdObject.state == nthPitchType(4, trainingIndex) ) {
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


	private static void updatePitchAim() {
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

			initAnimState(pathX);
			initAnimState(pathY);

			initMeters();

			tickLength += 5;
			dialogId = 48;
		}
	}


	private static void redrawMeterArea() {
		drawImageAt(screenGraphics, 54, 61, 55, 56, 0, 0);
		drawImageAt(screenGraphics, 50, 150, 76, 9, 0, 0);

		renderFrame(false);
		musicEnabled = true;
	}


	private static void updatePlayerPitch() {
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


	private static void updateAfterPitch() {
		renderFrame( false );
		musicEnabled = true;

		if ( dialogX != 5 ) {
			int tick;

			// The tick uses ballX before the increment. Tick 5 sets pose 0; tick 0 picks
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

				refreshBatter();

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


	private static void startAtBat() {
		stopPlayersSafely();
		setVisibility(true);

		secondObject.enabled = true;
		leadObject.enabled = true;

		snapRunnersToBases();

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
		}

		// Each at bat: the batter at the team's place in the order (pathFlags, which nextBatter
		// moves on) comes up.
		refreshBatter();

		queueAnimLooping(secondObject.anim, 1);

		resetInfieldPositions(true);

		renderFrame(!tacticsChanged);
	}


	private static void updateRunnerMenu() {
		showStats = true;

		renderFrame( false );

		// A spawnIndex of 0 means not yet scanned. Bits 2, 4 and 8 stand for types 1 to 3; with none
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
				ballX = 0;
				setGameState(61);

				return;
			}
		}

		drawDialog(3, 142, 58, 68, 2, false);

		// Toggle the selection of each present type
		if ((cornerCount & 0x800) != 0) {
			// Masking with spawnIndex keeps absent types from being selected.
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


	private static void sendSelectedRunners() {
		for (int type = 1; type <= 3; type++) {
			// Only runners left selected from the menu run for the next base; both masks are then
			// cleared so the next visit rescans.
			if ((spawnTimer & 1 << type) != 0) {
				findRunnerAt( type, null).setDirection(1);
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
	 * Queues an animation on the hud inset state objectOrder. updateAfterPitch calls it every
	 * five ticks between pitches: 0, then 1, 4 or 2 by spinY. These are the inset's own
	 * animations: 0 to 2 are the frames updateHudData picks, 4 is the closing one that
	 * updateAfterPitch waits for before clearing objectsReady.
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

					startPickoff();

					stateChanged = true;

					musicEnabled = stateChanged;
				}
			} else {

				// The runners chosen in the runners' menu go on the pitch.
				sendSelectedRunners();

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
	private static void updateHitTransition() {

		if (viewScroll == 0) {

			drawSkyLayer(true);
		}

		if (++ballX == 1) {
			playTrack(5, true);
			setClipAndRefresh(0, 0, 176, 58);
		}

		// ballX values 1 to 5 take the waiting branch below. The sixth frame runs this setup and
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

			// 20160 << 2 is 80640, the same x the new eventObject gets above.
			thirdObject.x = 20160 << 2;

			thirdObject.y = 57600;

			// 240 << 3 is 1920.
			Sprite2.scrollStep = 240 << 3;

			thirdObject.visible = true;

			thirdObject.update();

			thirdObject.anim[12] = 1;

			leadObject.anim[12] = 1;

			setSpritesActive(false, false);

			setRunnersEnabled(true);

			moveCamera(0, 0, thirdObject, false);

			setGameState(2);

			showRadar = false;

			return;
		}

		musicEnabled = false;

		renderFrame(true);

		if (thirdObject.state != 11) {

			setRunnersVisible(false);

			setRunnersEnabled(false);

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


	private static void updatePitcherIntro() {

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
			// reads 1. ballX and the camera y are then zeroed.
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

				tryCpuSubstitution();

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
			drawPitcherPanel(1, 131);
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


	private static void updateBatterIntro() {
		showStats = true;

		// Setup runs on the first frame only. When tryCpuSubstitution returns true, ballX is reset so
		// the setup is tried again next frame.
		if (ballX++ == 0) {

			if (tryCpuSubstitution()) {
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

			drawBatterPanel(1, 131, leadObject.facing);
			popGraphics();
			int h = 131;

			int v = leadObject.facing == 0 ? 79 : 1;

			// The height here is 54, so the block ends at 185.
			drawImageAt(screenGraphics, v, h, 96, 48 + 6, 0, 0);

		}

		musicEnabled = true;
	}


	private static void updatePinchHitterScreen() {
		showNames = false;
		updateSubstitutionScreen(27);
		showRadar = false;
	}


	private static void updatePinchRunnerScreen() {
		showNames = false;
		updateSubstitutionScreen(29);
		showRadar = false;
	}


	private static void updatePitcherChangeScreen() {
		showNames = false;
		updateSubstitutionScreen(28);
		showRadar = false;
	}


	private static void changeSides() {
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

			resetFielderPositions(true);

			thirdObject.visible = false;
		}

		clearFieldersReady();

		stopFieldersChasing();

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


	private static void updateSideChangeScreen() {
		showNames = false;

		screenGraphics.setClip(0, 0, 88, 220);

		updateCamera(88, 154);

		if (!musicEnabled) {

			screenGraphics.setColor(6723392);

			screenGraphics.fillRect(0, 0, 176, 44);

			drawRoundHeader(1);
		}

		// A running cooldown freezes ballX, so neither the timeout nor the key check advances.
		if (messageX != 0) {

			return;
		}

		// leaves after a timeout or, after a short delay, on a key press
		if (ballX++ > 200
				|| (ballX > 30 && (cornerCount & 0x10040) != 0)) {

			musicEnabled = false;

			ballX = 0;

			eventTypes[lineScoreSlot()] = 0;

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
	private static void loadNextRound() {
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

			// ballX / 10 gives 0, 1 and 2 over the 29 loading frames, one stage per ten frames.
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

			animations[1].prepareModules(awayScore, 0, -1, -1);

			animations[1].clearRawData();

			break;

		case 6:

			refreshBatter();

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

			prepareLayer(homeScore, textLengths[trainingIndex][16], 0);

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

				refreshPitcher();

				refreshBatter();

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
		// fixes the rows that updateGameMenu maps back to.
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
	private static void updateGameMenu() {
		showNames = false;

		if (!musicEnabled) {

			screenGraphics.setClip(0, 0, 176, 220);

			setState(0);
			renderScene(false);
		}

		if (!penalties) {

			drawOptionMenu(15, 110, 145, 12, false, null);

			screenGraphics.setClip(0, 0, 176, 220);

			showHeader(131073, true);

			musicEnabled = true;
		}

		// Visible rows skip the entries buildMenu left out, so this mapping must mirror its
		// conditions and order. For example, in mode 5 with soundEnabled false and no transition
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

			// Slot 4 exists only when soundEnabled is true, so this branch always skips it.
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

						initDerby();

						startDerbyTurn(-1);

						setGameState(45);

					} else {

						if (((ballSpeedY >= 16 && ballSpeedY <= 22)
								|| ballSpeedY == 7 || ballSpeedY == 1) && !twoPlayer) {
							if (dialogX == 5) {

								saveState();

							} else {
								// Same side swap as in changeSides, done before saveGame so the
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

						// Runners chosen in the runners' menu are let go with the match, so the
						// next match's intro finds no choice to carry out.
						sendSelectedRunners();

						returnToMenu();

						stopPlayersSafely();

						if (choiceType == 6) {

							loadHint(232);

							releaseLevel(true);

							preloadMenuAssets();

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

		moveCursor(262152, 2097664);

		if ((cornerCount & 0x410040) != 0) {
			switch (row) {

			case 3:

				// Screens 8 and 15 ignore this entry.
				if (ballSpeedY == 8 || ballSpeedY == 15) {

					break;
				}

				resetListCursors();

				if (soundEnabled) {

					saveTitle = getString(15138819);

					if (teamSkills[0] != null) {

						// Same byte cast as in updatePitcherIntro: lengths above 127 turn negative.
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

				resetListCursors();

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

				startReplay();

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

				// Puts side 0 one point ahead, matching the eventTimes[0] > eventTimes[1] test that leads
				// to state 37 in updatePlayerPitch.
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

					// Compared before the increment: updatePitchersOfRecord runs only if side awayScore was
					// not already ahead.
					boolean needsFlush = eventTimes[awayScore] > eventTimes[homeScore];

					eventTimes[awayScore]++;

					if (!needsFlush) {

						updatePitchersOfRecord(homeScore, awayScore);
					}

					eventTypes[lineScoreSlot()]++;
				}
			}
		}

		showRadar = false;

	}


	private static void openOptions() {
		showNames = false;

		initOptions();

		ballSpeedX = 31;

	}


	private static void updateOptionsScreen() {
		showNames = false;

		updateOptions();

		showRadar = false;
	}


	private static void openCheatMenu() {
		showNames = false;
		buildCheatMenu();
		ballSpeedX = 60;

	}


	private static void updateCheatScreen() {
		showNames = false;

		updateCheatMenu();

		showRadar = false;
	}


	/**
	 * Places the units for the scene that follows states 37 and 38.
	 */
	private static void startGameEndScene() {
		showNames = false;

		pageCount++;

		resetFielderPositions(true);

		thirdObject.visible = false;

		thirdObject.enabled = false;

		thirdObject.x = 80640;

		thirdObject.y = 57600;

		thirdObject.flags = 0;

		clearFieldersReady();

		stopFieldersChasing();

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

		// Read before soundEnabled is forced to true further down; the other combinations use awayScore.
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

		initCameraAnchors(2, ballSpeedX == 37 ? 101632 : 59648, 59648);

		musicEnabled = false;

		showRadar = true;

		replaySaved = true;

		ballX = 0;

		soundEnabled = true;

		initParticles();

		animations[1] = null;

		animations[0] = null;

		// From here player and secondObject are null until set again. System.gc() follows so the
		// released layers and sprites can be collected.
		leadObject = null;

		secondObject = null;

		System.gc();

		loadUnit(233);

		// ballSpeedX still holds 37 or 38 here and is replaced by 13 or 14, so every test on it
		// must come before this.
		if (ballSpeedX == 37) {
			createResultBanner(0);
			loadUnit(85);
			playTrack(29, true);
			ballSpeedX = 13;

		} else {
			createResultBanner(1);
			loadUnit(84);
			playTrack(28, true);
			ballSpeedX = 14;
		}

		finishLoad();

		powerTarget = 0;

	}


	/**
	 * The CPU pitcher's pitch. waitForPitch (game state 7, the player batting) calls it right
	 * after secondObject.state = 1 has started the pitcher. When the player pitches, states 18 to
	 * 21 choose the pitch type (thirdObject.state, one of the pitcher's pitches 0..7) and the aim
	 * point (passTarget, passTimer), and updatePitchAim hands them to the ball. Here both are
	 * drawn at random: the type by the pitcher's mix in trainingScores (percent per pitch, set by
	 * loadPitcherStats and read nowhere else), the aim inside the range the player's own aim can
	 * reach in updatePitchAim.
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

		// Same limits as updatePitchAim (7 fractional bits): x 55.5..120.5 px, y 116..198 px.
		passTarget = 7104 + Math.abs(effectRandom.nextInt() % (15424 - 7104 + 1));
		passTimer = 14848 + Math.abs(effectRandom.nextInt() % (25344 - 14848 + 1));

		// Handed to the ball as updatePitchAim does for the player's pitch.
		thirdObject.setAction(2);
		Sprite2.targetX = passTarget;
		Sprite2.targetY = passTimer;
	}

    
    private static void updateGameEndScene()
    {
        showNames=false;
        screenGraphics.setClip(0, 0, 176, 220);
        updateCamera(88,110);
        System.out.println("----------- _timer "+ballX);
        final int[] intro_dx={
            3840, -1920, 1280, -2560, -1280, 0, 0, 0, 0, 1664, 1280, 1280
        };
        // ballSpeedX 13 and 14 pick which intro cues run. Units 3 and 5 start at frame 56 unless
        // on 13 and at 60 unless on 14, and units 4 and 6 start at 92 unless on 14 and at 97
        // unless on 13.
        switch(ballX)
        {
            case 0:
            // intro_dx holds x,y offset pairs from the base 80640,47872. Pair k goes to units 1,
            // 2, 3, 4, 5 and 6 in that order, whatever the order of the calls.
            drawList[3].moveTo(80640+intro_dx[4], 47872+intro_dx[5]);
            // Units 4 and 6 are shifted a further 1280 in x except on screen 13.
            drawList[4].moveTo(80640+intro_dx[6]+((ballSpeedX==13)?0:1280), 47872+intro_dx[7]);
            drawList[6].moveTo(80640+intro_dx[10]+((ballSpeedX==13)?0:1280), 47872+intro_dx[11]);
            drawList[5].moveTo(80640+intro_dx[8], 47872+intro_dx[9]);
            drawList[2].moveTo(80640+intro_dx[2], 47872+intro_dx[3]);
            drawList[1].moveTo(80640+intro_dx[0], 47872+intro_dx[1]);
            moveCamera(0,0,drawList[1],true);
            break;
            
            case 56:
            if(ballSpeedX==13)break;
            queueAnimLooping(drawList[3].anim,80);
            queueAnimLooping(drawList[5].anim,80);
            drawList[3].state=7;drawList[3].flags=0;
            drawList[5].state=7;drawList[5].flags=0;
            break;
            
            case 60:
            if(ballSpeedX==14)break;
            queueAnimLooping(drawList[3].anim,80);
            queueAnimLooping(drawList[5].anim,80);
            drawList[3].state=7;drawList[3].flags=0;
            drawList[5].state=7;drawList[5].flags=0;
            break;
            
            case 62:
            queueAnimLooping(drawList[2].anim,81);
            queueAnimLooping(drawList[1].anim,81);
            drawList[2].state=7;drawList[2].flags=0;
            drawList[1].state=7;drawList[1].flags=0;
            break;
            
            case 92:
            if(ballSpeedX==14)break;
            queueAnimLooping(drawList[4].anim,81);
            queueAnimLooping(drawList[6].anim,81);
            drawList[4].state=7;drawList[4].flags=0;
            drawList[6].state=7;drawList[6].flags=0;
            break;
            
            case 97:
            if(ballSpeedX==13)break;
            queueAnimLooping(drawList[4].anim,81);
            queueAnimLooping(drawList[6].anim,81);
            drawList[4].state=7;drawList[4].flags=0;
            drawList[6].state=7;drawList[6].flags=0;
            break;
        }
        clearBorders();ballX++;
    }

    private static void startFieldPlay()
    {
        countAtBat();
        setupFieldPlay(true);
        
        pathLength=0;if(leadObject.anim[5]==2)pathLength=0;
        if(soundEnabled&&pageIndex==2)advanceRunners();
        loadPortraits();
        setGameState(3);
    }

    private static void updateFieldPlay()
    {
        showNames=!cameraLocked;
        if(secondObject.enabled||leadObject.enabled)
        {
            secondObject.enabled=leadObject.enabled=secondObject.visible=leadObject.visible=false;
        }
        
        int nextTimer;// while units are still in stock the timer is held, and dropped after 42 idle frames
        if(dialogX!=5&&Sprite2.runnerCount>0&&(eventPlayers[0]!=0||eventPlayers[1]!=0||eventPlayers[2]!=0))
            {nextTimer=2000;if(++spawnCount>42)nextTimer=0;}
        else 
            {spawnCount=0;nextTimer=kickSpeed-fps;}
        kickSpeed=nextTimer;
        // Since && binds tighter than ||, this reads as two cases: in mode 5 the turn ends when
        // thirdObject has bit 1 clear or bit 1024 set, unless the battle has ended or the camera
        // follows the player; in any other mode it ends once kickSpeed reaches zero.
        if(dialogX==5&&(((thirdObject.flags&1)==0)||(thirdObject.flags&1024)!=0)&&!statsReady&&!cameraLocked||dialogX!=5&&kickSpeed<=0)
        {
            if(dialogX!=5&&pageIndex>2)
            {
                if(formationChanged)
                {
                    updateCamera(88,110);
                    // Screen 37 only when eventTimes[0] is strictly ahead. A tie, e.g. 3 to 3, goes to
                    // 38.
                    if(!statsReady)setGameState((eventTimes[0]>eventTimes[1])?37:38);
                    
                    showRadar=true;
                    return;
                }
                else setGameState(10);
            }
            else 
            {
                // After two retries, with retry allowed, the retry screen is shown. Otherwise the
                // counter is cleared and play moves to the next turn.
                if(effectX>=2&&hudDirty){startReplay();setGameState(50);return;}
                else{effectX=0;startResult();}
            }
            showRadar=false;
            return;
        }
        if(dialogX==5||pathLength<0)
        {}
        else
        {
            // pathLength counts frames until two waves of actors reset. After the second wave it
            // becomes -1, so the check above skips this block for the rest of the round.
            if(++pathLength==Sprite2.firstWaveFrame())resetActors(1,6);
            if(pathLength==Sprite2.secondWaveFrame()){resetActors(7,9);pathLength=-1;}
        }
        ++ballX;
        updateCamera(88,110);
        
        if(hudVisible&&!soundEnabled&&(thirdObject.flags&257)!=0)
        {
            screenGraphics.setClip(0,0,176,220);
            screenGraphics.setColor(16777215);
            // Sprite2.targetX/Y are shifted right 7 bits to match statIndex and the camera, e.g.
            // 80640>>7 = 630.
            screenGraphics.drawLine(statIndex-playerLane, statTimer-playerLap, (Sprite2.targetX>>7)-playerLane, (Sprite2.targetY>>7)-playerLap);
        }
        if(soundEnabled)
        {
            if((cornerCount&256)!=0)orderRunners(1,false);
            else if((cornerCount&1024)!=0)orderRunners(2,false);
        }
        else
        {
            // nextTimer is reused only to hold findChasingFielder's result. kickSpeed was already
            // stored above, so overwriting it does not change the countdown.
            if((nextTimer=findChasingFielder())==0&&(thirdObject.flags&256)!=0&&cornerCount!=0&&(pathDirection!=1||(pathDirection==1&&(thirdObject.flags&256)==0)))assignTarget();
            drawOffscreenMarker(0);
        }
        spawning=true;
    }

    
    private static void prepareCelebration()
    {
        showNames=false;
        if(ballSpeedX==40)
        {
            if(dialogX==5)
            {
                spinY=4;
                loadUnit(257);
                loadUnit(82);
            }
            else
            {
                if ((penaltyX & 1)!=0&&eventTimes[0]>eventTimes[1]) {loadUnit(85);ballX=0;spinY=4;}
                else {loadUnit(84); ballX=30;spinY=0;}
                loadUnit(81);}
            loadUnit(233);
        }
        hudPrevious=createAnimStateAt(23,17);
        setAnimPosition(hudPrevious,88,ballSpeedX==40?115:110);
        // Loop mode stays off for the screen 32 path. Only the else branch below turns it on for
        // both panels.
        hudPrevious[7]=8;
        hudPrevious[10]=0;
        hudPrevious[6]=-1;
        hudColors=createAnimStateAt(23,17);
        setAnimPosition(hudColors,44,118);
        queueAnim(hudColors,0,false);
        // nextInt() may be negative, so % 3 yields -2..2. Math.abs folds this into 0..2, e.g. -7 %
        // 3 = -1, giving 1.
        hudX=Math.abs(effectRandom.nextInt()%3);
        hudY=Math.abs(effectRandom.nextInt()%3);
        
        if(ballSpeedX==32)
        {
            resetFielderPositions(false);
            queueAnim(secondObject.anim,4,false);
            spinY=1;
            radarCount=3;
            // With four units the banner comes from unit 39, otherwise from unit 41.
            // drawCelebration unloads both, so either choice is cleaned up.
            if(Sprite2.runnerCount==4)
            {
                loadUnit(39);
                statMaxima=createAnimStateAt(39,27);
                animations[27].prepareModules(0,0,-1,-1);
                animations[27].clearRawData();
                
            }
            else
            {
                loadUnit(41);
                statMaxima=createAnimStateAt(41,27);
                animations[27].prepareModules(0,0,-1,-1);
                animations[27].clearRawData();
                statMaxima[13]=2;
            }
            queueAnimLooping(statMaxima,0);
            queueAnimLooping(messageLines,3);
            loadHint(16);
            loadUnit(236);ballSpeedX=33;
        }
        else
        {
            hudPrevious[10]=1;
            hudColors[10]=1;//Enable loop mode
            ballSpeedX=41;
        }
        // limit must start at 0 so the result clip in drawCelebration opens from a closed
        // strip.
        playerLane=playerLap=powerTarget=0;
        musicEnabled=false;
        resetInputFlags();
        finishLoad();
    }

    private static void drawCelebration()
    {
        showNames=false;int reveal=0;
        ++ballX;
        // reveal grows by one per frame and stops at 60. The clip height and both panel offsets
        // follow it: the top panel slides from -59 to 0 while the clip opens.
        reveal=Math.min(ballX,60);
        screenGraphics.setClip(0,0,176,reveal);
        drawBackground(screenGraphics,0,reveal-60);
        redrawScene(true,220+reveal);
        
        if(ballSpeedX==33)
        {
            playTrack(16,true);
            drawBanners(5,reveal);
            drawBottomBar();
            drawJumbotron(reveal); 
            // The shop row enters from the right edge at 3 pixels per frame, e.g. x = 176 - 3*20 =
            // 116 on frame 20.
            setAnimPosition(hudValues,176-ballX*3,129+reveal);
            updateAndDrawSprite(hudValues,screenGraphics);
            secondObject.anim[3]=(short)(141+reveal);
            updateAndDrawSprite(secondObject.anim,screenGraphics);
        }
        if(spinY>0)
        {
            animations[17].paletteIndex=hudX;
            updateAndDrawSprite(hudPrevious,screenGraphics);
            animations[17].paletteIndex=hudY;
            updateAndDrawSprite(hudColors,screenGraphics);
            if(isAnimFinished(hudColors))
            {
                hudY=Math.abs(effectRandom.nextInt()%3);
                --spinY;
            }
            if(isAnimFinished(hudPrevious))
            {
                hudX=Math.abs(effectRandom.nextInt()%3);
            }
        }
        if(ballSpeedX==33){
            // For the first 60 frames only the header is shown, unless a key in 0x10040 skips
            // ahead.
            if(ballX<=60&&(cornerCount&0x10040)==0)showHeader(0x4000000,false);
            else
            {
                releasePanels();
                // radarCount 3 is set only in prepareCelebration's screen 32 path, so this release runs
                // once per banner.
                if(radarCount==3)
                {
                    removeSprite(statMaxima);loadHint(41);loadHint(39);
                    radarCount=1;
                }
                if(formationChanged){
                    if(eventTimes[0]>eventTimes[1]){setGameState(37);}
                    else {setGameState(38);}
             
            }
                else if((cornerCount&0x10040)!=0)
                {
                    finishTurn();
                    if(effectX>=2&&hudDirty){startReplay();setGameState(50);return;}
                    else {effectX=0;startResult();}
                }
                else{ballSpeedX=23;}
            }
        }
        else if(ballSpeedX==41)
        {
            // prepareCelebration starts ballX at 30 on the path that loads unit 84, so this box shows
            // from the first frame there and after 30 frames otherwise.
            if(ballX>30)
            {
                int winner=0;
                // Index 1 is the winner only when bit 2 of penaltyX is set and eventTimes[1] leads.
                // Everything else counts as winner 0.
                if((penaltyX&2)!=0&&eventTimes[1]>eventTimes[0]){winner=1;}
                
                // In mode 5 the box moves up by 40 and grows by 40: top 110-40-25 = 45, height
                // 106+40+15 = 161, against top 85 and height 121 otherwise.
                int boxShift=0;Image bannerImage;
                if(dialogX==5)
                {
                    if(popupAnim==null)popupAnim=loadLayer(257,0,true);
                    bannerImage=(Image)resources[82];
                    boxShift=0x28;
                }
                else bannerImage=(Image)resources[81];
                drawPanel(screenGraphics,18,110-boxShift-25,140,106+boxShift+15,0,true);
                // Any exception from drawing the held sprite is dropped, so the rest of this
                // frame's text and banner still draw.
                if(dialogX==5){try {
                    popupAnim.drawFrame(screenGraphics,0,68, 110-boxShift-25+43+74, 0, 0, 0);
                } catch (Exception e) {
                }}
                else 
                    screenGraphics.drawImage(bannerImage, 88, 110-boxShift-25+39+10, 0x11);//score banner
                setSpacingDefaults();
                String winnerName;
                if (winner==1&&spinY==0&&ballX>120)
                {
                    drawTextBlock(getString(15269897),88,110-boxShift-25+4+5,2,1, false);
                }
                else if(dialogX==5)
                {
                    winnerName=getWinnerName();
                    drawTextBlock(getString(15269898)+winnerName+"!",88,110-boxShift-25+8,2,1, false);
                }
                else
                {
                    drawTextBlock(getString(15269896)+playerNames[winner],88,110-boxShift-25+4+5,2,1, false);
                }
                if(spinY==0&&ballX>120)
                {
                    ++powerTarget;
                    if(dialogX==5){screenGraphics.setClip(0,0,176,220);}
                    else 
                    {
                        // The clip opens 11 pixels each way around y=110 per step: limit 1 gives y
                        // 99, height 23, and limit 10 gives y 0, height 230. Beyond 10 the full
                        // screen is used.
                        screenGraphics.setClip(0,powerTarget>10?0:110-11*powerTarget,176,powerTarget>10?220:23*powerTarget);   // gradient
                        drawResultAndMvp(0==winner);
                    }
                    if(powerTarget>10)
                    {
                        updateAndDrawSprite(pathTime,screenGraphics);
                        drawTextLine(getString(15204402),88,209,2,1,screenGraphics);
                        if(dialogX!=5)drawBottomBar();
                        // Any key after the full reveal releases every unit loaded for this screen
                        // in prepareCelebration, plus unit 257, before the round ends.
                        if(cornerCount!=0)
                        {
                            loadHint(82);
                            loadHint(81);
                            loadHint(233);
                            releasePanels();
                            loadHint(257);
                            exitFinishedMatch();
                        }
                    }
                }}
            // A skip key sets ballX to 120 and zeroes spinY, so the result reveal above
            // starts on the next frame.
            if(ballX<120||spinY>0)
            {
                screenGraphics.setClip(0,0,176,220);
                showHeader(0x4000000,false);
                if((cornerCount&0x10040)!=0){ballX=120;spinY=0;}
            }
        }
        showRadar=false;
    }

    
    private static void releasePanels()
    {
        removeSprite(hudPrevious);hudPrevious=null;
        removeSprite(hudColors);hudColors=null;
        finishLoad();
        resetInputFlags();
    }

    private static void placeSprite(Sprite2 obj,int anim)//Unit initialization
    {
        obj.state=5;
        obj.x=84096;
        obj.y=58624;
        obj.velX=0;
        obj.velY=0;
        queueAnimLooping(obj.anim,anim);
    }

    
    private static void startHomeRunTrot(){
        showNames=false;
        if(!soundEnabled&&formationChanged)
        {
            setGameState((eventTimes[0]>eventTimes[1])?37:38);
            showRadar=false;
            return;
        }
        eventObject.x=66816;
        eventObject.y=52928;
        eventObject.base=3;
        eventObject.targetBase=4;
        eventObject.reset();
        eventObject.state=4;
        moveCamera(0,0,eventObject,false);
        Sprite2 ld1=null;Sprite2 ld2=null;
        // pick the first two other units in slots 10..13
        for(int clr=10;clr<=13;++clr)
            if(drawList[clr]!=null&&drawList[clr]!=eventObject)
            {if(ld1!=null){ld2=drawList[clr];break;}
                ld1=drawList[clr];}
            // The placement tag depends on how many units are in stock. With one, a fresh sprite
            // is placed, and with four, slot 12 is hidden.
            switch(Sprite2.runnerCount){
                case 1:
                placeSprite(new Sprite2(10,0,0,0,0,true,true),24);
                break;
                case 2:
                placeSprite(ld1,23);
                break;
                case 3:
                placeSprite(ld1,24);
                placeSprite(ld2,23);
                break;
                case 4:
                placeSprite(ld1,29);
                placeSprite(ld2,30);
                drawList[12].visible=false;
                break;
            }
            // 2000 is the same hold value updateFieldPlay keeps while units remain in stock.
            kickSpeed=2000;
            resetFielderPositions(true);drawList[2].visible=false;
            ballSpeedX=24;
    }

    private static void updateHomeRunTrot()
    {
        showNames=false;
        // A skip key ends the wait early in the same way as the timer running out.
        if((kickSpeed-=fps)<=0||(cornerCount&0x10040)!=0)
        {
            finishTurn();
            if(effectX>=2&&hudDirty){startReplay();setGameState(50);}
            else {effectX=0;startResult();loadHint(236);finishLoad();}
            return; 
        }
        updateCamera(88,110);
        showHeader(0x4000000,false);
    }

    
    private static void finishTurn()
    {
       // Stats are saved before clearFlyers runs.
       createWinLossRecord();
       clearFlyers();
    }

    
    private static boolean offerTip(int id,int flag,int nextAction,int prevAction)
    {
        // The first 0x400 request only sets bit 0x1000 and returns false. The prompt for 0x400 can
        // appear only from the second request on.
        if(flag==0x400&&(zoomIndex&0x1000)<=0){zoomIndex|=0x1000;return false;}
        if(zooming&&(zoomIndex&flag)<=0)
        {
            if(ballSpeedX==18||ballSpeedX==21)setPose(0);
            // zoomLevels holds the unit to load [0], the flag [1], the two action ids [2] and
            // [3], and the screen to return to [4]. updateTip reads [0], [1] and [4].
            zoomLevels[0]=id;
            zoomLevels[1]=flag;
            zoomLevels[2]=nextAction;
            zoomLevels[3]=prevAction;
            zoomLevels[4]=ballSpeedX;
            if(flag==0x400)
            {
                queueAnimLooping(leadObject.anim,7);
                leadObject.anim[8]&=~1;
            }
            else if(flag==0x200){queueAnimLooping(pathX,3);}
            else if(flag==0x2000)
            {
                pathZ=createAnimStateAt(27,37);
                animations[37].prepareModules(0,0,-1,-1);
                animations[37].clearRawData();
                queueAnimLooping(pathZ,0);
            }
            setGameState(39);
            return true;
        }
        return false;
    }

    
    private static void openTip()
    {
        showNames=false;
        loadUnit(zoomLevels[0]);finishLoad();
        if(ballSpeedY!=3)setState(0);
        musicEnabled=false;
        ballSpeedX=12;
    }

    private static void updateTip()
    {
        // The box is redrawn every frame for 0x400, 0x200 and 0x2000, whose animations run under
        // it. Other prompts draw it once.
        if(musicEnabled==false||zoomLevels[1]==0x400||zoomLevels[1]==0x200||zoomLevels[1]==0x2000)
        {
            drawTipBox(true);
            musicEnabled=true;
        }
        if((cornerCount&4194368)!=0)
        {
            if(zoomLevels[1]==0x200){initMeters();}
            else if(zoomLevels[1]==0x400){queueAnimLooping(leadObject.anim,1);leadObject.anim[8]|=leadObject.facing==1?1:0;}
            else if(zoomLevels[1]==0x2000){animations[37]=null;pathZ=null;}
            // Recording the flag in zoomIndex stops offerTip from raising the same prompt
            // again.
            zoomIndex|=zoomLevels[1];
            loadHint(zoomLevels[0]);finishLoad();
            musicEnabled=false;
            setGameState(zoomLevels[4]);
        }
        showRadar=false;
    }

    private static void awardWalk()
    {
        Sprite2 ld;
        // Stat 25 is credited to the outgoing actor before the next actor, of role 3 and rated
        // above 2, becomes active.
        if ((ld= findFurthestRunner())!=null&&ld.base==3&&countRunnersBehind(ld)>2) {textOffsets[eventObject.playerId][25]++;eventObject=ld;
        if(eventTimes[0]==eventTimes[1]&&pageCount>=lineHeight<<1&&(pageCount&1)==0){textOffsets[eventObject.playerId][20]++;textLengths[trainingIndex][21]++;
            // Scores stop at 99. leading is read before the increment, so updatePitchersOfRecord runs only when
            // awayScore was not already strictly ahead.
            if(eventTimes[awayScore]<99){boolean leading=eventTimes[awayScore]>eventTimes[homeScore];if(pageIndex<3)eventTimes[awayScore]++;
            if(leading==false)updatePitchersOfRecord(homeScore,awayScore);if(pageIndex<3)eventTypes[lineScoreSlot()]++;}}
        }
        setupFieldPlay(true);resetFielderPositions(true);moveCamera(0,0,eventObject,false);
        Sprite2.roundReset=true;ballX=0;eventObject.visible=true;setGameState(11);
    }

    /**
     * The short-circuit means ballX starts counting only once it is nonzero or the actor has flag
     * bit 4. Play continues after 10 frames with no cooldown left, or at once when cameraLocked,
     * which ends the match.
     */
    private static void waitForWalk(){updateCamera(88,110);if((ballX!=0||(eventObject!=null&&(eventObject.flags&4)!=0))&&(++ballX>=10&&messageX<=0||formationChanged)){checkGameOver(false);if(formationChanged){showRadar=false;setGameState((eventTimes[0]>eventTimes[1])?37:38);return;}startResult();}}

    
    private static void clearFlags(){showNames=false;showRadar=false;
    }

    private static void startFieldIntro(){showNames=false;setupFieldPlay(true);thirdObject.enabled=thirdObject.visible=false;thirdObject.x=80640;thirdObject.y=57600;thirdObject.flags=0;clearFieldersReady();releaseCameraAnchors();
    // Slots 1 to 9 must all hold units here. Each is zeroed in counter and position.
    for(int idx=1;idx<=9;++idx){drawList[idx].timer=0;drawList[idx].x=drawList[idx].y=0;}
    initCameraAnchors(2,homeScore==0?149760:11520,14080);
    musicEnabled=false;showRadar=false;replaySaved=true;
    ballX=0;soundEnabled=true;resetInputFlags();
    dialogId=54;
    }

    private static void runScript()
    {
        showNames=false;
        showRadar=true;
        screenGraphics.setClip(0,0,176,220);
        updateCamera(88,110);
        // Input stays disabled until ballX reaches 17, so the opening of the script cannot be
        // skipped.
        if(ballX<17)showRadar=false;
        switch(ballX)
        {
            case 5:
            moveCameraAnchor(homeScore==0?149760:11520,51840);
            break;
            case 17:
            moveCameraAnchor(homeScore==0?97792:63488,68736);
            break;
            case 35:
            drawList[7].x=39040;drawList[7].y=25216;
            drawList[8].x=80512;drawList[8].y=19456;
            drawList[9].x=122496;drawList[9].y=25216;
            drawList[3].spawnAt(108288,48256);
            break;
            case 40:
            drawList[4].spawnAt(80640,39040);
            break;
            case 45:
            drawList[6].spawnAt(73728,39936);
            break;
            case 50:
            drawList[5].spawnAt(52992,48256);
            break;
            case 85 :
            drawList[2].spawnAt(80640,62080);
            break;
            case 90:
            drawList[1].spawnAt(80640,47872);
            moveCamera(0,0,drawList[1],true);
            
            break;
            case 200:
            focusUnit(2,3);
            moveCameraAnchor(drawList[7].x+8064,drawList[7].y+9600);
            break;
            case 220:
            focusUnit(5,2);
            moveCameraAnchor(drawList[8].x,drawList[8].y+9600);
            break;
            case 221:
            drawList[5].moveTo(55296,45824);
            break;
            case 240:
            focusUnit(4,1);
            moveCameraAnchor(drawList[9].x-8064,drawList[9].y+9600);
            break;
            case 241:
            drawList[4].moveTo(93696,39936);
            break;
            case 260:
            focusUnit(3,4);
            moveCamera(0,0,drawList[1],true);
            break;
            case 261:
            drawList[3].moveTo(104448,44544);
            break;
            case 280:
            focusUnit(2,5);
            moveCamera(0,0,drawList[1],true);
            break;
            case 310:
            setGameState(55);ballX=0;
            break;
        }
        // ballX advances by exactly one per call, so each case above fires once.
        ++ballX;
        // The skip keys in 0x410040 jump straight to screen 55, just like the end of the script at
        // 310.
        if((cornerCount&0x410040)!=0)
        {
            setGameState(55);ballX=0;
        }
    }


    /**
     * The batter's at-bat (column 19 of his record) is counted when he puts the ball in play:
     * startFieldPlay calls this as state 2 starts the field play. registerFoul takes it back,
     * once, when the ball goes foul; strikeouts count theirs in advanceRound(true).
     */
    private static void countAtBat()
    {
        textOffsets[leadObject.playerId][19]++;
    }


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
			// Players are stored in blocks of 20 per team, and teamStats holds indexes within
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
		sendSelectedRunners();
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
		String teamLine = ">" + playerNames[homeScore];
		String hintLine = ">" + getString(15204404);
		int width = Math.max(textWidth(teamLine), textWidth(hintLine)) + 12;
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
		// Sprite2.target is the focused unit; updateAfterPitch clears it after the pitch.
		Sprite2.target = drawList[unit];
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
			exitFinishedMatch();
		}
		showRadar = false;
		musicEnabled = false;
		loadUnit(236);
		finishLoad();
		saveTitle = getString(15204406);
		setGameState(58);
		ballX = 0;
		if (dialogX == 5) {
			exitFinishedMatch();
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
					drawLineScore(30, 78);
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
		// The page is drawn only when it has just changed. musicEnabled stays set while the page is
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
					// exitFinishedMatch records no result from here (only from state 41): updateScoreScreen
					// recorded it before state 57.
					exitFinishedMatch();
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
		setRunnersEnabled(true);
		setRunnersVisible(true);
		// The fielders are hidden in the pitching view (fullReset); the scene shows them at their
		// places.
		resetFielderPositions(true);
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
		Sprite2 runner;
		if ((runner = findRunnerAt(unitToHide, null)) != null) {
			runner.enabled = false;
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
		// Text spacing for drawTextBlock, as renderFrame sets it for its panel of the same layout.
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
		setRunnersVisible(false);
		setRunnersEnabled(false);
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
		// With the counter starting at 1, the third update switches state. A cleared musicEnabled
		// switches at once. The black screen and banner are drawn only at that switch.
		if (ballX++ >= 3 || !musicEnabled) {
			ballX = 0;
			setGameState(63);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 220);
			refereeAnim.drawFrame(screenGraphics, 0, 88, 72, 0, 0, 0);
		}
	}


    private static void drawWipeIn() {
        showNames = false;
        // phase advances once per call. Phase 1 does one-time setup, every call draws a wipe step,
        // and phase 3 finishes, so the wipe takes three ticks.
        ballX++;
        if(ballX == 1) {
            musicEnabled = false;
            resetHistory();
            setVisibility(true);
            drawSkyLayer(true);
            pushGraphics(5);
            screenGraphics.setClip(0, 0, 176, 220);
            setAnimFrame(secondObject.anim, 1, 0, 0, false);
            setAnimFrame(leadObject.anim, 1, 0, 0, false);
            drawPitchViewRunners(0);
            secondObject.draw(screenGraphics);
            leadObject.draw(screenGraphics);
            drawSprites(screenGraphics);
            popGraphics();
            secondObject.enabled = false;
            leadObject.enabled = false;
            drawList[1].enabled = true;
            drawList[2].enabled = true;
            musicEnabled = true;
        }
        drawWipe();
        if(ballX >= 3) {
            // heldObject is the active panel only for these two calls; then both are cleared.
            if(heldObject != null) {
                eventObject = heldObject;
                resetFlyerEnabled(false);
                restoreBestSlots();
                eventObject = null;
                heldObject = null;
            }
            // Only slots above 0 are removed; -1 marks nothing to remove.
            if(heldSlot > 0) {
                drawList[heldSlot] = null;
                heldSlot = -1;
            }
            // Runners put out or home in the play leave the field before the next batter: the
            // runner tables (the pinch runner's list, a home run's runs and poses) hold only
            // runners in play.
            dropOutRunners();
            // phase is reset before the state change so the next screen starts from 0.
            ballX = 0;
            int next;
            if(dialogX == 5) {
                if(dialogX != 5) {
                    return;
                }
                if(weather >= pitchType) {
                    leadObject.reset();
                    next = 46;
                } else {
                    startDerbyTurn(-1);
                    next = 61;
                }
            } else {
                next = soundEnabled ? 5 : 0;
            }
            setGameState(next);
        }
    }


    private static void drawWipe() {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0);
        if(pendingState == 0) {
            drawImageAt(screenGraphics, 0, 0, 176, 220, 0, 0);
            // Each step moves 59 px, so phase 3 reaches 177, past the 176 px width. The black
            // corners shrink away; at phase 1 the top-left one spans 117 by 161.
            screenGraphics.fillTriangle(0, 0, 176 - ballX * 59, 0, 0, 220 - ballX * 59);
            screenGraphics.fillTriangle(176, 220, ballX * 59, 220, 176, ballX * 59);
        } else if(pendingState == 1) {
            // Type 1 reveals one 59 px column of the image per phase and redraws the background
            // layer to its right.
            drawImageAt(screenGraphics, (ballX - 1) * 59, 0, 59, 220, 0, 0);
            screenGraphics.setClip(ballX * 59, 0, 176, 220);
            refereeAnim.drawFrame(screenGraphics, 0, 88, 72, 0, 0, 0);
        }
    }


    private static void drawWipeOut() {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0);
        if(pendingState == 0) {
            // Here the triangles grow by 59 px across and 74 px down per phase, so phase 3 covers
            // 177 by 222, past the 176 by 220 screen.
            screenGraphics.fillTriangle(176, 0, 176 - ballX * 59, 0, 176, ballX * 74);
            screenGraphics.fillTriangle(0, 220, 0, 220 - ballX * 74, ballX * 59, 220);
        } else if(pendingState == 1) {
            // Type 1 is offset by 3, so at phase 3 the fill starts at x 0 and covers the screen.
            screenGraphics.fillRect((ballX - 3) * 59, 0, 176, 220);
            screenGraphics.setClip((ballX - 3) * 59, 0, 176, 220);
            refereeAnim.drawFrame(screenGraphics, 0, 88, 72, 0, 0, 0);
        }
        musicEnabled = true;
    }


    private static void startReplay() {
        showNames = false;
        loadUnit(236);
        loadUnit(49);
        fadeAnim = loadLayer(49, 0, false);
        fadeAnim.prepareModules(0, 0, -1, -1);
        loadHint(49);
        int next;
        // From effectX 2 on, the replay plays itself with the header slid away to -21 and
        // leaves to state 52. Below that, it is browsed by hand with the header shown and leaves
        // to state 25. The slide values are single bits, ORed together for showHeader.
        if(effectX >= 2) {
            particlesActive = true;
            fadeTarget = 33554432;
            fadeSpeed = 67108864;
            transitionStep = -21;
            next = 52;
        } else {
            fadeTarget = 16777216;
            fadeSpeed = 134217728;
            transitionStep = 0;
            next = 25;
        }
        effectY = next;
        flashTime = -1;
        // Before the ring wraps, shakeX is 0 and only slots below shakeY hold frames;
        // after it wraps, all 200 do. Browsing starts one past shakeX: start 0 with end 50
        // gives 1, and start 37 gives 38. With start 0, at least one frame must be recorded, or
        // the modulo divides by zero.
        shakeTime = (shakeX + 1) % (shakeX == 0 ? shakeY : 200);
        showRadar = false;
        transitionIn = false;
        transitionOut = false;
        setGameState(50);
    }


    private static void updateReplay() {
        showNames = false;
        if(hidden) {
            flashTime = -1;
        }
        if(shakeTime != flashTime || fading) {
            showRadar = false;
            screenGraphics.setClip(0, 0, 176, 220);
            setCameraPosition(particleY[shakeTime], particleLife[shakeTime]);
            drawTerrainView(screenGraphics, 176, 220);
            if(particleX[shakeTime << 1] != -1) {
                screenGraphics.setColor(0);
                screenGraphics.fillArc(particleX[shakeTime << 1], particleX[(shakeTime << 1) + 1], 4, 4, 0, 360);
            }
            // Replay the sprite draws recorded for this history frame
            byte count = particleFlags[10][shakeTime];
            // Each frame owns 10 entries of 3 shorts (x, y, packed flags), so frame n starts at n
            // * 30. Ids are in particleFlags rows 0 to 9.
            int index = shakeTime * 10 * 3;
            for(int i = 0; i < count; i++) {
                byte id = particleFlags[i][shakeTime];
                short x = particleData[index];
                short y = particleData[index + 1];
                // A high byte of 255 means a plain draw with one flag; any other value uses the
                // two-flag draw.
                int flagA = particleData[index + 2] >> 8 & 0xFF;
                int flagB = particleData[index + 2] & 0xFF;
                if(flagA == 255) {
                    animations[id].drawFrame(screenGraphics, flagB, x, y, 0, 0, 0);
                } else {
                    animations[id].drawAnimFrame(screenGraphics, flagA, flagB, x, y, 0, 0, 0);
                }
                index += 3;
            }
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 30);
            screenGraphics.fillRect(0, 190, 176, 30);
            showHeader(fadeTarget | fadeSpeed, false);
        }
        // The header is drawn while sliding or fully shown; once it has slid away to -21 it is
        // left off.
        if(fading || transitionStep == 0) {
            screenGraphics.setClip(0, 0, 176, 21);
            fadeAnim.drawModule(screenGraphics, 0, 0, transitionStep, 0);
            // The bar shows the distance from shakeX around the ring, scaled to 128 px from
            // x 38. With start 0, end 100 and focus 50, the width is 50 * 128 / 100 + 2 = 66 px.
            // After wrapping, start 120 and focus 20 give 100 * 128 / 200 + 2 = 66 px.
            int span = shakeX < shakeTime ? shakeTime - shakeX : 200 - shakeX + shakeTime;
            screenGraphics.setClip(38, 0, span * 128 / (shakeX == 0 ? shakeY - shakeX : 200) + 2, 21);
            fadeAnim.drawModule(screenGraphics, 1, 38, transitionStep + 17, 0);
            if(particlesActive) {
                screenGraphics.setClip(0, 0, 176, 21);
                fadeAnim.drawModule(screenGraphics, 2, 100, transitionStep + 11, 0);
            }
        }
        handleReplayInput();
        advanceReplay();
        screenGraphics.setClip(0, 0, 176, 220);
        // The ^ prefix shows for the first 500 ms of each second.
        drawTextLine(System.currentTimeMillis() % 1000L < 500L ? ("^" + getString(15204403)) : getString(15204403), 2, 11,
                     2, 0, screenGraphics);
    }


    private static void handleReplayInput() {
        // This is recorded before input, so changes made this tick are drawn on the next one.
        flashTime = shakeTime;
        // Only one of these key groups is handled per tick, checked in this order.
        if((cornerCount & 0x400040) != 0) {
            particlesActive = !particlesActive;
        } else if((cornerCount & 0x80020) != 0) {
            transitionOut = true;
        } else if((cornerCount & 0x100080) != 0) {
            transitionIn = true;
        } else {
            int next;
            if((cornerCount & 4) != 0) {
                particlesActive = false;
                next = shakeX + 1;
                shakeTime = next;
            } else if((cornerCount & 0x10) != 0) {
                particlesActive = false;
                next = shakeY - 1;
                shakeTime = next;
            }
        }
        // Held scrolling steps one frame per tick and stops at shakeY - 1 going down and at
        // shakeX + 1 going up. Going up from slot 0 wraps to the last slot in use.
        if(transitionIn && shakeTime != shakeY - 1) {
            particlesActive = false;
            shakeTime = ++shakeTime % (shakeX == 0 ? shakeY : 200);
        }
        if(transitionOut && shakeTime != shakeX + 1) {
            particlesActive = false;
            shakeTime = shakeTime == 0 ? (shakeX == 0 ? shakeY : 200) - 1 : --shakeTime;
        }
        if((wallLeft & 0x80020) != 0) {
            transitionOut = false;
        } else if((wallLeft & 0x100080) != 0) {
            transitionIn = false;
        }
        if((cornerCount & 0x8000) != 0) {
            fading = true;
            fadeTarget = fadeTarget == 33554432 ? 16777216 : 33554432;
        }
        // This leaves on key 0x10000, or automatically when autoplay reaches the last frame in
        // replay mode.
        if((cornerCount & 0x10000) != 0 || effectX >= 2 && particlesActive && shakeTime == shakeY - 1) {
            ballY = ballX;
            setGameState(51);
        }
    }


    private static void advanceReplay() {
        if(particlesActive && shakeTime != shakeY - 1) {
            shakeTime = ++shakeTime % (shakeX == 0 ? shakeY : 200);
        }
        if(fading) {
            int target;
            if(fadeTarget == 33554432) {
                // The header moves 3 px per tick between 0 and -21, taking seven ticks each way,
                // and snaps to the exact end once it passes.
                transitionStep -= 3;
                if(transitionStep >= -21) {
                    return;
                }
                fading = false;
                target = -21;
            } else {
                transitionStep += 3;
                if(transitionStep <= 0) {
                    return;
                }
                fading = false;
                target = 0;
            }
            transitionStep = target;
        }
    }


    private static void exitReplay() {
        showNames = false;
        loadHint(236);
        finishLoad();
        shakeTime = 0;
        effectX = 0;
        particlesActive = false;
        fading = false;
        showRadar = false;
        fadeAnim.rebuildPalette(0, 0, -1, false);
        fadeAnim = null;
        // setState records 51 as ballSpeedY, and returning to the menu replaces that with
        // effectType. Any other next state also starts the battle.
        setGameState(effectY);
        setCameraPosition(0, 0);
        if(effectY == 25) {
            ballSpeedY = effectType;
            return;
        }
        resetPlayState();
    }


    private static void resetHistory() {
        shakeX = 0;
        shakeY = 0;
        shakeTime = 0;
        fadeLevel = 0;
    }


    private static void clearPendingSlot() {
        // This is the same gate as recordDraw and advanceHistory: only state 3 while not locked
        // touches the history.
        if(ballSpeedX == 3 && !cameraLocked) {
            particleFlags[10][shakeY] = 0;
            particleX[shakeY << 1] = -1;
            particleX[(shakeY << 1) + 1] = -1;
        }
    }


    private static void recordActorDraw(int index) {
        // A board's draw is recorded only once its animation has finished.
        if(drawList[index].isFinished()) {
            recordAnimDraw(drawList[index].anim);
        }
    }


    private static void recordAnimDraw(int[] entry) {
        recordDraw(entry[1], entry[2], entry[3], entry[5], entry[7]);
    }


    /**
     * Records one sprite draw in the current history frame; each frame holds at most ten.
     */
    private static void recordDraw(int layer, int x, int y, int anim, int frame) {
        // The cap is checked before the state gate, so an eleventh draw in one frame is silently
        // dropped.
        if(particleFlags[10][shakeY] >= 10) {
            return;
        }
        if(ballSpeedX == 3 && !cameraLocked) {
            byte count = particleFlags[10][shakeY];
            int offset = (shakeY * 10 + count) * 3;
            particleFlags[count][shakeY] = (byte) layer;
            particleData[offset] = (short) x;
            particleData[offset + 1] = (short) y;
            // anim and frame must each fit in 0 to 255 to read back as separate bytes. An anim of 255 selects
            // the plain draw on replay.
            particleData[offset + 2] = (short) (anim << 8 | frame);
            particleFlags[10][shakeY]++;
        }
    }


    // Moves to the next slot of the 200-frame history ring, dropping the oldest when full
    private static void advanceHistory() {
        if(ballSpeedX == 3 && !cameraLocked) {
            shakeY = ++shakeY % 200;
            if(shakeX == shakeY) {
                shakeX = ++shakeX % 200;
            }
            fadeLevel++;
        }
    }


    public static void setGameState(int newState) {
        // Only one step of history is kept, so two calls in one tick lose the earlier
        // ballSpeedY.
        ballSpeedY = ballSpeedX;
        ballSpeedX = newState;
    }


    private void tick() {
        Graphics savedGraphics = null;
        // lastScreen counts down once per tick. At 2 this frame is drawn into screenImage,
        // then inverted and shown. At 1 and 0 that inverted image is drawn over the screen again.
        // At 3 nothing is captured, so setting 3 gives one normal frame first. Screens 25 to 31
        // are never redirected or overlaid, but they still use up the count.
        if(lastScreen >= 0 && lastScreen == 2 && (ballSpeedX < 25 || ballSpeedX > 31)) {
            savedGraphics = screenGraphics;
            screenGraphics = screenImage.getGraphics();
        }
        System.gc();
        // In demo mode, key 0x2000 jumps straight to state 10, except from states 8 and 15, and
        // nothing is drawn this tick.
        if(saveDirty && (cornerCount & 0x2000) != 0 && ballSpeedX != 8 && ballSpeedX != 15) {
            setGameState(10);
            return;
        }
        screenGraphics.setClip(0, 0, 176, 220);
        // Handlers clear these to opt out. showRadar false skips the render and history steps
        // below. showNames false hides the bottom bar and its 0x10000 shortcut to state 25.
        showRadar = true;
        showNames = true;
        // Several cases have no break and run the next case's handler in the same tick: 2 into 3,
        // 10 into 8, 36 into 11, 39 into 12, 37/38 into 13/14, 23 into 24, 25 into 26, 30 into 31,
        // 32/40 into 33/41, 46 into 42 into 43, and 59 into 60. Adding a break changes what those
        // states do.
        switch(ballSpeedX) {
            case 0:
                startAtBat();
                break;

            case 1:
                updatePlayerPitch();
                break;

            case 2:
                startFieldPlay();

            case 3:
                updateFieldPlay();
                break;

            case 5:
                startAtBat();
                break;

            case 6:
                updateRunnerMenu();
                break;

            case 7:
                waitForPitch();
                break;

            case 10:
                changeSides();

            case 8:
                updateSideChangeScreen();
                break;

            case 9:
                updateHitTransition();
                break;

            case 36:
                awardWalk();

            case 11:
                waitForWalk();
                break;

            case 39:
                openTip();

            case 12:
                updateTip();
                break;

            case 37:
            case 38:
                startGameEndScene();

            case 13:
            case 14:
                updateGameEndScene();
                break;

            case 15:
                loadNextRound();
                break;

            case 16:
                updatePitcherIntro();
                break;

            case 17:
                updateBatterIntro();
                break;

            case 18:
                updatePitchTypeSelect();
                break;

            case 19:
                flashChosenPitch();
                break;

            case 21:
                updatePitchAim();
                break;

            case 22:
                updateAfterPitch();
                break;

            case 23:
                startHomeRunTrot();

            case 24:
                updateHomeRunTrot();
                break;

            case 25:
                buildMenu();

            case 26:
                updateGameMenu();
                break;

            case 27:
                updatePinchHitterScreen();
                break;

            case 28:
                updatePitcherChangeScreen();
                break;

            case 29:
                updatePinchRunnerScreen();
                break;

            case 30:
                openOptions();

            case 31:
                updateOptionsScreen();
                break;

            case 32:
            case 40:
                prepareCelebration();

            case 33:
            case 41:
                drawCelebration();
                break;

            case 34:
                updatePlay();
                break;

            case 35:
                startPlay(particleCount);
                break;

            case 46:
                startNextStage();

            case 42:
                finishStage();

            case 43:
                showStageIntro();
                break;

            case 44:
                endScreen();
                break;

            case 45:
                waitFrame();
                break;

            case 48:
                redrawMeterArea();
                break;

            case 50:
                updateReplay();
                // Returning here skips everything after the switch for the replay screen: no actor
                // update, history recording, overlay, pending action, graphics restore or
                // lastScreen countdown.
                return;

            case 51:
                exitReplay();
                break;

            case 52:
                clearFlags();
                break;

            case 53:
                startFieldIntro();
                break;

            case 54:
                runScript();
                break;

            case 55:
                updateLineupScreen();
                break;

            case 56:
                resetPlayState();
                break;

            case 57:
                enterEndState();
                break;

            case 58:
                updateGameSummary();
                break;

            case 59:
                openCheatMenu();

            case 60:
                updateCheatScreen();
                break;

            case 61:
                updateTimer();
                break;

            default:
                break;
        }
        if(showRadar) {
            showRadar = false;
            updateActors();
            // History slots are reused every 200 frames, so the slot at shakeY is emptied
            // before this frame's draws are recorded into it. advanceHistory at the end then moves
            // on to the next slot.
            clearPendingSlot();
            renderFrame();
            if(selectedPlayer != -1) {
                screenGraphics.setColor(selectedPlayer);
                screenGraphics.setClip(0, 0, 176, 220);
                // Beam coordinates carry 7 fraction bits, and subtracting 512 (4 px) centres the
                // 8x8 dot. For example, powerTarget 11264 gives x 84, so the dot spans 84 to 92.
                screenGraphics.fillArc(powerTarget - 512 >> 7, powerTimer - 512 >> 7, 8, 8, 0, 360);
            }
            updateScreen();
            updateMessage();
            // A queued state takes effect only once messageX is zero.
            if(eventIndex > 0 && messageX == 0) {
                setGameState(eventIndex);
            }
            if(statsReady) {
                // A track starts only when cameraXPath[7] is 2 and cameraXPath[4] is 0. cameraXPath[5] values
                // 2 and 1 play tracks 0 and 1, and 0 plays track 3 when scrollX is 5, else track
                // 2.
                if(cameraXPath[7] == 2 && cameraXPath[4] == 0) {
                    int side;
                    if(cameraXPath[5] == 2) {
                        side = 0;
                        playTrack(side, true);
                    } else if(cameraXPath[5] == 1) {
                        side = 1;
                        playTrack(side, true);
                    } else if(cameraXPath[5] == 0) {
                        side = dialogX == 5 ? 3 : 2;
                        playTrack(side, true);
                    }
                }
                updateAndDrawSprite(cameraXPath, screenGraphics);
                if(isAnimFinished(cameraXPath)) {
                    statsReady = false;
                }
            }
            if(ballSpeedX == 3 && !soundEnabled && !cameraLocked) {
                drawFooter(false);
            }
            // Where two offerTip calls are chained, the second runs only when the first
            // returns false.
            switch(ballSpeedX) {
                case 3:
                    if(soundEnabled) {
                        if(eventObject != null && eventObject.base == 1 && !cameraLocked) {
                            offerTip(244, 128, 15990784, 15990794);
                        }
                    } else if(findChasingFielder() > 0) {
                        if(findFielderWithBall() != null) {
                            if(!offerTip(249, 2048, 16318464, 16318475)) {
                                offerTip(247, 16, 16187392, 16187405);
                            }
                        } else {
                            offerTip(248, 4, 16252928, 16252936);
                        }
                    } else if(replayEnabled) {
                        offerTip(246, 8, 16121856, 16121863);
                    }
                    break;

                case 6:
                    if(Sprite2.runnerCount > 0) {
                        offerTip(245, 64, 16056320, 16056327);
                    }
                    break;

                case 7:
                    if(dialogX != 5) {
                        if(ballX == 1) {
                            offerTip(242, 32, 15859712, 15859723);
                        } else if(ballX == 2) {
                            offerTip(243, 1024, 15925248, 15925259);
                        }
                    }
                    break;

                case 18:
                    {
                        if(Sprite2.runnerCount > 0) {
                            offerTip(254, 2, 16646144, 16646151);
                        } else {
                            offerTip(250, 1, 16384000, 16384003);
                        }
                        break;
                    }
                case 21:
                    if(ballX > 1) {
                        drawBallShadow();
                    }
                    if(!offerTip(251, 256, 16449536, 16449539)) {
                        offerTip(252, 8192, 16515072, 16515082);
                    }
                    break;

                case 48:
                    {
                        offerTip(253, 512, 16580608, 16580618);
                        break;
                    }
                default:
                    break;
            }
            if(dialogX == 5 && ballSpeedX == 3) {
                // randomSeed is recomputed only on ticks where bit 0 of thirdObject.flags is
                // set; other ticks show the last value. The result is scaleValue * 128 / 443, so
                // 443 gives 128.
                if((thirdObject.flags & 1) != 0) {
                    randomSeed = (short) ((thirdObject.distanceTo(80640, 57600) << 7) / 443);
                }
                drawTooltip(randomSeed + getString(14942231), 88, 190, 2);
            }
            advanceHistory();
        }
        if(ballSpeedX == 13 || ballSpeedX == 14) {
            updateScoreScreen();
        }
        if(leadObject == null) {
            objectsReady = false;
        }
        // The inset is a 40x40 image built every tick from the backdrop region starting at (130,
        // 95), with objectOrder drawn inside a 2 px border. It is drawn at x 133 when leadObject.facing
        // is 0 and at x 3 otherwise, at y 144. The mask is created once and reused.
        if(objectsReady && (ballSpeedX < 25 || ballSpeedX > 31)) {
            Image maskImage;
            Graphics maskGraphics = (maskImage = Image.createImage(40, 40)).getGraphics();
            if(cornerIndices == null) {
                cornerIndices = createMask(40, 40);
            }
            maskGraphics.setClip(2, 2, 36, 36);
            maskGraphics.drawImage(backgroundImage, -130, -95, 0);
            int[] hud;
            int hudIndex;
            int hudValue;
            // Bit 0 of objectOrder[8] follows leadObject.facing: it is cleared for frame 0 and set
            // otherwise.
            if(leadObject.facing == 0) {
                hud = objectOrder;
                hudIndex = 8;
                hudValue = hud[hudIndex] & ~1;
            } else {
                hud = objectOrder;
                hudIndex = 8;
                hudValue = hud[hudIndex] | 1;
            }
            hud[hudIndex] = hudValue;
            setAnimPosition(objectOrder, 20, 16);
            updateAndDrawSprite(objectOrder, maskGraphics);
            maskGraphics.setClip(0, 0, 176, 220);
            drawOutline(maskGraphics, 2, 2, 36, 36);
            drawFrame(maskGraphics, 0, 0, 40, 40);
            Graphics target = screenGraphics;
            int targetX = 5;
            if(leadObject.facing == 0) {
                targetX = 135;
            }
            drawMaskedImage(target, maskImage, cornerIndices, targetX - 2, 144, 40, 40);
        }
        // With no redraw pending and scrollY set, the overlay is suppressed for this tick.
        if(!scrolling && scrollY != 0) {
            spawning = false;
        }
        // Scanning from slot 3 down, at most two panels are shown. One with actionCount over 256
        // goes at x 16, but only if it is the first non-null slot found. Then one with 256 or less
        // goes at x 128, and every later slot is skipped. A panel whose flags is 8192 is dropped
        // from the array instead of drawn, but it still counts as placed.
        if(spawning) {
            int last = 1;
            for(int i = 3; i >= 0; i--) {
                Sprite2 panel;
                if((panel = cornerObjects[i]) != null) {
                    int x;
                    int mode;
                    if(panel.progress > 256 && last == 1) {
                        x = 16;
                        mode = 0;
                    } else {
                        if(panel.progress > 256 || last < 0) {
                            continue;
                        }
                        x = 128;
                        mode = -1;
                    }
                    last = mode;
                    if(panel.flags != 8192) {
                        drawUnitSprite(screenGraphics, x, 19, panel.progress >> 7, panel);
                    } else {
                        cornerObjects[i] = null;
                    }
                }
            }
            // The overlay is one-shot and must be set again for each tick it should show.
            spawning = false;
        }
        // A pending action overrides any state the handlers set this tick, and it is consumed
        // once.
        if(dialogId != -1) {
            setGameState(dialogId);
            dialogId = -1;
        }
        if(showNames) {
            drawBottomBar();
            if((cornerCount & 0x10000) != 0) {
                ballY = ballX;
                setGameState(25);
            }
        }
        // While demo mode is dismissed, pageIndex and rounds are held at zero every tick.
        if(saveDirty && loaded) {
            pageIndex = 0;
            weather = 0;
        }
        if(ballSpeedX < 25 || ballSpeedX > 31) {
            // The real graphics is restored before inverting, so the inverted buffer lands on the
            // screen.
            if(lastScreen == 2) {
                screenGraphics = savedGraphics;
                invertBuffer();
            }
            if(lastScreen >= 0 && lastScreen != 3) {
                screenGraphics.drawImage(screenImage, 0, 0, 0);
            }
        }
        if(lastScreen >= 0) {
            lastScreen--;
        }
    }


    public static void updateHudData() {
        initAnimState(objectOrder);
        objectOrder[6] = -1;
        int[] hud;
        int index;
        // Below 15872 frame 1 is used, above 22528 frame 2, and in between frame 0.
        if(Sprite2.targetY < 15872) {
            hud = objectOrder;
            index = 1;
        } else if(Sprite2.targetY > 22528) {
            hud = objectOrder;
            index = 2;
        } else {
            hud = objectOrder;
            index = 0;
        }
        setAnimFrame(hud, index, 0, 0, false);
    }


    // Inverts the colours of the offscreen buffer in place
    private static void invertBuffer() {
        Graphics graphics = screenImage.getGraphics();
        // The array holds 176 * 220 = 38720 ints, one per screen pixel, and is allocated on each
        // call.
        int[] pixels = new int[38720];
        screenImage.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        for(int i = pixels.length - 1; i >= 0; i--) {
            // -1 - p equals ~p, which flips every bit. The flipped alpha is ignored because
            // drawRGB runs without alpha processing.
            pixels[i] = -1 - pixels[i];
        }
        graphics.drawRGB(pixels, 0, 176, 0, 0, 176, 220, false);
    }


	private void updateScreen()
	{
		switch (ballSpeedX)
		{
			case 7:
				if (viewScroll == 2)
				{
					if (dialogX == 5)
					{
						drawDerbyLeaders(3, 20, 75, false);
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
						// menuTop.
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
					s1 = getString(14942228) + " " + difficulty;
					s3 = getString(14942233) + (difficulty == 1 ? 4 : 2);
					s3 = s3 + getString(14942234);
				} else {
					s1 = getString(14942227);
					s3 = getString(14942235);
				}
				s3 = s3 + "||" + getString(15204402);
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
					drawPitchMenu(leadObject.facing == 0 ? 121 : 10, 124, false);
					dialogOpen = true;
				}
				else
				{
					drawPitchMenu(leadObject.facing == 0 ? 121 : 10, 124, true);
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
					drawStaminaBar();

					drawPitchMenu(leadObject.facing == 0 ? 121 : 10, 124, false);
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
				// Meters and HUD are drawn only for the first 14 steps of ballX.
				if ((ballX < 14) && secondObject.controlled)
				{
					drawMeters();
					drawHud();
				}

				break;
			case 24:
				if ((eventObject != null) && ((eventObject.targetBase == 4) && (eventObject.x > 80640)))
				{
					drawTooltip(teamNames[awayFouls] + "  ^" + eventTimes[awayFouls] + " ~- " + teamNames[homeFouls] + "  ^" + eventTimes[homeFouls], 88, 146, 1);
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
					drawTooltip("^" + "^" + (keeperDived ? getString(15204357) : getString(15204356)), 88, 110, 1);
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
					drawTooltip("^" + getString(15204354), 88, 189, 1);
				}
				else if (scrollX == 2)
				{
					drawTooltip("^" + getString(15204355), 88, 189, 1);
				}

				break;
			case 62:
				updateResult();

				break;
			case 61:
				if (dialogX == 5)
				{
					drawDerbyLeaders(3, 20, 75, false);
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
	 * Drops the menu data and returns to the saved screen; ballX is restored from ballY.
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
		// The choice and target pairs start at -1 rather than 0; soundEnabled is true only when
		// awayFouls is 0.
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
		releaseCameraAnchors();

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

		removeSprite(hudValues);
		removeSprite(hudPrevious);
		removeSprite(hudColors);
		hudValues = null;
		hudPrevious = null;
		hudColors = null;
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
			// final offsets are kept in targetX/Y instead of being applied now.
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


	private static void initCameraAnchors(int count, int x, int y)
	{
		objects = new Sprite2[count];

		for (int i = 0; i < count; i++)
		{
			objects[i] = new Sprite2(17, x, y, 0, 0, false, false);
		}

		// Slot 0 becomes the first camera target and the next moveCameraAnchor fills slot 1; with only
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
	private static void moveCameraAnchor(int x, int y)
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


	private static void releaseCameraAnchors()
	{
		// initCameraAnchors fills every slot, so any array it built can be released element by element.
		if (objects == null) {
			return;
		}

		for (int i = 0; i < objects.length; i++)
		{
			objects[i].remove();
		}

		objects = null;
	}


	private static boolean tryCpuSubstitution()
	{
		boolean moved = false;

		if (soundEnabled)
		{
			int k = 9 + lineupOrder[1];

			// The -1 test comes first so that textLengths[8] is never read for an empty card. The
			// ratio is value 25 over five times value 6, scaled by 128; with value 6 at 20, value
			// 25 must be 29 or less to pass.
			if ((lineupOrder[1] == -1 || textLengths[k][21] > 5 || (textLengths[k][25] << 7) / (textLengths[k][6] * 5) < 38) && teamLineups != null && teamLineups[1] != null)
			{
				byte bestEntry = -1;
				byte bestPlayer = -1;

				for (int m = 0; m < teamLineups[1].length; m++)
				{
					if (teamLineups[homeScore][m] > bestPlayer)
					{
						bestEntry = (byte)m;
						bestPlayer = teamLineups[homeScore][m];
					}

				}

				if (lineupOrder[1] != -1)
				{
					updatePitchersOfRecord(homeScore, awayScore);
				}

				teamStats[1][findPositionSlot(1)] = bestPlayer;

				byte newPitcher = (byte)(bestPlayer - 11);
				// The old card is read before lineupOrder[1] is overwritten, because its value 26
				// seeds the new card's.
				byte oldPitcher = lineupOrder[1];

				lineupOrder[1] = newPitcher;

				textLengths[9 + newPitcher][26] = (short)(textLengths[9 + oldPitcher][26] + 1);

				textOffsets[20 + bestPlayer][18]++;

				trainingOrder[1] = 0;

				refreshPitcher();

				reloadSprite(homeScore, textLengths[trainingIndex][16], 0, 46);

				teamLineups[1] = removeEntry(teamLineups, 1, bestEntry);

				drawList[1].assignSlot(1);

				startPlay(5);

				moved = true;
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

				refreshBatter();

				teamSkills[1] = removeEntry(teamSkills, 1, n);

				updatePitchersOfRecord(homeScore, awayScore);

				lineupOrder[1] = -1;

				startPlay(4);

				moved = true;
			}
		}

		// A successful auto move restarts the phase and gives a full 3000 turn timer.
		if (moved)
		{
			ballX = 0;
			kickSpeed = 3000;
		}

		return moved;
	}


	private static Sprite loadLayer(int resourceId, int palette, boolean cacheImages)
	{
		Sprite sprite = new Sprite();

		loadUnit(resourceId);
		finishLoad();

		sprite.load((byte[])resources[resourceId], 0);
		sprite.cacheImages = cacheImages;

		loadHint(resourceId);

		// These resources share stateBuffer itself, not a copy, so a change to the palette
		// reaches every one of them.
		if ((resourceId == 7) || (resourceId == 11) || (resourceId == 99) || (resourceId == 36) || (resourceId == 34) || (resourceId == 100) || (resourceId == 29) || (resourceId == 46) || (resourceId == 22) || (resourceId == 16))
		{
			sprite.paletteCount = 2;

			sprite.colorCount = 66;
			sprite.palettes = stateBuffer;
		}

		sprite.paletteIndex = palette;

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


	private static void scoreHomeRun()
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

			scoreRun(drawList[i], true);
		}
	}


	private static void loadLevelData()
	{
		// Mode 4 reads record 12; every other mode reads record 7. The old tiles are cleared
		// before the new ones are transferred.
		byte[] data = readRecord(dialogX == 4 ? 12 : 7);

		allocatePlayoffBracket();

		transferBracket(data, false);

		data = null;

		System.gc();
	}


	private static void loadFrameTable() {
		if (hasRecord(4))
		{
			int pos = 0;
			byte[] data = readRecord(4);

			// Record 4 holds squadSize × 15 entries of 5 bytes, stored in order, so 2 bitmaps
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


    private static void computeStandings() {

        // Nothing is done unless record 5 is present.
        if (!hasRecord(5)) {
            return;
        }

        // Two bytes per pair are read: columns 0 and 1.
        byte[] saveData = readRecord(5);
        glyphHeights = new short[30][4];
        int readPos = 0;

        // Column 2 holds column 0's share of columns 0 + 1, scaled by 1000.
        // Pairs whose two counts are both zero get 0.
        for (int pair = 0; pair < 30; pair++) {

            for (int stat = 0; stat < 2; stat++) {
                // Columns 0 and 1 keep the signed byte, so a stored 0xC8 reads as -56 here and in
                // the group comparisons. Only the column 2 calculation treats it as 200.
                glyphHeights[pair][stat] = (short) saveData[readPos++];
            }
            // The counts are masked with 0xff so they are summed as unsigned bytes.
            int toolCount = (glyphHeights[pair][0] & 0xff) + (glyphHeights[pair][1] & 0xff);
            glyphHeights[pair][2] = (toolCount == 0)
                    ? 0
                    : (short) ((glyphHeights[pair][0] & 0xff) * 1000 / toolCount);

        }

        System.gc();

        // Indices of the pairs that belong to the group being processed.
        byte[] memberBuf = new byte[6];

        // The 30 pairs are split into 6 groups by fixtureSeeds.
        for (int g = 0; g < 6; g++) {

            // Values of the group's best pair: highest column 2, ties broken by column 0.
            short winnerWinRate2 = 0;
            short bestScore2 = 0;
            short winnerLoseRate2 = 0;
            int memberCount = 0;

            int anyWinRateGreaterThanZero = 0; // 1 once a member has a positive column 0

            for (byte k = 0; k < 30; k++) {
                if (fixtureSeeds[k] == g) {
                    memberBuf[memberCount++] = k;

                    if (glyphHeights[k][0] > 0) {
                        anyWinRateGreaterThanZero = 1;
                    }

                    // The best values start at 0. A pair wins only with a positive column 2, or
                    // with column 2 of 0 and a positive column 0. If no pair does, the chosen
                    // values stay 0.
                    if (glyphHeights[k][2] > bestScore2
                            || (glyphHeights[k][2] == bestScore2 && glyphHeights[k][0] > winnerWinRate2)) {
                        winnerWinRate2 = glyphHeights[k][0];
                        winnerLoseRate2 = glyphHeights[k][1];
                        bestScore2 = glyphHeights[k][2];
                    }
                }
            }

            // No member has a positive column 0: the pair with the lowest column 1 is used instead.
            if (anyWinRateGreaterThanZero == 0) {
                // 9999 is above any byte value, so the first member always replaces it. An empty
                // group leaves the chosen values at 0.
                short minScore2 = 9999;
                for (int i2 = 0; i2 < memberCount; i2++) {
                    if (glyphHeights[memberBuf[i2]][1] < minScore2) {
                        minScore2 = glyphHeights[memberBuf[i2]][1];
                        winnerWinRate2 = glyphHeights[memberBuf[i2]][0];
                        winnerLoseRate2 = glyphHeights[memberBuf[i2]][1];
                    }
                }
            }

            // Column 3 holds each member's distance from the chosen pair, shifted left by 6:
            //   (best column 0 - own column 0) + (own column 1 - best column 1)
            for (int i3 = 0; i3 < memberCount; i3++) {
                byte idx = memberBuf[i3];
                int winDiff = winnerWinRate2 - glyphHeights[idx][0];
                int loseDiff = glyphHeights[idx][1] - winnerLoseRate2;
                // Addition binds tighter than the shift, so this is (winDiff + loseDiff) << 6. A
                // difference of 3 + 2 gives 320. Sums above 511 no longer fit a short after the
                // shift and wrap.
                glyphHeights[idx][3] = (short) (winDiff + loseDiff << 6);
            }
        }

    }


    private static void loadLeagueSeasonStats(boolean fullLoad) {

        System.gc();

        // Allocate the tables that loadSeasonStatRows fills.
        textIds      = new short[600];
        glyphOffsets      = new short[600][11];
        glyphWidths  = new short[270][10];

        if (fullLoad) {
            if (dialogX == 4) {
                loadSeasonStatRows(13, 0, 8, 0, 0, -1);
            } else {
                loadSeasonStatRows(10, 0, 8, 0, 0, -1);
            }
        } else {
            loadSeasonStatRows(9, 0, 30, 0, 0, -1);
        }
    }


    private static int loadSeasonStatRows(int slot, int startSheet, int endSheet, int initialOffset, int recordId, int ownershipFlag) {

        byte[] saveData;

        // Without the record nothing is read and the start row is returned unchanged.
        if (!hasRecord(slot)) {
            // This differs from the -1 returned when the record exists but reads as null.
            return initialOffset;
        }

        if ((saveData = readRecord(slot)) == null) {
            return -1;
        }

        int byteOffset;

        // Each block is 620 bytes and fills 20 rows.
        for (int sheet = startSheet; sheet < endSheet; sheet++) {

            // 620 bytes are 20 rows of 11 two-byte values (440) plus 9 rows of 10 two-byte values
            // (180). recordId moves on by one block per sheet, so the record must hold (recordId +
            // endSheet - startSheet) * 620 bytes.
            byteOffset = recordId * 620;

            for (int row = 0; row < 20; row++) {
                int rowIndex = initialOffset + row;

                // 11 little-endian 16-bit values per row.
                for (int col = 0; col < 11; col++) {
                    glyphOffsets[rowIndex][col] =
                            (short) ((saveData[byteOffset] & 0xff) + ((saveData[byteOffset + 1] & 0xff) << 8));
                    byteOffset += 2;
                }

                // Sum of columns 3 to 6 per unit of column 1, scaled by 1000 (0 when column 1 is 0).
                textIds[rowIndex] = (glyphOffsets[rowIndex][1] == 0)
                        ? 0
                        : (short) ((glyphOffsets[rowIndex][3]
                                + glyphOffsets[rowIndex][4]
                                + glyphOffsets[rowIndex][5]
                                + glyphOffsets[rowIndex][6]) * 1000 / glyphOffsets[rowIndex][1]);

                // Rows 11 to 19 of each block carry 10 more values each.
                if (row >= 11) {

                    // Nine glyphWidths rows per block of 20.
                    int spriteRow = (rowIndex / 20) * 9 + rowIndex % 20 - 11;

                    for (int col = 0; col < 10; col++) {
                        glyphWidths[spriteRow][col] =
                                (short) ((saveData[byteOffset] & 0xff) + ((saveData[byteOffset + 1] & 0xff) << 8));

                        // Column 8 is also copied into textLengths column 25 when a target block is given.
                        if (ownershipFlag >= 0 && col == 8) {
                            // Uses the same nine-row layout as spriteRow but is based on
                            // ownershipFlag. ownershipFlag 2 with row 13 gives textLengths row 20.
                            textLengths[ownershipFlag * 9 + row - 11][25] =
                                    glyphWidths[spriteRow][col];
                        }
                        byteOffset += 2;
                    }
                }
            }

            initialOffset += 20;
            recordId++;

        }

        System.gc();

        // The row after the last one filled.
        return initialOffset;
    }


    private static short[] identityShorts(int n) {
        short[] arr = new short[n];
        // The short counter limits n to 32767, or the loop never ends.
        for (short i = 0; i < n; i++) {
            arr[i] = i;
        }
        return arr;
    }


    private static void initOrder(int col) {
        computeStandings();
        fontWidths = identityShorts(30); // order[i] = i
        // This must follow identityShorts, so glyphMap[i] is glyphHeights[i][col] in pair order.
        fillRankValues(col); // glyphMap[i] = glyphHeights[order[i]][col]
        sortShorts(glyphMap);
    }


    private static void fillRankValues(int col) {
        glyphMap = new short[30];
        for (int i = 0; i < 30; i++) {
            glyphMap[i] = glyphHeights[fontWidths[i]][col];
        }
    }


    private static void fillSortKeys(int col, int count, boolean sp) {
        // Copy count values from either glyphOffsets column 0 or glyphWidths into glyphMap.
        glyphMap = new short[count];
        if (sp) {
            for (int i = 0; i < count; i++) {
                // Map a glyphWidths row back to its glyphOffsets row (rows 11 to 19 of each block of 20).
                int sprite_slot = fontWidths[i] / 9;
                int skill_val   = 11 + (fontWidths[i] % 9);
                glyphMap[i] = glyphOffsets[sprite_slot * 20 + skill_val][0];
            }
        } else {
            // col 17 reads glyphWidths column 0, and col 18 reads column 1.
            col -= 17;
            for (int i = 0; i < count; i++) {
                glyphMap[i] = glyphWidths[fontWidths[i]][col];
            }
        }
    }


    private static void fillSortValues(int col, int count, boolean level) {
        // level: textIds[order[i]]; otherwise glyphOffsets[order[i]][col - 18].
        glyphMap = new short[count];
        if (level) {
            for (int i = 0; i < count; i++) {
                glyphMap[i] = textIds[fontWidths[i]];
            }
        } else {
            // col 18 reads glyphOffsets column 0.
            col -= 18;
            for (int i = 0; i < count; i++) {
                glyphMap[i] = glyphOffsets[fontWidths[i]][col];
            }
        }
    }


    private static void countGamesPlayed() {
        for (int team = 0; team < 2; team++) {
            for (int i = 0; i < 9; i++) {
                // Rows 0 to 19 belong to team 0 and rows 20 onward to team 1. Team 1 with layout
                // value 3 counts in row 23.
                int pairIdx = team * 20 + teamStats[team][i];
                textOffsets[pairIdx][18]++;
            }
        }
    }


    private static void restorePitcherStamina() {
        for (int i = 0; i < textLengths.length; i++) {

            // The compound assignment casts back to short.
            textLengths[i][25] += 25;

            // Capped at five times column 6.
            if (textLengths[i][25] > textLengths[i][6] * 5) {
                textLengths[i][25] = (short) (textLengths[i][6] * 5);
            }
        }
    }


    private static String formatRatio(int playerId) {
        // Formats textIds[ticks] (scaled by 1000) as a fraction: 75 -> ".075", 5 -> ".005".
        String score;
        // Three-digit values keep all three digits: 750 gives ".750".
        if (textIds[playerId] == 1000) {
            return "1.00";
        }
        String s = "" + textIds[playerId];
        if (s.length() == 2) {
            score = ".0" + s;
        } else if (s.length() == 1) {
            score = ".00" + s;
        } else {
            score = "." + s;
        }

        return score;
    }


    private static String formatDecimal(int score, boolean hundredths) {
        // Format a scaled integer as a decimal string (hundredths: scaled by 100, else by 10).
        int divisor = (hundredths) ? 100 : 10;
        String intPart = score / divisor + ".";
        String s = "" + (score % divisor);
        // Always two fraction digits.
        if (divisor == 10) {
            s = s + "0"; // "5" -> "50"
        } else if (s.length() == 1) {
            s = "0" + s; // "8" -> "08"
        }

        // On screens 27 and 28 a two-digit integer part keeps only one fraction digit.
        if ((inputDelay == 27 || inputDelay == 28) && intPart.length() == 3) {
            s = s.substring(0, 1);
        }
        intPart = intPart + s;
        return intPart;
    }


    private static void showMessage(String msg, int x, int y, int duration, boolean blinking) {
        // Store the message; updateMessage() draws it and counts it down.
        messageText = msg;
        messageY = x;
        messageTimer = y;
        messageX = duration;
        messageVisible = blinking;
    }


    private static void updateMessage() {
        setSpacingDefaults();

        if (messageX != 0) {

            // A blinking message is drawn in half of every 10 ticks.
            if (!messageVisible || (messageVisible && messageX % 10 < 5)) {
                drawTooltip(messageText, messageY, messageTimer, 1);
            }
            messageX--;
        }
    }


    private static void handleBall(Sprite2 sp) {

        // Pre-increment: the first three balls show banner 2 and set statIndex to 1, 2 or 3. The
        // fourth records the stats instead.
        if (++scrollSpeed > 3) {
            textOffsets[leadObject.playerId][26]++;
            textLengths[trainingIndex][22]++;

            resetSprites();

            if (sp == null || sp.getStatus() > 0) {
                setGameState(36);
            }

        } else {
            showMessage(2);
            statIndex = scrollSpeed;
        }

        musicEnabled = false;
        ballX = 0;
    }


    private static void handleStrike() {
        ballX = 0;
        // The third strike resets strikes and balls and calls advanceRound(true). Before that,
        // statIndex becomes 4 or 5.
        if (++scrollMax > 2) {
            scrollMax = 0;
            scrollSpeed = 0;
            showMessage(0);
            musicEnabled = false;
            replayEnabled = true;
            advanceRound(true);
            // pageIndex has already been raised by advanceRound, so statIndex is set only while it stays
            // below 3.
            if (pageIndex >= 3) {
                return;
            } else {
                statIndex = 5 + pageIndex;
                return;
            }

        }
        musicEnabled = false;
        statIndex = 3 + scrollMax;
        showMessage(1);
    }


    public static void advanceRound(boolean strikeout) {
        pageIndex++;

        if (strikeout) {
            textOffsets[leadObject.playerId][19]++;
            textOffsets[leadObject.playerId][27]++;
            textLengths[trainingIndex][23]++;
        } else {
            // The pitcher tires: stamina (column 25) drops by one, or by one every second out in
            // long games.
            computeFatigue(1);
        }

        // The third one clears the slots and counters.
        if (pageIndex == 3) {
            eventPlayers[0] = 0;
            eventPlayers[1] = 0;
            eventPlayers[2] = 0;
            scrollMax = 0;
            scrollSpeed = 0;
            replayEnabled = false;
            checkGameOver(true);
        }

        ballX = 0;
    }


    public static void resetSprites() {
        // Create a new active actor and reset the state of units 10 to 13.
        eventObject = new Sprite2(10, 80640, 57600, 0, 0, true, true);
        Sprite2 u;
        for (int i = 10; i < 14; i++) {
            if ((u = drawList[i]) != null
                    && u.getStatus() > 0) {
                u.state = 1;
                u.flags = 0x1001;
            }
        }
        nextBatter();
    }


    private static void refreshPitcher() {

        // Example: homeScore 1 with lineupOrder 4 gives 13. A lineupOrder of -1 gives homeScore * 9 - 1.
        trainingIndex = homeScore * 9 + lineupOrder[homeScore];

        if (trainingOrder[homeScore] == 0 && lineupOrder[homeScore] != -1) {
            loadPitcherStats();
        }

        // Bit 0 of anim[8] mirrors the sprite; the x position depends on trainingTimer.
        if (trainingTimer == 0) {
            secondObject.anim[8] &= ~1;
            // Positions carry 7 fraction bits: 12288 is pixel 96 and 10496 is pixel 82.
            secondObject.x = 12288;
        } else {
            secondObject.anim[8] |= 1;
            secondObject.x = 10496;
        }
        // Screen position relative to the camera.
        setAnimPosition(secondObject.anim,
                (secondObject.x >> 7) - playerLane,
                (secondObject.y >> 7) - playerLap);
    }


    public static void nextBatter() {
        scrollSpeed = 0;
        scrollMax = 0;
        firstHalf = true;

        // Cycles through 0 to 8.
        if (++pathFlags[awayScore] > 8) {
            pathFlags[awayScore] = 0;
        }
        Sprite2.stepCounter = 0;
    }


    private static void refreshBatter() {

        leadObject.advance();

        // facing == 1: mirrored (anim[8] bit 0 set) at the right-hand position; otherwise left.
        if (leadObject.facing == 1) {
            leadObject.anim[8] |= 1;
            // 18176 is pixel 142, and 4480 is pixel 35.
            leadObject.x = 18176;
        } else {
            leadObject.anim[8] &= ~1;
            leadObject.x = 4480;
        }
        setAnimPosition(leadObject.anim, leadObject.x >> 7, 155);

        // hudColors follows the player's mirroring and position.
        cardCounts[8] = leadObject.anim[8];
        setAnimPosition(cardCounts, leadObject.x >> 7, 155);

        leadObject.refresh();

        reloadSprite(awayScore, leadObject.playerId, 18, 11);

        statTimer = awayScore + leadObject.order;

    }


    public static void scoreRun(Sprite2 runner, boolean forced) {

        // When forced is set or on screen 11, these checks are skipped and the hit always counts.
        if (!forced && ballSpeedX != 11) {

            if (!Sprite2.roundActive) {
                return;
            }

            // Nothing happens when this unit is already in eventPlayers.
            for (int i = 2; i >= 0; i--) {
                if (eventPlayers[i] == runner.slot) {
                    return;
                }
            }

            // Count the other visible units 10 to 13 with a non-zero status.
            int count = 0;
            for (int i = 10; i < 14; i++) {
                if (drawList[i] == null || drawList[i] == runner || (drawList[i].flags & 0x2000) != 0) {
                    continue;
                }
                if (drawList[i].getStatus() != 0) {
                    ++count;
                    continue;
                }
            }

            // Together these return whenever count + pageIndex is at least 3, for example pageIndex 1 with
            // 2 other units, and always once the third out is made. count is at most 3 because runner
            // itself is skipped.
            if (pageIndex == 3
                    || count >= 1 && pageIndex == 2
                    || count >= 2 && pageIndex == 1
                    || count == 3 && pageIndex == 0) {
                return;
            }

            textOffsets[leadObject.playerId][25]++;
        }

        if (ballSpeedX != 11) {
            effectX += 2;
        }

        textOffsets[runner.playerId][20]++;

        textLengths[trainingIndex][21]++;

        // Scores stop counting at 99.
        if (eventTimes[awayScore] < 99) {
            // This is read before the increment, so updatePitchersOfRecord runs only when awayScore was not
            // already ahead of homeScore.
            boolean wasGreater = eventTimes[awayScore] > eventTimes[homeScore];

            eventTimes[awayScore]++;

            if (!wasGreater) {
                updatePitchersOfRecord(homeScore, awayScore);
            }

            eventTypes[lineScoreSlot()]++;
        }

        if (!forced) {
            if (Sprite2.runnerCount > 0) {
                Sprite2.runnerCount--;
            }

            runner.onScored();
        }

        // Show both names with their scores.
        if (!forced) {
            // The message stays for 30 updateMessage calls without blinking.
            showMessage(teamNames[awayFouls] + "  ^" + eventTimes[awayFouls] + " ~- " + teamNames[homeFouls] + "  ^" + eventTimes[homeFouls], 88, 110, 30,
                    false);
        }

        checkGameOver(false);
    }


    public static int lineScoreSlot() {
        int i;

        // Past the end, alternate between the last two slots.
        if (pageCount <= eventTypes.length) {
            i = pageCount - 1;
        } else {
            i = eventTypes.length - 2 + ((pageCount - 1) & 1);
        }

        return i;
    }


    public static void putOutBatter() {
        Sprite2.roundActive = true;
        nextBatter();

        advanceRound(false);

        eventObject.remove();
        eventObject = null;

        Sprite2.runnerCount--;

        if (pageIndex < 3) {

            // Keep a stored unit in eventPlayers when it is not at its slot's progress value (128, 256 or 384).
            for (int i = 0; i < 3; i++) {
                if (eventTeams[i] == 0) {
                    continue;
                }
                // Slot i is left out when its unit's progress equals (i + 1) * 128.
                if ((i == 0 && drawList[eventTeams[i]].progress != 128)
                        || (i == 1 && drawList[eventTeams[i]].progress != 256)
                        || (i == 2 && drawList[eventTeams[i]].progress != 384)) {

                    eventPlayers[i] = eventTeams[i];
                }
            }
            return;
        }
    }


    public static Sprite2 findNearestSprite(int x1, int y1) {

        // Nearest visible unit among 10 to 13; distances are compared in units of 128.
        Sprite2 nearest = null;
        int d = Integer.MAX_VALUE;

        for (int i = 10; i < 14; i++) {
            Sprite2 sprite;
            if ((sprite = drawList[i]) == null || (sprite.flags & 0x2000) != 0) {
                continue;
            }

            int tmpDist;
            // Coordinates are shifted down by 7 before squaring, because squaring a raw value such
            // as 159744 would overflow int. The comparison is strict, so ties keep the lower
            // index.
            if ((tmpDist = ((x1 >> 7) - (sprite.x >> 7))
                    * ((x1 >> 7) - (sprite.x >> 7))
                    + ((y1 >> 7) - (sprite.y >> 7))
                    * ((y1 >> 7) - (sprite.y >> 7))) < d) {
                d = tmpDist;
                nearest = sprite;

            }
        }

        return nearest;
    }


    public static Sprite2 findNearestInRange(int x1, int y1, int rangeStart, int rangeEnd) {

        // Nearest of units[rangeStart..rangeEnd]; every slot in the range must be filled.
        int minDist = Integer.MAX_VALUE;
        // best starts at rangeStart, so a filled range always returns a unit. If all distances are
        // equal, the lowest index wins.
        int best = rangeStart;
        for (int i = rangeStart; i <= rangeEnd; i++) {
            Sprite2 spriteI = drawList[i];
            // Squared distance after dropping the low 7 bits of each coordinate.
            int dist = ((x1 >> 7) - (spriteI.x >> 7))
                    * ((x1 >> 7) - (spriteI.x >> 7))
                    + ((y1 >> 7) - (spriteI.y >> 7))
                    * ((y1 >> 7) - (spriteI.y >> 7));
            if (dist < minDist) {
                minDist = dist;
                best = i;
            }
        }
        return drawList[best];
    }


    public static void stopFieldersChasing() {
        if (dialogX == 5) {
            return;
        }

        for (int i = 1; i <= 9; i++) {
            drawList[i].chasing = false;
        }
    }


    private static void setSpritesActive(boolean active, boolean forceState) {

        // active: set the flag on all visible units 10 to 13 (forceState also sets state 3);
        // otherwise clear it on those in state 3.
        Sprite2 s;
        for (int i = 10; i < 14; i++) {
            if ((s = drawList[i]) == null || (s.flags & 0x2000) != 0) {
                continue;
            }

            if (active) {
                if (forceState) {
                    s.state = 3;
                }

                s.chasing = true;

            } else if (s.state == 3) {

                s.chasing = false;
            }

        }

    }


    public static int findChasingFielder() {

        // Index (1 to 9) of the first flagged unit, or 0.
        for (int i = 1; i <= 9; i++) {
            if (drawList[i].chasing) {
                return i;
            }
        }
        return 0;
    }


    private static void orderRunners(int d, boolean x) {

        // Visible moving units 10 to 13 get direction d.
        // x: only those that already have a positive direction; otherwise all of them, and they are flagged.
        for (int i = 10; i < 14; i++) {
            Sprite2 sprite;
            if ((sprite = drawList[i]) == null || sprite.speed <= 0 || (sprite.flags & 0x2000) != 0) {
                continue;
            }

            if (x) {
                if (sprite.getDirection() > 0) {
                    sprite.setDirection(d);
                    continue;
                }
                continue;
            }

            sprite.setDirection(d);
            sprite.chasing = true;

        }

    }


    private static void assignTarget() {

        splashTimer = 0;

        // With flag bit 0 the shared target position is used, otherwise thirdObject's position.
        int targetX;
        int targetY;
        if ((thirdObject.flags & 1) != 0) {
            targetX = Sprite2.targetX;
            targetY = Sprite2.targetY;
        } else {
            targetX = thirdObject.x;
            targetY = thirdObject.y;
        }

        // Nearest of units 1 to 9.
        Sprite2 q = findNearestInRange(targetX, targetY, 1, 9);
        if ((thirdObject.flags & 0x100) == 0) {
            focusObject = q;
        }
        stopFieldersChasing();

        q.chasing = true;
        q.action = 1;
    }


    public static int countSpritesMatching(int d, boolean x) {

        // Visible units 10 to 13 whose direction (x) or base (!x) equals d.
        int count = 0;
        for (int i = 10; i < 14; i++) {
            Sprite2 sprite;
            if ((sprite = drawList[i]) == null || (sprite.flags & 0x2000) != 0) {
                continue;
            }

            // A unit is counted when x is set and its direction equals d, or when x is clear and
            // its base equals d.
            if (!(x && sprite.getDirection() == d) && (x || sprite.base != d)) {
                continue;
            }

            count++;
        }

        return count;
    }


    public static Sprite2 findStealingRunner() {

        // Unit among 10 to 13 with neither flag 0x2000 nor flag 4 and the highest targetBase.
        Sprite2 q = null;
        int bestOrder = 0;
        for (int i = 10; i < 14; i++) {
            Sprite2 sprite2;
            if ((sprite2 = drawList[i]) != null
                    && (sprite2.flags & 0x2004) == 0) {
                if (sprite2.targetBase > bestOrder) {
                    bestOrder = sprite2.base;
                    q = sprite2;
                }
            }
        }

        return q;
    }


    public static Sprite2 findFielderWithBall() {

        for (int i = 1; i <= 9; i++) {
            if (drawList[i].hasBall) {

                return drawList[i];
            }
        }
        return null;
    }


    public static int maxSpriteRank() {

        // Highest (base & 3) + 1 among visible units 10 to 13, at least 1.
        // While findStealingRunner() finds a unit, units with flag 4 are left out.
        int maxOrder = 1;
        for (int i = 10; i < 14; i++) {
            Sprite2 s;
            if ((s = drawList[i]) == null
                    || (s.flags & 0x2000) != 0) {
                continue;
            }

            int validOrder;
            if ((validOrder = (s.base & 3) + 1) <= maxOrder) {
                continue;
            }

            // findStealingRunner is called for each candidate. Units with flag 4 count only while it
            // returns null.
            if (findStealingRunner() == null || (s.flags & 4) == 0) {
                maxOrder = validOrder;
            }

        }

        return maxOrder;
    }


    public static int findSpriteByValue(int targetId) {

        // Index (1 to 9) of the unit whose target id equals targetId, or 0.
        if (targetId > 0) {
            for (int i = 1; i <= 9; i++) {
                if (drawList[i].getTargetId() == targetId) {
                    return i;
                }
            }
        }
        return 0;
    }


    public static boolean hasFlaggedSprite(int targetBase) {

        // Whether one of units 1 to 9 has flag 0x100 and the given targetBase.
        for (int i = 1; i <= 9; i++) {
            Sprite2 sr;
            if (((sr = drawList[i]).flags & 0x100) != 0
                    && sr.targetBase == targetBase) {

                return true;
            }

        }

        return false;
    }


    public static Sprite2 findFurthestRunner() {

        // Visible unit among 10 to 13 with the highest progress.
        int bestProgress = 0;
        Sprite2 best = null;
        for (int i = 10; i < 14; i++) {
            Sprite2 sp;
            if ((sp = drawList[i]) != null
                    && sp.progress > bestProgress
                    && (sp.flags & 0x2000) == 0) {
                bestProgress = sp.progress;
                best = sp;
            }
        }
        return best;
    }


    private static void saveBestSlots() {
        for (int i = 2; i >= 0; i--) {
            // The chained assignment clears both arrays for each slot.
            eventTeams[i] = eventPlayers[i] = 0;
        }
        // Store the id of each unit on bases 1 to 3 in eventTeams[base - 1].
        for (int i = 10; i < 14; i++) {
            Sprite2 sprite;
            // Units listed here need a base of at least 1. Base 1 fills eventTeams[0], base 3 fills
            // eventTeams[2].
            if ((sprite = drawList[i]) != null && sprite.base < 4) {
                eventTeams[sprite.base - 1] = (byte) sprite.slot;
            }
        }
    }


    private static void restoreBestSlots() {
        for (int i = 0; i < 3; i++) {

            byte j = eventTeams[i];
            // units[0] is read when j is 0, but it is used only after the j != 0 check.
            Sprite2 sprite = drawList[j];
            if (j != 0 && sprite != null) {

                // Put the stored unit back on base i + 1.
                sprite.placeAt(i + 1);
                // This replaces all flag bits with 4, so 0x2000 and every other bit are cleared.
                sprite.flags = 4;
                sprite.reset();

            }
        }

        removeCurrentRunner();
    }


    public static int countRunnersBehind(Sprite2 sprite) {
        // Visible units 10 to 13 behind the given one, or level with it.
        int count = 0;
        for (int i = 10; i < 14; i++) {
            Sprite2 sp;
            if ((sp = drawList[i]) != null
                    && (sp.flags & 0x2000) == 0
                    && (sp.progress < sprite.progress
                    || sp != sprite && sp.progress == sprite.progress)) {
                count++;
            }
        }

        return count;
    }


    public static void registerFoul(boolean hideBall) {
        if (dialogX == 5) {
            recordDerbyOut();
        } else if (scrollMax < 2 || leadObject.anim[5] == 2) {
            scrollMax++;
        }
        // Saved before the runners are deactivated below.
        heldObject = eventObject;
        // runners occupy slots 10..13 and go back to their base pose
        for (int i = 10; i < 14; i++) {
            if (drawList[i] != null) {
                if (drawList[i].base == 1) {
                    queueAnimLooping(drawList[i].anim, 6);
                } else if (drawList[i].base == 2) {
                    queueAnimLooping(drawList[i].anim, 4);
                } else if (drawList[i].base == 3 || drawList[i].base == 4) {
                    queueAnimLooping(drawList[i].anim, 5);
                }
                drawList[i].enabled = false;
            }
        }
        thirdObject.flags |= 0x400;
        if (hideBall) {
            thirdObject.enabled = false;
            thirdObject.visible = false;
        }
        if (dialogX != 5) {
            for (int i = 1; i <= 9; i++) {
                drawList[i].state = 0;
            }
        }
        // On the third strike the play resets and advanceRound runs. The stat change, sound and
        // message below are skipped.
        if (scrollMax > 2) {
            nextBatter();
            advanceRound(false);
            return;
        }
        if (dialogX != 5) {
            if (!statsReady) {
                // showMessage sets statsReady, so repeat calls take this stat down only once
                // until statsReady is cleared.
                textOffsets[leadObject.playerId][19]--;
            }
            playTrack(11, true);
            showMessage(3);
        }
    }


    public static void startHomeRun() {
        System.gc();
        ballX = 0;
        thirdObject.enabled = false;
        thirdObject.visible = false;
        thirdObject.flags &= ~1;
        cameraLocked = true;
        int[] anim;
        int frame;
        // Both branches use cameraYPath; only the start frame differs, 0 for a special hit and 1
        // otherwise.
        if (soundEnabled) {
            anim = cameraYPath;
            frame = 0;
        } else {
            anim = cameraYPath;
            frame = 1;
        }
        queueAnimLooping(anim, frame);
        resetAnim(cameraYPath);
        if (dialogX == 5) {
            addEnergy();
            recordHit();
            return;
        }
        // cap the hit distance near 540 with a small random spread
        if ((thirdObject.distance << 7) / 443 > 540) {
            int capped = 540 + effectRandom.nextInt() % 10 + effectRandom.nextInt() % 10;
            thirdObject.distance = capped * 443 >> 7;
        }
        scoreHomeRun();
        // The index from findChasingFielder is left out of the return.
        returnFielders(true, findChasingFielder());
        nextBatter();
        if (soundEnabled) {
            foulX = 16;
            targetObject = eventObject;
            aimX = focusObject.x;
            aimY = focusObject.y;
            // 11264 and 14080 are 88 and 110 shifted left by 7, which is the middle of the 176x220
            // screen.
            whistleTimer = 11264;
            whistleType = 14080;
        }
    }


    private static void removeCurrentRunner() {
        if (eventObject != null) {
            for (int i = 10; i < 14; i++) {
                if (drawList[i] == eventObject) {
                    // The count never goes below zero. If eventObject is not in slots 10..13, it
                    // stays set.
                    if (Sprite2.runnerCount > 0) {
                        Sprite2.runnerCount--;
                    }
                    eventObject = null;
                    drawList[i] = null;
                    return;
                }
            }
        }
    }


    private static void clearFieldersReady() {
        for (int i = 1; i <= 9; i++) {
            drawList[i].chasing = false;
        }
    }


    public static void returnFielders(boolean markReturning, int exceptIndex) {
        for (int i = 1; i <= 9; i++) {
            Sprite2 fielder;
            // Only fielders with a bit of 0x48e set are sent back. Their flags are overwritten
            // with 16, dropping every other bit, and 0x8000 is added when markReturning is set. An
            // exceptIndex outside 1..9 excludes nobody.
            if (exceptIndex != i && ((fielder = drawList[i]).flags & 0x48e) != 0) {
                fielder.state = 3;
                fielder.flags = 16;
                if (markReturning) {
                    fielder.flags |= 0x8000;
                }
            }
        }
    }


    public static void clearFieldersReturning() {
        for (int i = 1; i <= 9; i++) {
            drawList[i].flags &= ~0x8000;
        }
    }


    private static Sprite2 findLeadRunner() {
        int leadIndex = 0;
        int leadBase = 0;
        for (int i = 10; i < 14; i++) {
            Sprite2 runner;
            // Strict > keeps the lowest slot on a tie. Slot 0 is never a runner, so no match gives
            // null. leadRunnerBase uses the same filter but returns 0 instead.
            if ((runner = drawList[i]) != null && runner.enabled && (runner.flags & 0x2000) == 0 && runner.state == 2
                    && runner.base > leadBase) {
                leadBase = runner.base;
                leadIndex = i;
            }
        }
        if (leadIndex == 0) {
            return null;
        }
        return drawList[leadIndex];
    }


    public static Sprite2 findRunnerAt(int base, Sprite2 exclude) {
        for (int i = 10; i < 14; i++) {
            Sprite2 runner;
            // Unlike the lead-runner searches, this ignores active and state; only the 0x2000 flag
            // excludes a runner.
            if ((runner = drawList[i]) != null && runner != exclude && runner.base == base
                    && (runner.flags & 0x2000) == 0) {
                return runner;
            }
        }
        return null;
    }


    public static boolean isRunnerHeldAt(int base, Sprite2 exclude) {
        Sprite2 runner;
        if ((runner = findRunnerAt(base, exclude)) != null && (runner.flags & 4) != 0) {
            return true;
        }
        return false;
    }


    private static int leadRunnerBase() {
        int leadBase = 0;
        for (int i = 10; i < 14; i++) {
            Sprite2 runner;
            if ((runner = drawList[i]) != null && runner.enabled && runner.state == 2 && runner.base > leadBase
                    && (runner.flags & 0x2000) == 0) {
                leadBase = runner.base;
            }
        }
        return leadBase;
    }


    public static void resetInfieldPositions(boolean includeCatcher) {
        drawList[3].x = 108288;
        drawList[3].y = 48256;
        drawList[4].x = 80640;
        drawList[4].y = 39040;
        drawList[5].x = 52992;
        drawList[5].y = 48256;
        drawList[6].x = 73728;
        drawList[6].y = 39936;
        if (includeCatcher) {
            drawList[2].x = 80640;
            drawList[2].y = 57600;
        }
    }


    private static int findPositionSlot(int position) {
        int slot = -1;
        for (int i = 0; i < 9; i++) {
            // Only entries 9..17 are searched, and the result is relative to entry 9 (0..8), or -1
            // if the position is absent.
            if (penaltyOrder[i + 9] == position) {
                slot = i;
                break;
            }
        }
        return slot;
    }


    private static void advanceRunners() {
        for (int i = 10; i < 14; i++) {
            Sprite2 runner;
            // Runners on base 4 and those flagged 0x2000 are not moved.
            if ((runner = drawList[i]) != null && runner.base != 4 && (runner.flags & 0x2000) == 0) {
                runner.targetBase = runner.base + 1;
                runner.state = 1;
            }
        }
    }


    // moves the last entry into the removed slot and returns a copy one shorter
    private static byte[] removeEntry(byte[][] lists, int listIndex, int entryIndex) {
        byte[] list;
        int newLength;
        // Removing the only entry returns null rather than an empty array, and null is what
        // isMenuAllowed tests on teamLineups[0]. The passed list is also changed in place, and entry
        // order is not kept.
        if ((newLength = (list = lists[listIndex]).length - 1) == 0) {
            return null;
        }
        byte[] shortened = new byte[newLength];
        list[entryIndex] = list[newLength];
        System.arraycopy(list, 0, shortened, 0, shortened.length);
        return shortened;
    }


    private static Sprite2 findRunnerByPlayer(int playerId) {
        for (int i = 10; i < 14; i++) {
            Sprite2 runner;
            if ((runner = drawList[i]) != null && (runner.flags & 0x2000) == 0 && runner.playerId == playerId) {
                return runner;
            }
        }
        return null;
    }


    private static boolean isMenuAllowed(boolean runnerMenu) {
        if (dialogX == 5) {
            return false;
        }
        // Unless showStats is set, the menu opens only for the runner menu in state 34 without
        // replayPaused, or in state 7 while pitcher.state is not 2. The batter menu also needs a 0-0
        // count, and it is blocked when column 10 of the batter's stats is 1 and teamLineups[0] is
        // null. The runner menu needs at least one runner. Note that && binds tighter than ||.
        if (!showStats && (replayPaused || ballSpeedY != 34 || !runnerMenu) && (ballSpeedY != 7 || secondObject.state == 2)
                || (scrollMax != 0 || scrollSpeed != 0
                        || textOffsets[teamStats[0][pathFlags[0]]][10] == 1 && teamLineups[0] == null) && !runnerMenu
                || Sprite2.runnerCount <= 0 && runnerMenu) {
            return false;
        }
        return true;
    }


    private static boolean inStateRange() {
        if (ballSpeedY >= 16 && ballSpeedY <= 21) {
            return true;
        }
        return false;
    }


    private static void checkGameOver(boolean afterScore) {
        if (afterScore) {
            // At the third out (advanceRound), gameOver is set from the final half-inning's top on
            // (pageCount+1 >= innings*2, so 17 with 9 innings) when the fielding team (homeScore)
            // leads: the home side after a top half, the visitors after a bottom half. This path
            // never calls startHitTransition.
            if (pageCount + 1 < lineHeight << 1 || eventTimes[homeScore] <= eventTimes[awayScore]) {
                return;
            }
        } else {
            // After a run (scoreRun, waitForWalk), the game ends only when pageCount is
            // innings*2 or more and even, and the batting team (awayScore), the home side, leads.
            // With 9 innings that means pageCount 18 onwards.
            if (formationChanged || pageCount < lineHeight << 1 || (pageCount & 1) != 0 || eventTimes[awayScore] <= eventTimes[homeScore]) {
                return;
            }
            startHitTransition(false);
            pageIndex = 3;
            thirdObject.enabled = false;
            thirdObject.visible = false;
        }
        formationChanged = true;
    }


    private static String ordinalSuffix(int number) {
        switch (ordinalSuffixIndex(number)) {
            case 3:
                return "ST";
            case 4:
                return "ND";
            case 5:
                return "RD";
            default:
                return "TH";
        }
    }


    /**
     * 11..13 give index 6 ("TH"); otherwise a last digit of 1, 2 or 3 gives 3, 4 or 5. For
     * example, 21 gives "ST", 12 gives "TH" and 23 gives "RD".
     */
    private static int ordinalSuffixIndex(int number) {
        if (number >= 11 && number <= 13) {
            return 6;
        }
        if (number % 10 > 0 && number % 10 < 4) {
            switch (number % 10) {
                case 1:
                    return 3;
                case 2:
                    return 4;
                default:
                    return 5;
            }
        }
        return 6;
    }


    private static void drawJumbotron(int offsetY) {
        if (dialogX == 5) {
            return;
        }
        // The caller's clip is saved here and restored at the end, because drawing is limited to
        // the 70x25 area at 53, 61+offsetY.
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();
        screenGraphics.setClip(53, 61 + offsetY, 70, 25);
        // Only the count and modes 1 and 2 repaint the background first.
        if (vibrationEnabled || radarCount == 1 || radarCount == 2) {
            drawJumbotronBackground(offsetY);
        }
        setSpacing(-1, 1, 9);
        if (vibrationEnabled) {
            drawTextLine("^" + Sprite2.displayCount + " " + getString(15204398), 88, offsetY + 69, 2, 1, screenGraphics);
        } else {
            System.out.println("------ _jumbotronAnim " + radarCount);
            switch (radarCount) {
                case 1:
                    setAnimPosition(messageLines, 88, 84 + offsetY);
                    // Palette 2 applies only to this draw and is set back to 0, so later draws of
                    // animations[2] are unchanged.
                    animations[2].paletteIndex = 2;
                    updateAndDrawSprite(messageLines, screenGraphics);
                    animations[2].paletteIndex = 0;
                    break;
                case 2:
                    setBaseFont(3);
                    // The timer drops once per draw and cycles from 50 down to -1. At 49..40 and
                    // 29..21 it shows "GO", at 39..30 the team name, at 20..0 nothing, and then it
                    // reloads 50.
                    if (--scrollPos > 20) {
                        if (scrollPos >= 30 && scrollPos < 40) {
                            String prefix = "^";
                            String[] names;
                            // long team names use the short form
                            if (playerNames[homeScore].length() > 14) {
                                names = teamNames;
                            } else {
                                names = playerNames;
                            }
                            drawTextLine(prefix + names[homeScore], 88,
                                    69 + offsetY, 2, 1, screenGraphics);
                        } else {
                            drawTextLine("^GO", 88, 69 + offsetY, 2, 1, screenGraphics);
                        }
                    } else if (scrollPos < 0) {
                        scrollPos = 50;
                    }
                    setBaseFont(0);
                    break;
                case 3:
                    animations[2].paletteIndex = 2;
                    if (!isAnimFinished(statMaxima)) {
                        setAnimPosition(statMaxima, 53, 61 + offsetY);
                        updateAndDrawSprite(statMaxima, screenGraphics);
                    } else if (!isAnimFinished(messageLines)) {
                        setAnimPosition(messageLines, 88, 84 + offsetY);
                        updateAndDrawSprite(messageLines, screenGraphics);
                    } else {
                        resetAnim(statMaxima);
                        resetAnim(messageLines);
                    }
                    animations[2].paletteIndex = 0;
                    break;
                case 4:
                    setAnimPosition(statOrder, 53, 61 + offsetY);
                    updateAndDrawSprite(statOrder, screenGraphics);
                    break;
                case 5:
                    statAnim.drawFrame(screenGraphics, 0, 53, 61, 0, 0, 0);
                    break;
                case 6:
                case 9:
                    setAnimPosition(statValues, 53, 61 + offsetY);
                    updateAndDrawSprite(statValues, screenGraphics);
                    break;
                default:
                    break;
            }
        }
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        setSpacingDefaults();
    }


    public static void drawJumbotronBackground(int offsetY) {
        drawImageAt(screenGraphics, 53, 61 + offsetY, 70, 25, 0, offsetY);
    }


    private static void startJumbotronAnim() {
        // nextInt()%100 is -99..99, so roll is 0..99. Text frame 2, text frame 0, the timer mode
        // and effect 38 each get 15%, effect 37 gets 25%, and 85..99 leave the jumbotron blank.
        int roll = Math.abs(effectRandom.nextInt() % 100);
        vibrationEnabled = false;
        radarCount = 0;
        // The old effect is freed before choosing, even when nothing new is created.
        releaseJumbotronEffect();
        int animId = -1;
        int frame = -1;
        int spriteIndex = -1;
        if (roll < 15) {
            queueAnimLooping(messageLines, 2);
            radarCount = 1;
        } else if (roll < 30) {
            queueAnimLooping(messageLines, 0);
            radarCount = 1;
        } else if (roll < 45) {
            scrollPos = 50;
            radarCount = 2;
        } else if (roll < 60) {
            animId = 38;
            frame = 0;
            spriteIndex = 29;
            radarCount = 6;
        } else if (roll < 85) {
            animId = 37;
            frame = 0;
            spriteIndex = 32;
            radarCount = 9;
        }
        // Only modes 6 and 9 build an effect. animId and spriteIndex stay -1 for the other modes
        // and must not reach createAnimStateAt.
        if (radarCount != 0 && radarCount != 1 && radarCount != 2) {
            statValues = createAnimStateAt(animId, spriteIndex);
            animations[spriteIndex].prepareModules(0, 0, -1, -1);
            animations[spriteIndex].clearRawData();
            queueAnimLooping(statValues, frame);
        }
        // One roll in three plays sounds 12 and 13; the rest cycle through cheer sounds 21..27.
        if (roll % 3 == 0) {
            playRandomTrack(12, 13, false);
            return;
        }
        playTrack(21 + zoomTimer, false);
        zoomTimer++;
        if (zoomTimer > 6) {
            zoomTimer = 0;
        }
    }


    private static void releaseJumbotronEffect() {
        removeSprite(statValues);
        statValues = null;
    }


    private static void fillTwoToneRect(int x, int y, int width, int height) {
        x++;
        y++;
        screenGraphics.setColor(108031);
        screenGraphics.fillRect(x, y, width, height >> 1);
        screenGraphics.setColor(1992183);
        // The lower half takes the odd row, so height 7 gives 3 rows on top and 4 below. Both
        // halves start one pixel right of x and below y.
        screenGraphics.fillRect(x, y + (height >> 1), width, (height >> 1) + (height & 1));
    }


    private static void drawArrow(int cx, int cy, int size, int direction, int outerColor, int innerColor,
            boolean clipToArrow) {
        // Directions 0, 1 and 2 point up, right and down, and any other value points left. The
        // apex sits size pixels from the centre. The clip stays changed on return, so callers must
        // reset it.
        screenGraphics.setClip(0, 0, 176, 220);
        int x1;
        int y1;
        int x2;
        int y2;
        int x3;
        int y3;
        switch (direction) {
            case 0:
                x1 = cx - size;
                y1 = cy;
                x2 = cx;
                y2 = cy - size;
                x3 = cx + size;
                y3 = cy;
                break;
            case 1:
                x1 = cx;
                y1 = cy - size;
                x2 = cx + size;
                y2 = cy;
                x3 = cx;
                y3 = cy + size;
                break;
            case 2:
                x1 = cx + size;
                y1 = cy;
                x2 = cx;
                y2 = cy + size;
                x3 = cx - size;
                y3 = cy;
                break;
            default:
                x1 = cx;
                y1 = cy + size;
                x2 = cx - size;
                y2 = cy;
                x3 = cx;
                y3 = cy - size;
                break;
        }
        int clipX;
        int clipY;
        int clipWidth;
        int clipHeight;
        // Clipping trims one pixel off each base corner, leaving 2*size-1 pixels across the base.
        if (clipToArrow) {
            switch (direction) {
                case 0:
                case 2:
                    clipX = cx - size + 1;
                    clipY = 0;
                    clipWidth = size * 2 - 1;
                    clipHeight = 220;
                    break;
                default:
                    clipX = 0;
                    clipY = cy - size + 1;
                    clipWidth = 176;
                    clipHeight = size * 2 - 1;
                    break;
            }
        } else {
            clipX = 0;
            clipY = 0;
            clipWidth = 176;
            clipHeight = 220;
        }
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        screenGraphics.setColor(outerColor);
        screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        // shrink the triangle for the inner fill
        switch (direction) {
            // The base ends move 2 px inward and 1 px toward the apex, and the apex moves 1 px
            // back, leaving an outerColor rim.
            case 0:
                x1 += 2;
                y1--;
                y2++;
                x3 -= 2;
                y3--;
                break;
            case 1:
                x1++;
                y1 += 2;
                x2--;
                x3++;
                y3 -= 2;
                break;
            case 2:
                x1 -= 2;
                y1++;
                y2--;
                x3 += 2;
                y3++;
                break;
            default:
                x1--;
                y1 -= 2;
                x2++;
                x3--;
                y3 += 2;
                break;
        }
        screenGraphics.setColor(innerColor);
        screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }


    private static void drawShadowFrame(int x, int y, int width, int height) {
        screenGraphics.setColor(0);
        // The black copy sits one pixel down and right, and the white frame is drawn over it.
        screenGraphics.drawRoundRect(x + 1, y + 1, width - 1, height - 1, 2, 2);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRoundRect(x, y, width - 1, height - 1, 2, 2);
    }


    private static void showMessage(int messageFrame) {
        setAnimPosition(cameraXPath, 88, 110);
        queueAnim(cameraXPath, messageFrame, false);
        resetAnim(cameraXPath);
        statsReady = true;
    }


    private static void showTextDialog(int titleId, int messageId, int centerY) {
        showDialog(getString(titleId), getString(messageId), centerY);
    }


    private static void showDialog(String title, String message, int centerY) {
        setSpacingDefaults();
        int width = Math.max(170, textWidth(title) + 6);
        // Shift binds looser than minus, so this is (176 - width) / 2. Width 170 gives left 3; a
        // width above 176 makes it negative.
        int left = 176 - width >> 1;
        // The dialog is drawn only once, so musicEnabled must be cleared before a redraw.
        if (!musicEnabled) {
            String text = "~" + message;
            int top = centerY - 40;
            screenGraphics.setClip(0, 0, 176, 220);
            pushGraphics(16);
            drawLabeledPanel(screenGraphics, left, top, width, 81, 0, title, 1, !musicEnabled);
            top += 6;
            screenGraphics.setClip(0, 0, 176, 220);
            drawTextBlock(text, left + 4, top + 22, 2, 0, false);
            popGraphics();
            drawImageAt(screenGraphics, 0, top - 10, 176, 220 - top, 0, 0);
        }
        musicEnabled = true;
    }


    // returns 1 or -1 once a choice is made, 0 while waiting
    private static int showChoiceDialog(String title, String message, int centerY, int mode) {
        int result = 0;
        if (mode != 0) {
            // Keys are read before drawing, so the bar shows the new choice in the same call. Mode
            // 0 ignores keys and always returns 0.
            if ((cornerCount & 0x240208) != 0) {
                if (++frameDelay > 1) {
                    frameDelay = 0;
                }
            } else {
                if ((cornerCount & 0x410040) != 0) {
                    // Confirm returns 1 on row 1 and -1 on row 0; the 0x8000 key always returns
                    // -1.
                    if (frameDelay != 0) {
                        result = 1;
                    } else {
                        result = -1;
                    }
                } else if ((cornerCount & 0x8000) != 0) {
                    result = -1;
                }
            }
        }
        setSpacingDefaults();
        int width = Math.max(170, textWidth(title) + 6);
        int left = 176 - width >> 1;
        if (!musicEnabled) {
            String text;
            // The height is 11 px per text line plus two, plus 5, then 41 more with a menu or 10
            // without. For example, 3 lines with a menu give 11*5+5+41 = 101, so top is centerY-50
            // and zoomTarget is top+70.
            int height = 11 * (countTokens(text = "~" + message) + 2) + 5;
            if (mode != 0) {
                height += 41;
            } else {
                height += 10;
            }
            int top;
            zoomTarget = (top = centerY - (height >> 1)) + height - 31;
            screenGraphics.setClip(0, 0, 176, 220);
            if (mode == 1) {
                redrawScene(false, 220);
            } else if (mode == 2) {
                saveTitle = null;
                drawScreen(0);
            }
            pushGraphics(16);
            drawLabeledPanel(screenGraphics, left, top, width, height, 0, title, 1, !musicEnabled);
            top += 6;
            screenGraphics.setClip(0, 0, 176, 220);
            drawTextBlock(text, 88, top + 22, 2, 1, false);
            popGraphics();
            drawImageAt(screenGraphics, 0, top - 10, 176, 220 - top, 0, 0);
        }
        // After the first draw, the two-row choice area is repainted only on a key press, and the
        // commands are set only once.
        if (mode != 0 && (!musicEnabled || cornerCount != 0)) {
            if (!musicEnabled) {
                showHeader(131073, true);
            }
            drawImageAt(screenGraphics, left + 5, zoomTarget - 1, width - 10, 22, 0, 0);
            drawCursorRail(screenGraphics, left + 5, zoomTarget - 1 + frameDelay * 11, width - 10);
            drawTextBlock(getString(15466518) + "|" + getString(15466517), 88,
                    zoomTarget, 2, 1, false);
        }
        musicEnabled = true;
        return result;
    }


    private static void clearScreen(int color) {
        screenGraphics.setColor(color);
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.fillRect(0, 0, 176, 220);
    }


    private static void redrawScene(boolean resetClip, int height) {
        if (resetClip) {
            screenGraphics.setClip(0, 0, 176, 220);
        }
        drawSceneAt(0, height, resetClip);
    }


    // vertical gradient in 7-bit fixed point from topColor to bottomColor
    private static void fillGradient(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor,
            int steps) {
        int red = (topColor & 0xff0000) >> 16 << 7;
        int green = (topColor & 0xff00) >> 8 << 7;
        int blue = (topColor & 0xff) << 7;
        // steps must be above 0.
        int redStep = (((bottomColor & 0xff0000) >> 16 << 7) - red) / steps;
        int greenStep = (((bottomColor & 0xff00) >> 8 << 7) - green) / steps;
        int blueStep = (((bottomColor & 0xff) << 7) - blue) / steps;
        for (int i = 0; i < steps; i++) {
            int offset = i * height / steps;
            // Adding 64 rounds each 7-bit fixed-point channel to the nearest value. The last band
            // has steps-1 increments applied.
            g.setColor((red + 64 >> 7 << 16) + (green + 64 >> 7 << 8) + (blue + 64 >> 7));
            // Each band is one row taller than height/steps, so bands overlap instead of leaving
            // gaps. Height 10 with 4 steps gives offsets 0, 2, 5, 7 with 3 rows each.
            g.fillRect(x, y + offset, width, (height + steps) / steps);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }


    private static void drawRosterName(int team, int x, int y, int anchor) {
        // Each team owns 20 consecutive names; this uses entry 11 plus lineupOrder[team] in the
        // team's block.
        drawTextLine(menuTexts[team * 20 + 11 + lineupOrder[team]], x, y, 2, anchor, screenGraphics);
    }


    private static void drawPlayerLine(int slot, int x, int y, boolean primary,
                                       boolean selected) {
        String s1;
        String s2;
        if (dialogX > 1) {
            s1 = formatDecimal(glyphWidths[slot][2], true);
            s2 = glyphWidths[slot][0] + " - " + glyphWidths[slot][1];
        } else {
            s1 = formatDecimal(textLengths[slot][4], false);
            s2 = textLengths[slot][2] + " - " + textLengths[slot][3];
        }
        String s3 = "" + s2;
        if (primary) s3 += "|";
        s3 += " " + s1 + " " + getString(15138850);
        // A nonzero stat 15 shows " LH", otherwise " RH".
        s3 += textLengths[slot][15] != 0 ? " LH" : " RH";
        // Only the fifth argument differs between the selected and plain line.
        if (selected)
            drawTextBlock(s3, x, y, 2, 2, false);
        else
            drawTextBlock(s3, x, y, 2, 1, false);
    }


    private static void drawPitcherPanel(int offsetX, int offsetY) {
        int w = 96;
        int h = 79;
        if (!firstHalf) {
            return;
        }
        // The 96-wide panel is mirrored by board layer: on layer 0 it is measured from the right
        // edge (176 - 96 = 80), otherwise from the left.
        int i = leadObject.facing == 0 ? 80 - offsetX : offsetX;
        int j = offsetY;
        drawPanel(screenGraphics, i, j, w, h, 0, true);
        int k = i + 5;
        int l = j + 7;
        // Labels are grouped 20 per side, so homeScore * 20 selects the side's block.
        drawRankCard(screenGraphics, k, l, homeScore,
                menuTexts[homeScore * 20 + 11 + lineupOrder[homeScore]],
                4);

        drawStaminaBox(screenGraphics, i + 5, j + 21);

        byte marker = lineupOrder[homeScore];
        String typeStr, statStr;
        if (dialogX > 1) {
            typeStr = formatDecimal(glyphWidths[marker][2], true);
            statStr = glyphWidths[marker][0] + "-" + glyphWidths[marker][1];
        } else {
            typeStr = formatDecimal(textLengths[marker][4], false);
            statStr = textLengths[marker][2] + "-" + textLengths[marker][3];
        }
        drawNameBox(screenGraphics, i + 5, j + 46, 1, 15138825,
                statStr);

        drawNameBox(screenGraphics, i + 63, j + 46, 0, 15138850,
                typeStr);
    }


    private static void drawStaminaBar() {

        int x = leadObject.facing == 0 ? 124 : 13;
        // Percentage of stat 25 against five times stat 6, e.g. 120 * 100 / (40 * 5) = 60, which
        // is not below the 60 cut-off.
        int i = (textLengths[trainingIndex][25] * 100) / (textLengths[trainingIndex][6] * 5);
        drawTextLine(getString(i < 60 ? 15138835 : 15138826), x + 19, 185, 2, 1,
                screenGraphics);
        drawStatBar(x, 180, 39, 4);
        if (i < 60) {
            // pressedKey is raised only for this one text block and put back to -1 straight
            // after.
            pressedKey = 92;
            drawTextBlock(getString(15138860), x + 19, 198, 2, 1, false);
            pressedKey = -1;
        }
    }


    private static void drawPitchMenu(int x, int y, boolean highlight) {
        setSpacingDefaults();
        // i stays -1 when highlight is false, so no direction matches j and nothing is highlighted.
        int i = -1, k = 0;
        screenGraphics.drawImage(((Image) resources[79]), x, y, 20);
        if (highlight) {
            i = thirdObject.state;
            // Bounce offset for the highlighted arrow: ballX 0, 1, 2 gives 0, 1, 2, then 3 gives
            // 1 and 4 gives 0.
            k = ballX <= 2 ? ballX : 2 - (ballX - 2);
        }
        int j = nthPitchType(1, trainingIndex);
        // A result of 8 means nothing is shown for this direction; the four blocks differ only in
        // arrow direction (0, 3, 1, 2) and placement.
        if (j != 8) {
            drawArrow(
                    (leadObject.facing == 0 ? 121 : 10) + 22,
                    122 - (i == j ? k : 0),
                    6, 0, 0, i == j ? 16755268 : 0xffffff, true);

            drawTextLine((i == j ? ">" : "")
                            + getString(15204374 + j),
                    (leadObject.facing == 0 ? 121 : 10) + 22 + 1,
                    126, 2, 1, screenGraphics);
        }
        j = nthPitchType(2, trainingIndex);
        if (j != 8) {
            drawArrow(
                    (leadObject.facing == 0 ? 121 : 10) - 2
                            - (i == j ? k : 0),
                    146, 6, 3, 0, i == j ? 16755268 : 0xffffff, true);
            drawTextBlock((i == j ? ">" : "")
                            + getString(15204374 + j),
                    (leadObject.facing == 0 ? 121 : 10) + 2,
                    147,
                    2,
                    0,
                    true);

        }
        j = nthPitchType(3, trainingIndex);
        if (j != 8) {
            drawArrow(
                    (leadObject.facing == 0 ? 121 : 10) + 45 + 1
                            + (i == j ? k : 0),
                    146,
                    6, 1, 0, i == j ? 16755268 : 0xffffff, true);
            drawTextBlock((i == j ? ">" : "")
                            + getString(15204374 + j),
                    (leadObject.facing == 0 ? 121 : 10) + 45 - 2, 147, 2, 2, true);
        }
        j = nthPitchType(4, trainingIndex);
        if (j != 8) {
            drawArrow((leadObject.facing == 0 ? 121 : 10) + 22,
                    170 + (i == j ? k : 0)
                    , 6, 2, 0, i == j ? 16755268 : 0xffffff, true);
            drawTextLine((i == j ? ">" : "")
                            + getString(15204374 + j),
                    (leadObject.facing == 0 ? 121 : 10) + 22 + 1,
                    158, 2, 1,
                    screenGraphics);
        }

    }


    /**
     * Black backing box with a multi-colour fill proportional to stat 25 over five times stat 6.
     * Each segment is at most (width - 1) / 3 pixels and fades from colors[count] to colors[count
     * + 1]. With width 39 the segment length is 12, so a full 37-pixel fill takes segments 12, 12,
     * 12 and 1.
     */
    private static void drawStatBar(int x, int y, int width, int height) {
        int x2 = x;
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(x, y, width, height);
        int i = (textLengths[trainingIndex][25] * (width - 2)) / (textLengths[trainingIndex][6] * 5);
        final int[] colors = {0xed1455, 0xfdaa59, 0xe4e542, 0x17cf59, 0xff0000,
                0x00ff00, 0x0000ff};
        int k, p = (width - 1) / 3;
        // Each pass consumes the width drawn, so the loop ends once the whole fill length is used
        // up.
        for (int count = 0; i > 0; ++count) {
            k = drawGradientSegment(x2 + 1, y + 1, height - 2, i, p,
                    colors[count], colors[count + 1]);
            i -= k;
            x2 += k;
        }
    }


    /**
     * Draws at most n one-pixel columns fading from startColor toward endColor and returns how
     * many it drew, so callers can chain segments. Each channel steps by (end - start) / n with
     * integer division, e.g. red 237 to 253 over n = 12 steps by 1 per column, and is held within
     * 0..255.
     */
    private static int drawGradientSegment(int x, int y, int height, int width,
                                           int n, int startColor, int endColor) {
        int red;
        width = width < n ? width : n;
        red = (startColor & 0x00FF0000) >> 16;
        int green = (startColor & 0x0000FF00) >> 8;
        int blue = (startColor & 0x000000FF);
        int endRed = (endColor & 0x00FF0000) >> 16;
        int endGreen = (endColor & 0x0000FF00) >> 8;
        int endBlue = (endColor & 0x000000FF);
        int redStep = (endRed - red) / n, greenStep = (endGreen - green) / n, blueStep = (endBlue - blue) / n;
        for (int m = 0; m < width; ++m) {
            screenGraphics.setColor((red << 16) | (green << 8) | blue);
            screenGraphics.fillRect(x + m, y, 1, height);
            red += redStep;
            green += greenStep;
            blue += blueStep;
            if (red < 0) red = 0;
            if (green < 0) green = 0;
            if (blue < 0) blue = 0;
            if (red > 255) red = 255;
            if (green > 255) green = 255;
            if (blue > 255) blue = 255;
        }
        return width;
    }


    private static void drawBatterPanel(int offsetX, int offsetY, int side) {
        if (!firstHalf) {
            return;
        }
        // shift always works out to 0 and o to 25, so k is 54 and the badge row clip is 25 pixels
        // high.
        int shift = Math.max(-904, 0);
        int o = Math.min(5 * Math.max(90, 0), 25);
        int i = side == 0 ? 80 - offsetX + shift : offsetX - shift;
        int j = offsetY;
        int k = 29;
        if (shift == 0) k = 29 + o;
        drawPanel(screenGraphics, i, j, 96, k, 0, true);

        int pp = leadObject.playerId;
        String cardStr = "" + (leadObject.order + 1) + "-"
                + menuTexts[leadObject.playerId];
        drawRankCard(screenGraphics, i + 5, j + 7, awayScore,
                cardStr, 5);

        String s3;
        int stat1;
        int stat2;
        if (dialogX >= 2) {
            s3 = formatRatio(pp);
            stat1 = glyphOffsets[pp][6];
            stat2 = glyphOffsets[pp][7];
        } else {
            s3 = formatRatio(pp);
            stat1 = textOffsets[pp][0];
            // Only the low byte of this short is shown, read as 0..255.
            stat2 = textOffsets[pp][1] & 0xff;
        }
        screenGraphics.setClip(i, j + 21 - 1,
                96, o);
        drawNameBox(screenGraphics, i + 5, j + 21, 0, 15138836,
                s3);
        drawNameBox(screenGraphics, i + 34, j + 21, 0, 15138837,
                Integer.toString(stat1));
        drawNameBox(screenGraphics, i + 63, j + 21, 0, 15138838,
                Integer.toString(stat2));
    }


    private static void drawComingUp(int dir) {
        screenGraphics.setClip(53, 61, 70, 25);
        drawJumbotronBackground(0);

        // Slot indices run 0..8: a sum above 8 wraps once by subtracting 9, e.g. 8 + 1 becomes 0,
        // while a negative sum is held at 0.
        if ((dir = pathFlags[awayScore] + dir) > 8)
            dir -= 9;
        else if (dir < 0)
            dir = 0;
        dir = awayScore * 20 + teamStats[awayScore][dir];
        drawTextBlock("^COMING UP"
                + "|~"
                + menuTexts[dir], 88, 73, 2, 1,
                true);
    }


    private static void drawLineScore(int sx, int sy) {
        int x, y, w, i, k, n, h, b;
        screenGraphics.setColor(0xffffff);
        keyState = 2;
        h = 24;
        // n is the index of the current column, e.g. pageCount 5 gives n = 1; at most ten
        // columns (0..9) are labelled.
        n = (pageCount - 1 - 1) >> 1;
        b = Math.min(n, 9);
        // Measure how many columns fit, walking back from the current one.
        int maxWidth = 0;
        // Each column is as wide as its wider histogram entry plus 3, and never under 12 pixels;
        // columns are added walking back from b until 120 pixels are used.
        for (y = b + 1; y > 0; --y) {
            w = Math.max(
                    (2 + Math.max(
                            textWidth("" + eventTypes[((y - 1) << 1)]),
                            textWidth("" + eventTypes[((y - 1) << 1) + 1])
                    ) + 1),
                    12
            );
            if (maxWidth + w > 120) break;
            maxWidth += w;
        }

        // y reaches 0 only if every column fit. The spare width is then filled with empty 12-pixel
        // columns, capped by the columns still to come when lineHeight is not 9. When lineHeight is 9 and n is
        // below 9, one column is dropped.
        if (y == 0) {
            i = (120 - maxWidth) / 12;
            if (lineHeight != 9) i = Math.min(i, Math.max(0, lineHeight - n - 1));
            b += i;
            maxWidth += i * 12;
            if (lineHeight == 9 && n < 9) {
                b--;
                maxWidth -= 12;
            }
        }
        x = sx + ((120 - maxWidth) >> 1);
        sx = x;
        // histogram holds two entries per column, one per side, so column y starts at index 2 * y.
        k = y << 1;
        for (; y <= b; ++y) {

            w = Math.max(
                    (2 + Math.max(
                            textWidth("" + eventTypes[(y << 1)]),
                            textWidth("" + eventTypes[(y << 1) + 1])
                    ) + 1),
                    12
            );
            i = sx + 1 + ((w - 1) >> 1);
            drawTextLine((y == Math.min(n, 9) ? (">" + (n + 1))
                            : ((y < 9) ? ("\\" + (y + 1))
                    : "")),
                    i,
                    sy - 9 - 1, 2, 1, screenGraphics);
            // Only the first pageCount - 1 entries are filled. With pageCount 5, column 1
            // shows entries 2 and 3; the second row of the last column appears only when
            // pageCount is odd.
            if (k < (pageCount - 1) && k < eventTypes.length) {
                drawTextLine("" + eventTypes[k],
                        i, sy + 2, 2, 1, screenGraphics);
                if (((y < b && (k + 1) < (pageCount - 1)))
                        || (y == b && (pageCount % 2) == 1))
                    drawTextLine("" + eventTypes[k + 1],
                            i, sy + 12 + 2, 2, 1, screenGraphics);
            }
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.drawRect(sx, sy, w, h);
            k += 2;
            sx +=
                    w;
        }
        screenGraphics.drawLine(x, sy + 12, x + maxWidth, sy + 12);
        String ss = teamNames[awayFouls];
        String ss2 = teamNames[homeFouls];
        // Normally the first listed side gets the marker. For states 0x3b and 0x3c it goes to the
        // side whose fontHeights value equals tableSize.
        if (inputDelay != 0x3b && inputDelay != 0x3c) {
            if (awayFouls == 0) {
                ss = '>' + ss;
            } else {
                ss2 = '>' + ss2;
            }
        } else if (fontHeights[awayFouls] == tableSize) {
            ss = ">" + ss;
        } else if (fontHeights[homeFouls] == tableSize) {
            ss2 = ">" + ss2;
        }
        drawTextLine(ss, x - 2,
                sy + 2,
                2, 2, screenGraphics);
        drawTextLine(ss2, x - 2,
                sy + 12 + 2,
                2, 2, screenGraphics);
        drawTextLine("T", x + maxWidth + 10,
                sy - 9 - 1, 2, 1, screenGraphics);
        drawTextLine("" + eventTimes[awayFouls],
                x + maxWidth + 10, sy + 2, 2, 1,
                screenGraphics);
        drawTextLine("" + eventTimes[homeFouls],
                x + maxWidth + 10, sy + 12 + 2,
                2, 1, screenGraphics);

    }


    private static void drawRoundHeader(int header) {
        int i;
        screenGraphics.setClip(0, 0, 176, 220);
        if (header == 0) {
            // Two banner ticks share one number, e.g. pageCount 3 and 4 both give 2; parity
            // picks between the two leading strings.
            i = (pageCount + 1) >> 1;
            drawPanelFrame(screenGraphics,
                    0,
                    0,
                    176, 88, 0,
                    ">"
                            + ((pageCount & 1) == 0 ? getString(15204358) : getString(15204359)) + " "
                            + getString(15204360)
                            + " "
                            + i
                            + ordinalSuffix(i)
                            + " "
                            + getString(15138823),
                    1,
                    true);
        } else {
            drawPanelFrame(screenGraphics,
                    0,
                    0,
                    176, 88, 0,
                    getString(15204362),

                    1,
                    true);
            drawLineScore(30, 40);
        }
        // The banner overwrites the top of the screen, so a later full redraw is requested.
        musicEnabled = true;
    }


    private static void loadPortraits() {
        // Slot 0 holds type 4 and slots 1..3 hold types 1..3.
        cornerObjects[0] = findRunnerAt(4, null);
        for (int j = 1; j <= 3; ++j)
            cornerObjects[j] = findRunnerAt(j, null);
    }


    private static boolean drawPortraitAt(Graphics graphics2,
                                          int x, int y, int base) {

        return drawUnitSprite(graphics2, x, y, base, null);

    }


    /**
     * Draws only the four 7x7 corner pieces, one transform per corner.
     */
    private static void drawFrame(Graphics g, int x, int y, int width,
                                  int height) {
        animations[6].drawModule(g, 5,
                x, y, 0);
        animations[6].drawModule(g, 5,
                x + width - 7, y, 1);
        animations[6].drawModule(g, 5,
                x, y + height - 7, 2);
        animations[6].drawModule(g, 5,
                x + width - 7,
                y + height - 7, 3);
    }


    /**
     * A white image with the corner art drawn on it; only its pure red pixels matter to
     * drawMaskedImage.
     */
    private static int[] createMask(int w, int h) {
        Image i = Image.createImage(w, h);
        Graphics g = i.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        drawFrame(g, 0, 0, w, h);
        int[] pixels = new int[w * h];
        i.getRGB(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }


    private static void drawMaskedImage(Graphics g, Image image,
                                        int[] maskData, int x, int y, int width, int height) {
        int[] rgbSrc = new int[width * height];
        image.getRGB(rgbSrc, 0, width, 0, 0, width, height);
        // The mask must be the same size as the image. Where it is pure red the pixel becomes
        // 0x000000, which drawRGB with alpha processing treats as fully transparent, cutting the
        // corners round.
        for (int i = 0; i < rgbSrc.length; ++i)
            if ((maskData[i] & 0xffffff) == 0xff0000)
                rgbSrc[i] = 0x000000;
        g.drawRGB(rgbSrc, 0, width, x, y, width, height, true);
    }


    // Renders the tiles and units around a unit into a 40x40 thumbnail.
    private static boolean drawUnitSprite(Graphics g2, int x, int y, int base,
                                          Sprite2 sprite) {
        int s2 = 0;
        Sprite2 pp
                = sprite;
        // Without a given sprite the unit is found by type base, and s2 marks that lookup mode;
        // false is returned only when no unit exists.
        if (pp == null) {
            pp = findRunnerAt(base, null);
            s2 = 1;
        }

        if (pp == null) {
            return false;
        }
        if (pp.state == 3)
            pp.turnFlag();

        g2.setClip(0, 0, 176, 220);
        Image image = Image
                .createImage(40, 40);
        Graphics g = image.getGraphics();

        if (cornerIndices == null)
            cornerIndices = createMask(40, 40);

        // Positions carry 7 fraction bits and tiles are 12 pixels. The 4x4 tiles from two tiles
        // left and above the unit's tile are offset so the unit lands at (26, 26), e.g. at pixel
        // 12c + m tile c - 2 starts at 2 - m.
        int col = (pp.x >> 7)
                / 12 - 1 - 1;
        int row = (pp.y >> 7)
                / 12 - 1 - 1;
        int y1 = 2 - ((pp.y >> 7)
                % 12);
        g.setClip(2, 2, 36, 36);
        // paused is raised only around the tile pass and lowered before the units are
        // drawn.
        paused = true;
        for (int done = 0; done < 4; ++done) {
            int x1 = 2 - ((pp.x >> 7) % 12);
            for (int eLowBase = 0; eLowBase < 4; ++eLowBase) {
                g.setClip(2, 2, 36, 36);
                drawTile(col + eLowBase, row + done,
                        g, x1, y1);
                x1 += 12;
            }
            y1 += 12;
        }
        paused = false;
        g.setClip(2, 2, 36, 36);
        for (int e = 0; e <= 13; ++e) {
            Sprite2 ff = drawList[e];
            if (ff != null && ff != pp) {
                int dx = (ff.x - pp.x) >> 7;
                int dy = (ff.y
                        - pp.y) >> 7;

                // Only units within 18 pixels on each axis can fall inside the 36x36 window.
                if (dx >= -18 && dx <= 18 && dy >= -18
                        && dy <= 18) {

                    // In lookup mode the unit in slots 1..9 matching base is given looping animation
                    // 15, 9 or 11 for base 1, 2 or 3.
                    if (s2 != 0 && findSpriteByValue(base) == e
                            && 1 <= e && e <= 9) {
                        switch (base) {
                            case 1:
                                queueAnimLooping(ff.anim, 15);
                                break;
                            case 2:
                                queueAnimLooping(ff.anim, 9);
                                break;
                            case 3:
                                queueAnimLooping(ff.anim, 11);
                                break;
                            default:
                                break;
                        }
                    }

                    setAnimPosition(ff.anim, 26 + dx, 26 + dy);
                    if (ff.anim[12] == 1
                            && s2 == 0) {
                        drawAnim(ff.anim,
                                ff.anim[7], true, g);

                    } else {

                        // anim[12] is forced to 1 only for this draw and then restored, so the
                        // unit's live state is left unchanged.
                        int saved = ff.anim[12];
                        ff.anim[12] = 1;
                        updateAndDrawSprite(
                                ff.anim, g);
                        ff.anim[12] = saved;

                    }
                }
            }
        }
        setAnimPosition(pp.anim, 26, 26);
        if (s2 == 0) {

            drawAnim(pp.anim, pp.anim[7], true, g);
        } else
            updateAndDrawSprite(pp.anim, g);
        g.setClip(0, 0, 176, 220);

        drawOutline(g, 2, 2, 36, 36);
        drawFrame(g, 0, 0,
                40, 40);

        // The thumbnail is built off-screen with a 2-pixel border, hence the -2 placement; the
        // cached mask is always 40x40.
        drawMaskedImage(g2, image, cornerIndices, x - 2, y - 2, 40, 40);

        setSpacingDefaults();
        // The label is skipped when soundEnabled is set or on screen state 3; its suffix depends on base.
        if (!soundEnabled) {
            if (ballSpeedX == 3)
                return true;

            String tt = getString(15204383);

            if (base == 1) {
                tt += " ^#";
            } else if (base == 2) {
                tt += " ^0";
            } else {
                tt += " ^*";
            }
            drawTextLine(tt, x + 18, y + 36 - 9, 2,
                    1, g2);
        }

        return true;

    }


    private static void drawTipBox(boolean anim) {
        int divider = 0, y, i;
        String lines[];
        int totalHeight = 0;
        int resourceId;
        int radix;
        // The animated box redraws the scene behind it, reserves 19 extra pixels for the closing
        // line and centres on y 110; otherwise it centres on y 121.
        if (anim) {
            if (ballSpeedY == 3) {

                drawTerrainView(screenGraphics, 176, 220);
            } else
                renderFrame(false);
            divider = 19;
            resourceId = zoomLevels[0];
            radix = 110;
        } else {
            resourceId = frameDelay + 242;
            radix = 121;
        }
        // The resource must be a String[] with at least the title line.
        lines = (String[]) resources[resourceId];

        // Empty lines take 8 pixels and others 11; the title line takes 8. For example, a title
        // plus two text lines without anim gives 22 + 24 = 46 high, with top 121 - 15 = 106.
        for (i = 1; i < lines.length; ++i)
            totalHeight += (lines[i].length() == 0 ? (8) : (11));
        totalHeight += 24 + divider;
        int top = radix - ((totalHeight - 16) >> 1);
        y = top;
        drawPanel(screenGraphics,
                88, radix, 170, totalHeight, 3, true);
        setSpacingDefaults();
        drawTextLine(lines[0], 88, y, 2,
                1, screenGraphics);
        y += 8;
        for (i = 1; i < lines.length; ++i) {
            drawTextLine(lines[i], 88, y, 2,
                    1, screenGraphics);
            y += (lines[i]
                    .length() == 0 ? (8) : (11));
        }
        if (anim) {
            drawTextLine(getString(15204400), 90, 110 + (totalHeight >> 1) - 11 - 9, 2, 1,
                    screenGraphics);
        }
        drawPage(top, resourceId);
    }


	private static void drawPage(int y, int resourceId) {
		if (resourceId == 248) {
			setAnimPosition(replayFrames, 88, y + 49);
			// ballX advances on every call, so this shows frame 0 for two calls and then frame 1
			// for two.
			drawAnim(replayFrames, (ballX++ & 3) < 2 ? 0 : 1, false, screenGraphics);
		} else if (resourceId == 246) {
			animations[6].drawModule(screenGraphics, 0, 80, y + 15, 0);
		} else if (resourceId == 253) {
			setAnimPosition(pathX, 71, y + 49);
			updateAndDrawSprite(pathX, screenGraphics);
			// Values from 1 to 9 and from 10 to 14 each add a two-line note. Values above 14 draw
			// no text.
			if (pathX[7] == 0) {
				drawTextLine(getString(15138854), 88, y + 19, 2, 1, screenGraphics);
			} else if (pathX[7] <= 9) {
				drawTextLine(getString(15138855), 88, y + 19, 2, 1, screenGraphics);
				drawTextLine(getString(15138851), 88, y + 96, 2, 1, screenGraphics);
				drawTextLine(getString(15138852), 88, y + 96 + 11, 2, 1, screenGraphics);
			} else if (pathX[7] <= 14) {
				drawTextLine(getString(15138856), 88, y + 19, 2, 1, screenGraphics);
				drawTextLine(getString(15138851), 88, y + 96, 2, 1, screenGraphics);
				drawTextLine(getString(15138853), 88, y + 96 + 11, 2, 1, screenGraphics);
			}
		} else if (resourceId == 243) {
			int[] ai2 = leadObject.anim;
			ai2[8] &= ~1;
			setAnimPosition(ai2, 42, y + 64);
			screenGraphics.setClip(8, y, 160, 220);
			updateAndDrawSprite(ai2, screenGraphics);
			// Values below 22 other than 0 share the middle caption; 22 and above get the last
			// one.
			if (ai2[7] == 0) {
				drawTextBlock(getString(15138857), 114, y + 64 - 20, 2, 1, false);
			} else if (ai2[7] < 22) {
				drawTextBlock(getString(15138858), 114, y + 64 - 20, 2, 1, false);
			} else {
				drawTextBlock(getString(15138859), 114, y + 64 - 20, 2, 1, false);
			}
		} else if (resourceId == 247) {
			screenGraphics.setClip(0, 0, 176, 220);
			Image gameImage = (Image) resources[77];
			// Anchor 20 is TOP | LEFT. The left 25x50 region is drawn again mirrored (transform 2)
			// at x 88, where the first copy's 25 columns end.
			screenGraphics.drawImage(gameImage, 63, y + 12, 20);
			screenGraphics.drawRegion(gameImage, 0, 0, 25, 50, 2, 88, y + 12, 20);
			drawTextLine(">2", 76, y + 12, 2, 1, screenGraphics);
			drawTextLine(">8", 100, y + 12 + 40, 2, 1, screenGraphics);
			drawTextLine(">4", 61, y + 12 + 20, 2, 2, screenGraphics);
			drawTextLine(">6", 115, y + 12 + 20, 2, 0, screenGraphics);
		} else if (resourceId == 252) {
			setAnimPosition(pathZ, 8, y + 45);
			screenGraphics.setClip(8, y, 160, 220);
			updateAndDrawSprite(pathZ, screenGraphics);
			drawTextBlock(getString(15138862), 128, y + 45 + 15, 2, 1, false);
		}
	}


	/** Theme 3 picks a theme from the time of day the first time, and at random afterwards. */
	private static void setTheme(int themeIndex) {
		if (themeIndex == 3 && hudMode == 1) {
			// Math.abs(x % 4) is 0..3, so this yields -1..2. A -1 falls to the default branch and
			// picks a theme by the clock, not at random.
			themeIndex = Math.abs(effectRandom.nextInt() % 4) - 1;
		} else if (themeIndex == 3) {
			// The first request for theme 3 yields theme 0 and sets hudMode to 1, so later
			// requests take the random branch above.
			hudMode = 1;
			themeIndex = 0;
		}
		spinX = themeIndex;
		switch (spinX) {
			case 0 :
				powerLevel = 0x3366FF;
				kickX = 0xBBEEFF;
				break;
			case 1 :
				powerLevel = 0x476D8D;
				kickX = 0xFFC861;
				break;
			case 2 :
				powerLevel = 0x222244;
				kickX = 0x225599;
				break;
			default :
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR);
				int dayTime = calendar.get(Calendar.AM_PM);
				int theme;
				// Calendar.HOUR runs 0..11 and AM_PM is 0 before noon. So 6:00-9:59 and
				// 18:00-21:59 give theme 1, 10:00-17:59 gives theme 0, and 22:00-5:59 gives theme
				// 2.
				if (dayTime == 0 && hour >= 6 && hour <= 9) {
					theme = 1;
				} else if (dayTime == 1 && hour >= 6 && hour <= 9) {
					theme = 1;
				} else if (dayTime == 0 && hour > 9) {
					theme = 0;
				} else if (dayTime == 1 && hour < 6) {
					theme = 0;
				} else {
					theme = 2;
				}
				// The chosen theme is always 0..2, so this recursion returns after one level.
				setTheme(theme);
				break;
		}
	}


	private static void drawBackground(Graphics g, int x, int y) {
		g.setColor(powerLevel);
		// The 60-row band plus the 106-row gradient cover 166 rows, the same height the stars are
		// scattered over.
		g.fillRect(x, y, 176, 60);
		fillGradient(g, x, y + 60, 176, 106, powerLevel, kickX, 106);
		if (spinX == 2) {
			// fixed seed so the stars stay in the same place every frame
			Random rng = new Random(-559038737L);
			// 19 passes of three stars each draw 57 points in three shades.
			for (int i = 18; i >= 0; i--) {
				g.setColor(0xFFFFFF);
				g.fillRect(Math.abs(rng.nextInt() % 176), y + Math.abs(rng.nextInt() % 166), 1, 1);
				g.setColor(0xC0C0C0);
				g.fillRect(Math.abs(rng.nextInt() % 176), y + Math.abs(rng.nextInt() % 166), 1, 1);
				g.setColor(0x808080);
				g.fillRect(Math.abs(rng.nextInt() % 176), y + Math.abs(rng.nextInt() % 166), 1, 1);
			}
		}
	}


	private static void tickRedraw() {
		long now = System.currentTimeMillis();
		if (now > lastTick + 5000L) {
			lastTick = now;
			anchorX++;
			// anchorX advances one step per 5 seconds and wraps from 265 to -88, so it stays
			// within -88..264.
			if (anchorX > 264) {
				anchorX = -88;
			}
			redrawAll = true;
		}
	}


	private static void drawPanel(Graphics g, int x, int y, int width, int height, int anchor, boolean full) {
		paintPanel(g, x, y, width, height, anchor, null, 0, full);
	}


	private static void drawPlainPanel(Graphics g, int x, int y, int width, int height, int anchor, boolean hasCorner) {
		drawLabeledPanelBody(g, x, y, width, height, anchor, null, 0, hasCorner);
	}


	private static void drawLabeledPanel(Graphics g, int x, int y, int width, int height, int anchor, String label, int style, boolean hasCorner) {
		drawLabeledPanelBody(g, x, y, width, height, anchor, label, style, hasCorner);
	}


	private static void drawLabeledPanelBody(Graphics g, int x, int y, int width, int height, int anchor, String label, int style, boolean hasCorner) {
		paintPanel(g, x, y, width, height, anchor, label, style, hasCorner);
		int innerX = alignX(x, width, anchor) + 1;
		// These offsets match the bevel frame tops paintPanel uses: 4 without a label and 18 with
		// one.
		int innerY = alignY(y, height, anchor) + (label == null ? 4 : 18);
		int cornerX = innerX - 2 + (width - 2) - (flagAnim.moduleSizes[0] & 0xFF);
		// This works out to py + height - 6, the top row of the bottom rail. The sprite origin
		// bytes, read unsigned, then place the corner sprite on that row.
		int cornerY = innerY + (height + (label == null ? -11 : -25)) + 1;
		flagAnim.drawModule(g, 0, cornerX, cornerY - (flagAnim.moduleSizes[1] & 0xFF), 0);
	}


	private static void drawPanelFrame(Graphics g, int x, int y, int width, int height, int anchor, String label, int style, boolean hasCorner) {
		paintPanel(g, x, y, width, height, anchor, label, style, hasCorner);
	}


	private static void drawFramedSprite(Graphics g, int x, int y, int width, int height, int anchor, Sprite sprite, int frame) {
		int px = alignX(x, width, anchor);
		int py = alignY(y, height, anchor);
		g.setClip(0, 0, 176, 220);
		// px and py are already aligned, so anchor 0 keeps paintPanel from shifting the panel a
		// second time.
		paintPanel(g, px, py, width, height, 0, null, 0, false);
		g.setClip(0, 0, 176, 220);
		sprite.drawFrame(g, frame, px, py, 0, 0, 0);
	}


	private static void paintPanel(Graphics g, int x, int y, int width, int height, int anchor, String label, int style, boolean hasCorner) {
		int bw = width;
		int bh = height;
		int px = alignX(x, bw, anchor);
		int py = alignY(y, bh, anchor);
		if (hasCorner) {
			// This clip stays in place after paintPanel returns, so later drawing is confined to
			// the panel. That includes the corner sprite in drawLabeledPanelBody.
			g.setClip(px, py, bw, bh);
		}
		drawTopRail(g, px, py, bw);
		drawBottomRail(g, px, py + bh - 6, bw);
		if (label != null) {
			drawHeaderBox(g, px + 1, py + 4, bw - 2, label, style);
			// Both branches end the bevel frame at py + bh - 7, one row above the bottom rail at
			// py + bh - 6. With a label, the 15-row header sits above the frame.
			drawBevelFrame(g, px + 1, py + 18, bw - 2, bh - 25);
		} else {
			drawBevelFrame(g, px + 1, py + 4, bw - 2, bh - 11);
		}
	}


	private static void drawBevelFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(0);
		g.drawLine(x - 1, y, x - 1, y + h);
		g.setColor(0xFAA66B);
		g.drawLine(x, y, x, y + h);
		g.setColor(0xB63D0A);
		g.drawLine(x + 1, y, x + 1, y + h);
		g.setColor(0);
		g.drawLine(x + w, y, x + w, y + h);
		g.setColor(0xFAA66B);
		g.drawLine(x + w - 1, y, x + w - 1, y + h);
		g.setColor(0xB63D0A);
		g.drawLine(x - 2 + w, y, x - 2 + w, y + h);
		// drawLine includes both end points, so the side lines are h + 1 pixels tall and the inner
		// fill uses h + 1 to match. The fill spans the columns between the three-line borders on
		// each side.
		fillPanelGradient(g, x + 2, y, w - 4, h + 1);
	}


	private static void fillPanelGradient(Graphics g, int x, int y, int w, int h) {
		saveClip(g);
		g.setClip(x, y, w, h);
		fillGradient(g, x, y, w, h, 0xFEFEFE, 0xA4A4A4, 16);
		restoreClip(g);
	}


	private static void drawHeaderBox(Graphics g, int x, int y, int w, String caption, int style) {
		int defaultWord;
		g.setColor(0x4D2107);
		g.fillRect(x, y, w, 15);
		g.setColor(0);
		g.drawLine(x - 1, y, x - 1, y + 15);
		g.setColor(0xFAA66B);
		g.drawLine(x, y, x, y + 15);
		g.setColor(0xB63D0A);
		g.drawLine(x + 1, y, x + 1, y + 15);
		g.setColor(0);
		g.drawLine(x + w, y, x + w, y + 15);
		g.setColor(0xFAA66B);
		g.drawLine(x + w - 1, y, x + w - 1, y + 15);
		g.setColor(0xB63D0A);
		g.drawLine(x - 2 + w, y, x - 2 + w, y + 15);
		if (caption != null) {
			String text = '\\' + caption;
			switch (style) {
				default :
					defaultWord = 4;
					drawTextLine(text, x + defaultWord, y + 3, 2, 0, screenGraphics);
					break;
				case 2 :
					defaultWord = 4;
					drawTextLine(text, x + w - defaultWord, y + 3, 2, 2, screenGraphics);
					break;
				case 1 :
					defaultWord = 1;
					drawTextLine(text, x + defaultWord + (w >> 1), y + 3, 2, 1, screenGraphics);
					break;
			}
		}
	}


	private static void drawTopRail(Graphics g, int x, int y, int w) {
		saveClip(g);
		int rw = (w >> 1) + 1;
		g.clipRect(x, y, rw, 4);
		crowdAnim.drawFrame(g, 5, x, y, 0, 0, 0);
		restoreClip(g);
		// clipRect intersects with the current clip, so the clip saved above must be restored
		// before the right half. Otherwise the two disjoint halves would leave nothing visible.
		// With w = 10 the left clip covers x..x+5 and the right covers x+6..x+10.
		g.clipRect(x + (w >> 1) + 1, y, w >> 1, 4);
		crowdAnim.drawFrame(g, 6, x + w, y, 0, 0, 0);
		restoreClip(g);
	}


	private static void drawBottomRail(Graphics g, int x, int y, int w) {
		saveClip(g);
		int rw = (w >> 1) + 1;
		g.clipRect(x, y, rw, 6);
		crowdAnim.drawFrame(g, 2, x, y, 0, 0, 0);
		restoreClip(g);
		g.clipRect(x + (w >> 1) + 1, y, w >> 1, 6);
		crowdAnim.drawFrame(g, 3, x + w, y, 0, 0, 0);
		restoreClip(g);
	}


	private static void drawOutline(Graphics g, int x, int y, int w, int h) {
		g.setColor(0);
		g.drawRect(x - 2, y - 2, w + 3, h + 3);
		g.setColor(0xFEFEFE);
		g.drawRect(x - 1, y - 1, w + 1, h + 1);
	}


	private static void drawFilledOutline(Graphics g, int x, int y, int w, int h) {
		g.setColor(0);
		g.fillRect(x - 2, y - 2, w + 4, h + 4);
		g.setColor(0xFEFEFE);
		g.fillRect(x - 1, y - 1, w + 2, h + 2);
	}


	private static void drawCursorRail(Graphics g, int x, int y, int w) {
		drawRail(g, x, y, w, 12);
	}


	private static void drawRail(Graphics g, int x, int y, int w, int h) {
		saveClip(g);
		// For the default h of 12 this puts the rail one row above y.
		int yy = y + (h - 12 - 2 >> 1);
		g.clipRect(x, yy, (w >> 1) + 1, h);
		crowdAnim.drawFrame(g, 7, x, yy, 0, 0, 0);
		restoreClip(g);
		// Starting the right half at (w + 1) >> 1 overlaps the halves by one column for even w.
		// With w = 10 the left half covers x..x+5 and the right half covers x+5..x+9.
		g.clipRect(x + (w + 1 >> 1), yy, w >> 1, h);
		crowdAnim.drawFrame(g, 8, x + w, yy, 0, 0, 0);
		restoreClip(g);
	}


	private static void drawSmallRail(Graphics g, int x, int y, int w) {
		drawSmallRailBody(g, x, y, w, 10);
	}


	private static void drawSmallRailBody(Graphics g, int x, int y, int w, int h) {
		saveClip(g);
		int yy = y + (h - 10 >> 1);
		g.clipRect(x, yy, (w >> 1) + 1, 10);
		crowdAnim.drawFrame(g, 0, x, yy, 0, 0, 0);
		restoreClip(g);
		g.clipRect(x + (w + 1 >> 1), yy, w >> 1, 10);
		crowdAnim.drawFrame(g, 1, x + w, yy, 0, 0, 0);
		restoreClip(g);
	}


	private static void drawGauge(Graphics g, int x, int y, int w, int h, boolean full, int color) {
		saveClip(g);
		// A color of -1 selects the image fill instead of a solid colour.
		if (color != -1) {
			g.setColor(color);
			g.fillRect(x, y, w, h);
		} else {
			drawImageAt(g, x, y, w, h, 0, 0);
		}
		if (full) {
			g.clipRect(x, y, w, h);
			crowdAnim.drawFrame(g, 4, x, y + (h - 10 >> 1), 0, 0, 0);
		}
		restoreClip(g);
	}


	/** Anchor bit 1 centres horizontally, bit 8 aligns to the right edge. */
	private static int alignX(int x, int w, int anchor) {
		if ((anchor & 1) != 0) {
			// (w + 1) >> 1 rounds half up, so w = 5 moves x back by 3. Bit 1 is checked first and
			// wins over bit 8.
			return x - (w + 1 >> 1);
		}
		if ((anchor & 8) != 0) {
			return x - w;
		}
		return x;
	}


	/** Anchor bit 2 centres vertically, bit 0x20 aligns to the bottom edge. */
	private static int alignY(int y, int h, int anchor) {
		if ((anchor & 2) != 0) {
			// This rounds the same way as alignX, and bit 2 wins over 0x20.
			return y - (h + 1 >> 1);
		}
		if ((anchor & 0x20) != 0) {
			return y - h;
		}
		return y;
	}


	private static void drawRankCard(Graphics g, int x, int y, int rank, String name, int theme) {
		// The variant set here stays on cameraAnim for later draws.
		cameraAnim.paletteIndex = rank;
		cameraAnim.drawFrame(g, 0, x, y, 0, 0, 0);
		int nameX = x + 12 + 1;
		int nameY = y + 2;
		drawTextLine("^" + teamNames[rank], nameX, nameY, 2, 1, screenGraphics);
		cameraAnim.drawFrame(g, 1, x + 25 + 1, y + 11, 0, 0, 0);
		drawTextLine(name, x + 25 + 1, y + 1, 2, 0, screenGraphics);
		if (theme == 5 || theme == 4) {
			glowAnim.drawFrame(g, theme, x + 74, y, 0, 0, 0);
		}
	}


	private static void drawNameBox(Graphics g, int x, int y, int boxIndex, int textId, String text) {
		int w;
		if (boxIndex == 1) {
			glowAnim.drawFrame(g, 1, x, y, 0, 0, 0);
			w = 57;
		} else if (boxIndex == 2) {
			glowAnim.drawFrame(g, 2, x, y, 0, 0, 0);
			w = 86;
		} else {
			glowAnim.drawFrame(g, 0, x, y, 0, 0, 0);
			// Any boxIndex other than 1 or 2 uses the 28-pixel box. Text is centred on half the
			// box width.
			w = 28;
		}
		if (textId != -1) {
			drawTextLine(getString(textId), x + (w >> 1), y + 2, 2, 1, screenGraphics);
		}
		if (text != null) {
			drawTextLine(text, x + (w >> 1), y + 12, 2, 1, screenGraphics);
		}
	}


	private static void drawStaminaBox(Graphics g, int x, int y) {
		drawNameBox(g, x, y, 2, 15138826, null);
		drawStatBar(x + 7, y + 12, 72, 9);
	}


	private static void drawTopBar(Graphics g) {
		// This limits drawing to the top 14 rows; drawSummary resets it to the full screen before
		// drawing its marker.
		g.setClip(0, 0, 176, 14);
		drawStatValue(g, 1, 1, awayFouls);
		drawStatValue(g, 38, 1, homeFouls);
		drawSummary(g, 76, 1);
	}


	private static void drawStatValue(Graphics g, int x, int y, int team) {
		// team indexes hints, scores and the cameraAnim variant, so it must be valid for all
		// three.
		drawStatRow(g, x, y, team, teamNames[team], "" + eventTimes[team]);
	}


	private static void drawStatRow(Graphics g, int x, int y, int iconIndex, String tag, String value) {
		cameraAnim.paletteIndex = iconIndex;
		cameraAnim.drawFrame(g, 0, x, y, 0, 0, 0);
		String text = "^" + tag;
		int localY = y + 2;
		glowAnim.drawFrame(g, 3, x + 23, y, 0, 0, 0);
		drawTextLine(text, x + 13, localY, 2, 1, screenGraphics);
		drawTextLine(value, x + 30, localY, 2, 1, screenGraphics);
	}


	private static void drawInfo(int iconIndex) {
		drawImageAt(screenGraphics, 115, 1, 60, 13, 0, 0);
		if (iconIndex == 4) {
			drawTextLine("^" + scrollMax, 170, 3, 2, 1, screenGraphics);
		} else if (iconIndex == 2) {
			drawTextLine("^" + scrollSpeed, 158, 3, 2, 1, screenGraphics);
		} else if (iconIndex == 1) {
			String armorText = "^" + pageIndex + " " + getString(15204366);
			if (pageIndex >= 2) {
				armorText = armorText + "S";
			}
			drawTextLine(armorText, 150, 3, 2, 2, screenGraphics);
		}
	}


	private static void drawSummary(Graphics g, int x, int y) {
		selectionAnim.drawFrame(g, 0, x, y, 0, 0, 0);
		int dashX = x + 88;
		drawTextLine("-", dashX, y + 2, 2, 1, screenGraphics);
		drawTextLine("" + scrollSpeed, x + 82, y + 2, 2, 1, screenGraphics);
		drawTextLine("" + scrollMax, x + 94, y + 2, 2, 1, screenGraphics);
		String armorText = pageIndex + " " + getString(15204366);
		if (pageIndex >= 2) {
			armorText = armorText + "S";
		}
		drawTextLine(armorText, x + 99 - 25, y + 2, 2, 2, screenGraphics);
		// Two pageCount steps share one number: 1 and 2 show 1st, and 3 and 4 show 2nd. The
		// parity of pageCount also picks the marker offset below.
		int bannerCount = pageCount + 1 >> 1;
		String rankSuffix;
		// Only 1, 2 and 3 get their own suffix; every other value uses "th".
		switch (bannerCount) {
			case 1 :
				rankSuffix = bannerCount + "st";
				break;
			case 2 :
				rankSuffix = bannerCount + "nd";
				break;
			case 3 :
				rankSuffix = bannerCount + "rd";
				break;
			default :
				rankSuffix = bannerCount + "th";
				break;
		}
		String text = rankSuffix;
		drawTextLine(text, x + 12, y + 2, 2, 0, screenGraphics);
		screenGraphics.setClip(0, 0, 176, 220);
		drawArrow(x + 6, y + ((pageCount & 1) == 0 ? 4 : 8), 4, (pageCount & 1) == 0 ? 2 : 0, 0, 0xFFFFFF, true);
	}


	private static void drawStatusRow(Graphics g) {
		drawStatRow(g, 28, 1, 0, getString(14942229), "" + getDerbyHomeRuns());
		drawStatRow(g, 65, 1, 0, getString(14942230), "" + weather);
		drawDifficultyCell(g, 102, 1);
	}


	private static void drawDifficultyCell(Graphics g, int x, int y) {
		selectionAnim.drawFrame(g, 1, x, y, 0, 0, 0);
		drawTextLine(getString(14942228), x + 3, y + 2, 2, 0, screenGraphics);
		drawTextLine("" + difficulty, x + 45 - 4, y + 2, 2, 2, screenGraphics);
	}


	private static void clipTopBar(Graphics g) {
		g.setClip(0, 0, 176, 13);
	}


	private static void drawTooltip(String text, int x, int y, int anchor) {
		// The box is never narrower than the width textWidth returns for "999 FEET", so short text
		// does not shrink it.
		int w = textWidth("999 FEET");
		if (w < textWidth(text)) {
			w = textWidth(text);
		}
		int boxW = 15 + w;
		screenGraphics.setClip(0, 0, 176, 220);
		// The fill is one pixel narrower and shorter than the frame drawn next. Both are centred
		// on x, with half the width rounded up.
		fillTwoToneRect(x - (boxW + 1 >> 1), y, boxW - 1, 14);
		drawShadowFrame(x - (boxW + 1 >> 1), y, boxW, 15);
		// Anchor 2 aligns the text end to the right edge of the text span and anchor 0 aligns its
		// start to the left edge. Either way the text stays within the span centred on x.
		if (anchor == 2) {
			x += w >> 1;
		} else if (anchor == 0) {
			x -= w >> 1;
		}
		drawTextLine(text, x, y + 3, 2, anchor, screenGraphics);
	}


  private static void initAbout() {
    loadUnit(227);
    finishLoad();
    resetInputFlags();
    frameDelay = 14876672;
    musicEnabled = false;
    ballX = 0;
    saveTitle = null;
    inputDelay = 19;
  }


  private static void exitAbout() {
    loadHint(227);
    finishLoad();
    ballX = 5;
    setScreenType(2, 1);
  }


  // Pages advance on their own after 150 ticks or on a forward key.
  private void updateAbout() {
    // Forward keys or the 150-tick timeout move to the next page, back keys to the previous one.
    // Both clamp to the 8 ids 14876672..14876679 and restart the timer.
    if (++ballX > 150 || (cornerCount & 0x5000c0) != 0) {
      frameDelay++;
      if (frameDelay > 14876679) {
        frameDelay = 14876679;
      }

      ballX = 0;
      musicEnabled = false;
    } else if ((cornerCount & 0x80020) != 0) {
      frameDelay--;
      if (frameDelay < 14876672) {
        frameDelay = 14876672;
      }

      ballX = 0;
      musicEnabled = false;
    } else if ((cornerCount & 0x10000) != 0) {
      exitAbout();
      return;
    }

    if (!musicEnabled) {
      drawScreen(524288);
      // Page number is the id offset plus one, e.g. 14876674 gives page 3 of 8.
      drawPageCounter(frameDelay - 14876672 + 1, 1, 8);
      String s1 = getString(frameDelay);
      // Only the first page gets the application version appended.
      if (frameDelay == 14876672) {
        s1 = s1
            + GloftBB08.instance.getAppProperty("MIDlet-Version");
      }
      
      // Lines are counted before the version is appended. Height is 16 plus 11 per line, e.g. 4
      // lines gives 60.
      int i = countTokens(getString(frameDelay));
      int j = 16 + 11 * i;
      
      drawPlainPanel(screenGraphics, 88, 121, 150, j, 3, true);
      drawTextBlock(s1, 88, 121, 2, 1, true);
      musicEnabled = true;
    }
  }


  // Loads the illustrated guide one step per call.
  private static void loadGuide() {
    loadHint(4);
    keeperAnim = null;
    // The old map reference is cleared before collecting so its memory can be reclaimed before the
    // next sprite loads.
    System.gc();
    keeperAnim = loadLayer(5, 0, true);
    keeperAnim.prepareModules(0, 0, -1, -1);
    keeperAnim.clearRawData();
    finishLoad();
    saveTitle = null;
    drawScreen(0);
    musicEnabled = true;
    // The post-increment runs steps 1 to 6 on successive calls. Step 0 and anything past 6 only
    // redraw the loading bar.
    switch (ballX++) {
      case 1:
        for (int idx = 0; idx < 13; idx++) {
          loadUnit(242 + idx);
        }

        loadUnit(77);
        finishLoad();
        break;

      case 2:
        initAnimState(pathX);
        initAnimState(pathY);
        pathZ = createAnimStateAt(27, 37);
        animations[37].prepareModules(0, 0, -1, -1);
        animations[37].clearRawData();
        queueAnimLooping(pathZ, 0);
        queueAnimLooping(pathX, 3);
        break;

      case 3:
        replayFrames = createAnimStateAt(43, 9);
        animations[6] = loadLayer(1, 0, true);
        break;

      case 4:
        loadPalette();
        break;

      case 5:
        leadObject = new Sprite2(14, 4480, 19840, 0, 0, false, false);
        animations[1] = loadLayer(7, 0, false);
        // drawAnim draws layer 18 over every layer-1 frame.
        animations[18] = loadLayer(11, 0, false);
        queueAnimLooping(leadObject.anim, 7);
        break;

      case 6:
        resetInputFlags();
        frameDelay = 0;
        musicEnabled = false;
        // Step 6 hands control to the guide page loop.
        inputDelay = 21;
        break;

      default:
        break;
    }

    drawMeter(110, 6, 15138816, false, 0);
  }


  private static void exitGuide() {
    loadHint(6);
    keeperAnim = null;
    System.gc();
    keeperAnim = loadLayer(4, 0, true);
    keeperAnim.prepareModules(1, 0, -1, -1);
    keeperAnim.paletteIndex = 1;
    keeperAnim.clearRawData();
    finishLoad();
    animations[6] = null;
    removeSprite(replayFrames);
    replayFrames = null;
    // Releases the 13 page resources and resource 77 loaded in step 1 of loadGuide.
    for (int idx = 0; idx < 13; idx++) {
      loadHint(242 + idx);
    }

    loadHint(77);
    animations[1] = null;
    leadObject = null;
    animations[37] = null;
    pathZ = null;
    finishLoad();
    ballX = 5;
    setScreenType(2, 1);
  }


  private static void initHelp() {
    loadHint(4);
    keeperAnim = null;
    System.gc();
    keeperAnim = loadLayer(6, 0, true);
    keeperAnim.prepareModules(0, 0, -1, -1);
    keeperAnim.clearRawData();
    finishLoad();
    loadUnit(241);
    finishLoad();
    resetInputFlags();
    frameDelay = 15794176;
    musicEnabled = false;
    ballX = 0;
    saveTitle = null;
    inputDelay = 23;
  }


  private void updateHelp() {
    // Same paging as About over the 14 ids 15794176..15794189.
    if (++ballX > 150 || (cornerCount & 0x5000c0) != 0) {
      frameDelay++;
      if (frameDelay > 15794189) {
        frameDelay = 15794189;
      }

      ballX = 0;
      musicEnabled = false;
    } else if ((cornerCount & 0x80020) != 0) {
      frameDelay--;
      if (frameDelay < 15794176) {
        frameDelay = 15794176;
      }

      ballX = 0;
      musicEnabled = false;
    } else if ((cornerCount & 0x10000) != 0) {
      exitHelp();
      return;
    }

    if (!musicEnabled) {
      drawScreen(524288);
      drawPageCounter(frameDelay - 15794176 + 1, 1, 14);
      String s1 = getString(frameDelay);
      int i = countTokens(s1);
      // The panel is at least 5 lines tall: 16 + 11*5 = 71.
      if (i < 5) {
        i = 5;
      }

      int j = 16 + 11 * i;
      
      drawPanel(screenGraphics, 88, 135, 160, j, 3, true);
      // Text starts 5 pixels below the panel top, e.g. height 71 gives 135 - 35 + 5 = 105.
      drawTextBlock(s1, 17, 135 - (j >> 1) + 5, 2, 0, false);
      musicEnabled = true;
    }

  }


  private static void exitHelp() {
    loadHint(6);
    keeperAnim = null;
    System.gc();
    keeperAnim = loadLayer(4, 0, true);
    keeperAnim.prepareModules(1, 0, -1, -1);
    keeperAnim.paletteIndex = 1;
    keeperAnim.clearRawData();
    finishLoad();
    loadHint(241);
    finishLoad();
    ballX = 5;
    setScreenType(2, 1);
  }


  private void updateGuide() {
    // k keeps the page shown before input, so palettes are reapplied only when the page actually
    // changed.
    int k = frameDelay;
    if ((cornerCount & 0x5000c0) != 0) {
      frameDelay++;
      // 13 guide pages, 0..12. Unlike About and Help, this loop has no timer.
      if (frameDelay >= 13) {
        frameDelay = 12;
      }

      musicEnabled = false;
    } else if ((cornerCount & 0x80020) != 0) {
      frameDelay--;
      if (frameDelay < 0) {
        frameDelay = 0;
      }

      musicEnabled = false;
    } else if ((cornerCount & 0x10000) != 0) {
      exitGuide();
      return;
    }

    if (frameDelay != k) {
      queueAnimLooping(leadObject.anim, 7);
      queueAnimLooping(pathX, 3);
      queueAnimLooping(pathZ, 0);
    }

    if (!musicEnabled) {
      drawScreen(524288);
      drawPageCounter(frameDelay + 1, 1, 13);
    }

    // These pages are animated and are redrawn every frame.
    if (!musicEnabled || frameDelay == 1 || frameDelay == 6 || frameDelay == 10 || frameDelay == 11) {
      drawTipBox(false);
    }

    musicEnabled = true;
  }


  // Draws the page arrows and the "current/total" page counter.
  private static void drawPageCounter(int page, int firstPage, int lastPage) {
    // The first arrow is skipped on page firstPage and the second on page lastPage.
    if (page != firstPage) {
      animations[7].drawModule(screenGraphics, 10, 5, 20, 1);
    }

    if (page != lastPage) {
      animations[7].drawModule(screenGraphics, 10, 41, 20, 0);
    }

    drawTextLine("\\" + page + "/" + lastPage, 26, 20, 2, 1, screenGraphics);
  }


  private static void initOptions() {
    saveTitle = null;
    saveNames = new String[6];
    saveInfo = new String[6][];
    saveData = new byte[6];
    saveNames[0] = getString(15466506);
    // Rows 1 and 2 share row 0's two labels, and rows 4 and 5 share row 3's. saveData holds
    // the chosen label index for each row.
    saveInfo[0] = new String[] {
      getString(15466518),
      getString(15466517)
    };
    saveData[0] = (byte)(zooming ? 1 : 0);
    saveNames[1] = getString(15466515);
    saveInfo[1] = saveInfo[0];
    saveData[1] = (byte)(screenDirty ? 1 : 0);
    saveNames[2] = getString(15466534);
    saveInfo[2] = saveInfo[1];
    saveData[2] = (byte)(hudDirty ? 1 : 0);   
    saveNames[3] = getString(15466507);
    saveInfo[3] = new String[] {
      getString(15466521),
      getString(15466522)
    };
    // A sound row reads 1 whenever its volume is nonzero.
    saveData[3] = (byte)(activeTrack == 0 ? 0 : 1);
    saveNames[4] = getString(15466508);
    saveInfo[4] = saveInfo[3];
    saveData[4] = (byte)(gameState == 0 ? 0 : 1);
    saveNames[5] = getString(15466530);
    saveInfo[5] = saveInfo[4];
    saveData[5] = barIndex;
    musicEnabled = false;
    teamScores[0] = 0;
    ballX = 0;
    // Only an inputDelay of 3 advances; other callers keep their state.
    if (inputDelay == 3) {
      inputDelay = 4;
    }
  }


  private static void updateOptions() {
    if (!musicEnabled) {
      // Context 2 draws a plain background with no title. Other contexts draw the game screen
      // under an overlay and show the title held in show.
      if (inputMode == 2) {
        drawScreen(1);
      } else {
        renderFrame(false);
        showHeader(1, true);
      }
    }

    String s1;
    if (inputMode == 2) {
      s1 = null;
    } else {
      s1 = saveTitle;
    }
    drawOptionMenu(25, 110, 125, 12, true, s1);
    musicEnabled = true;
    updateOptionValues();
    if ((cornerCount & 0x1800a0) != 0) {
      if (teamScores[0] == 3) {
        // Sound rows take effect at once: volume 0 or 100, then a sample plays when the row was
        // turned on.
        setSfxVolume(saveData[3] == 0 ? 0 : 100);
        stopPlayersSafely();
        if (saveData[3] != 0) {
          System.out.println("FX volume == " + activeTrack);
          playTrack(30, true);
          playTrack(3, true);
        }
      }
      if (teamScores[0] == 4) {
        setMusicVolume(saveData[4] == 0 ? 0 : 100);
        if (gameState == 0) {
          stopPlayersSafely();
        } else {
          stopPlayersSafely();
          if (saveData[4] != 0) {
            System.out.println("Music volume == " + gameState);
            playTrack(30, true);
            playTrack(21, true);
          }
        }
      }
      if (teamScores[0] == 5) {
        barIndex = saveData[5];
        // Turning vibration on gives a short test vibration, as the sound rows play a sample, and
        // returns without handling anything else.
        if (barIndex != 0) {
          GloftBB08.display.vibrate(200);
          return;
        } 
      }
    } else if ((cornerCount & 0x8000) != 0) {
      boolean enabled;
      if (saveData[0] == 0) {
        enabled = false;
      } else {
        // zoomIndex restarts only when the toggle goes from off to on.
        if (!zooming) {
          zoomIndex = 0;
        }
        enabled = true;
      }
      zooming = enabled;
      screenDirty = saveData[1] == 1;
      hudDirty = saveData[2] == 1;
      saveSettings();
      saveNames = null;
      saveInfo = null;
      saveData = null;
      seasonResults = null;
      // Context 2 returns to state 2; any other context moves on to state 25.
      if (inputMode == 2) {
        playTrack(15, false);
        setScreenType(2, 1);
        return;
      }
      teamScores[0] = 0;
      ballSpeedX = 25;
    }
  }


  private static void buildCheatMenu() {
    // 7 rows in mode 5 (3 derby rows plus 4 shared) and 15 otherwise (11 plus 4 shared). The
    // shared rows start at index 3 or 11 and fill the arrays exactly, ending at 6 or 14.
    int count = dialogX == 5 ? 7 : 15;
    saveTitle = "CHEAT MENU";
    saveNames = new String[count];
    saveInfo = new String[count][];
    saveData = new byte[count];
    // Each row holds {action code, own row index}. Single-label numeric rows keep saveData at
    // 0 and show their value in their only label.
    seasonResults = new byte[count][2];
    int index;

    if (dialogX == 5) {
      saveNames[0] = "Unlimited Outs";
      saveInfo[0] = new String[] {getString(15466518), getString(15466517)};
      saveData[0] = (byte)(loaded ? 1 : 0);
      seasonResults[0][0] = 12;
      seasonResults[0][1] = 0;
      saveNames[1] = "Outs";
      saveInfo[1] = new String[] {"" + weather};
      saveData[1] = 0;
      seasonResults[1][0] = 30;
      seasonResults[1][1] = 1;
      saveNames[2] = "HomeRuns";
      saveInfo[2] = new String[] {
        "" + commentaryLines[difficulty - 1][matchLength]
      };
      saveData[2] = 0;
      seasonResults[2][0] = 31;
      seasonResults[2][1] = 2;
      index = 3;
    } else {
      saveNames[0] = "Runner on first";
      saveInfo[0] = new String[] {
        getString(15466518),
        getString(15466517)
      };
      // A runner toggle starts at 1 only when a unit of that base type exists. The action rewrites
      // the runners from the toggle every frame, not only when it changes.
      saveData[0] = (byte)(findRunnerAt(1, null) != null ? 1 : 0);
      seasonResults[0][0] = 0;
      seasonResults[0][1] = 0;
      saveNames[1] = "Runner on second";
      saveInfo[1] = new String[] {
        getString(15466518),
        getString(15466517)
      };
      saveData[1] = (byte)(findRunnerAt(2, null) != null ? 1 : 0);
      seasonResults[1][0] = 1;
      seasonResults[1][1] = 1;
      saveNames[2] = "Runner on third";
      saveInfo[2] = new String[] {
        getString(15466518),
        getString(15466517)
      };
      saveData[2] = (byte)(findRunnerAt(3, null) != null ? 1 : 0);
      seasonResults[2][0] = 2;
      seasonResults[2][1] = 2;
      saveNames[3] = "Unlimited Outs";
      saveInfo[3] = new String[] {
        getString(15466518),
        getString(15466517)
      };
      saveData[3] = (byte)(loaded ? 1 : 0);
      seasonResults[3][0] = 12;
      seasonResults[3][1] = 3;
      saveNames[4] = "Outs";
      saveInfo[4] = new String[] {
        "0",
        "1",
        "2"
      };
      saveData[4] = (byte)Math.min(pageIndex, 2);
      seasonResults[4][0] = 3;
      seasonResults[4][1] = 4;
      saveNames[5] = "Strikes";
      saveInfo[5] = new String[] {
        "0",
        "1",
        "2"
      };
      saveData[5] = (byte)Math.min(scrollMax, 2);
      seasonResults[5][0] = 4;
      seasonResults[5][1] = 5;
      saveNames[6] = "Balls";
      saveInfo[6] = new String[] {
        "0",
        "1",
        "2",
        "3"
      };
      saveData[6] = (byte)Math.min(scrollSpeed, 3);
      seasonResults[6][0] = 5;
      seasonResults[6][1] = 6;
      saveNames[7] = "Player Score";
      saveInfo[7] = new String[] {
        "" + eventTimes[0]
      };
      saveData[7] = 0;
      seasonResults[7][0] = 6;
      seasonResults[7][1] = 7;
      saveNames[8] = "CPU Score";
      saveInfo[8] = new String[] {
        "" + eventTimes[1]
      };
      saveData[8] = 0;
      seasonResults[8][0] = 7;
      seasonResults[8][1] = 8;
      saveNames[9] = "Next Pitch";
      saveInfo[9] = new String[] {
        "FastBall",
        "Slider",
        "CurveBall",
        "ChangeUp",
        "SuperFB",
        "ScrewBall",
        "Knuckle",
        "Splitter",
        "Random"
      };
      // loadSteps indexes the list above, and 8 is its last entry, "Random". Case 13 clears
      // saving only for that choice.
      saveData[9] = (byte)loadSteps;
      seasonResults[9][0] = 13;
      seasonResults[9][1] = 9;
      saveNames[10] = "Pitch Center";
      saveInfo[10] = new String[] {
        getString(15466518),
        getString(15466517)
      };
      saveData[10] = (byte)(loadFailed ? 1 : 0);
      seasonResults[10][0] = 14;
      seasonResults[10][1] = 10;
      index = 11;
    }
    saveNames[index] = "Hardcode Hit";
    saveInfo[index] = new String[] {
      getString(15466518),
      getString(15466517)
    };
    saveData[index] = (byte)(loading ? 1 : 0);
    seasonResults[index][0] = 8;
    seasonResults[index][1] = (byte)index;
    index++;
    saveNames[index] = "Ball Power";
    saveInfo[index] = new String[] {
      "" + loadStep
    };
    saveData[index] = 0;
    seasonResults[index][0] = 9;
    seasonResults[index][1] = (byte)index;
    index++;
    saveNames[index] = "Vertical Angle";
    saveInfo[index] = new String[] {
      "" + loadProgress
    };
    saveData[index] = 0;
    seasonResults[index][0] = 10;
    seasonResults[index][1] = (byte)index;
    index++;
    saveNames[index] = "Horizontal Angle";
    saveInfo[index] = new String[] {
      "" + loadTarget
    };
    saveData[index] = 0;
    seasonResults[index][0] = 11;
    seasonResults[index][1] = (byte)index;
    musicEnabled = false;
    teamScores[0] = 0;
    ballX = 0;

  }


  private static void updateCheatMenu() {
    if (!musicEnabled) {
      renderFrame(false);
      showHeader(1, true);
    }
    drawOptionMenu(15, 110, 145, 12, true, saveTitle);
    musicEnabled = true;
    updateOptionValues();
    if ((cornerCount & 0x8000) != 0) {
      // The arrays are dropped before returning, and the return keeps the code below from indexing
      // them.
      saveNames = null;
      saveInfo = null;
      saveData = null;
      seasonResults = null;
      teamScores[0] = 0;
      ballSpeedX = 25;
      return;
    }

    int i = 0;
    // Runs every frame after input. The row's action is applied even with no key down, so toggles
    // and outs/strikes/balls always mirror saveData.
    byte action = seasonResults[teamScores[0]][0];
    if ((cornerCount & 0x100080) != 0) {
      i = 1;
    } else if ((cornerCount & 0x80020) != 0) {
      i = -1;
    } else if (action == 9 || action == 10 || action == 11) {
      // Numeric cheats also accept larger steps.
      if ((cornerCount & 0x10) != 0) {
        i = 10;
      } else if ((cornerCount & 4) != 0) {
        i = -10;
      } else if ((cornerCount & 0x400) != 0) {
        i = 100;
      } else if ((cornerCount & 0x100) != 0) {
        i = -100;
      }
    }

    int row = seasonResults[teamScores[0]][1];
    switch (action) {
      case 0:
        if (saveData[row] == 1) {
          spawnActor(1);
        } else {
          despawnActor(1);
        }
        break;

      case 1:
        if (saveData[row] == 1) {
          spawnActor(2);
        } else {
          despawnActor(2);
        }
        break;

      case 2:
        if (saveData[row] == 1) {
          spawnActor(3);
        } else {
          despawnActor(3);
        }
        break;

      case 3:
        // The choice index equals the count shown, e.g. index 2 is "2".
        pageIndex = saveData[row];
        break;

      case 4:
        scrollMax = saveData[row];
        break;

      case 5:
        scrollSpeed = saveData[row];
        break;

      case 6:
        if (eventTimes[0] < 99) {
          eventTimes[0] += i;
        }
        saveInfo[row][0] = "" + eventTimes[0];
        break;

      case 7:
        if (eventTimes[1] < 99) {
          eventTimes[1] += i;
        }
        saveInfo[row][0] = "" + eventTimes[1];
        break;

      case 8:
        loading = saveData[row] == 1;
        break;

      case 9:
        // Clamped to 0..20000 after the step, so a -100 at 30 gives 0.
        loadStep += i;
        if (loadStep < 0) {
          loadStep = 0;
        } else if (loadStep > 20000) {
          loadStep = 20000;
        }
        saveInfo[row][0] = "" + loadStep;
        break;

      case 10:
        loadProgress += i;
        if (loadProgress < -180) {
          loadProgress = -180;
        } else if (loadProgress > 180) {
          loadProgress = 180;
        }
        saveInfo[row][0] = "" + loadProgress;
        break;

      case 11:
        loadTarget += i;
        if (loadTarget < -255) {
          loadTarget = -255;
        } else if (loadTarget > 255) {
          loadTarget = 255;
        }
        saveInfo[row][0] = "" + loadTarget;
        break;

      case 12:
        loaded = saveData[row] == 1;
        break;

      case 13:
        loadSteps = saveData[row];
        saving = loadSteps != 8;
        break;

      case 14:
        loadFailed = saveData[row] == 1;
        break;

      case 30:
        // Derby outs stay within 0..9.
        weather += i;
        if (weather < 0) {
          weather = 0;
        } else if (weather > 9) {
          weather = 9;
        }
        saveInfo[row][0] = "" + weather;
        break;

      case 31:
        // difficulty is 1-based, so it must be at least 1 here; the value is kept within 0..100
        // and the label is rebuilt from it.
        commentaryLines[difficulty - 1][matchLength] += i;
        if (commentaryLines[difficulty - 1][matchLength] < 0) {
          commentaryLines[difficulty - 1][matchLength] = 0;
        } else if (commentaryLines[difficulty - 1][matchLength] > 100) {
          commentaryLines[difficulty - 1][matchLength] = 100;
        }
        saveInfo[row][0] = "" + commentaryLines[difficulty - 1][matchLength];
        break;

      default:
        break;
    }
  }


  private static void initPrompt() {
    saveNames = new String[2];
    saveNames[0] = getString(15400972);
    saveNames[1] = getString(15400971);
    teamScores[0] = 0;
    penaltyAngles[0] = 0;
    penaltyTaken[0] = 0;
    penaltyPowers[0] = 2;
    drawSelection(2, null, 0);
    musicEnabled = false;
    // Move each calling state on to its prompt state.
    if (inputDelay == 9) {
      inputDelay = 10;
    } else if (inputDelay == 62) {
      inputDelay = 63;
    } else if (inputDelay == 55) {
      inputDelay = 56;
    } else if (inputDelay == 7) {
      inputDelay = 8;
    }
    // Anchor 20 is TOP|LEFT, so the saved screen image is copied back over the whole display
    // before the prompt draws.
    screenGraphics.drawImage(bufferImage, 0, 0, 20);
  }


    private static void drawBlinkingText(String text, int x, int y, boolean advance) {
        if (advance) {
            ballX++;
        }
        int width = textWidth(text);
        // The buffer is blitted under the text every call, so the old glyphs are erased during the
        // off half of the blink.
        drawImageAt(screenGraphics, x - (width >> 1) - 1, y, width + 1, 9, 0, 0);
        // text is shown during half of every 16 counter steps
        if ((ballX & 0xf) < 8) {
            drawTextLine(text, x, y, 2, 1, screenGraphics);
        }
    }


    // cheat sequence: each matching key advances one step, the eighth step toggles cheats
    private static void updateCheatCode() {
        if (cornerCount != 0) {
            int nextStep;
            // The expected keys are masks 4, 0x400, 0x100 and 0x10, entered twice in that order.
            // Any other key press sends the sequence back to step 0, and that key does not count
            // as a new step 0.
            if (saveSlot != 0 && saveSlot != 4 || (cornerCount & 4) == 0) {
                if (saveSlot != 1 && saveSlot != 5 || (cornerCount & 0x400) == 0) {
                    if (saveSlot != 2 && saveSlot != 6 || (cornerCount & 0x100) == 0) {
                        if ((saveSlot == 3 || saveSlot == 7) && (cornerCount & 0x10) != 0) {
                            // At step 7 the counter moves on to 8, so the next key press matches
                            // no step and the sequence restarts. The log line is printed both when
                            // cheats turn on and when they turn off.
                            if (saveSlot++ == 7) {
                                saveDirty = !saveDirty;
                                playTrack(saveDirty ? 14 : 15, true);
                                System.out.println("-------- CHEATS ENABLED");
                                return;
                            }
                            return;
                        }
                        nextStep = 0;
                    } else {
                        nextStep = saveSlot + 1;
                    }
                } else {
                    nextStep = saveSlot + 1;
                }
            } else {
                nextStep = saveSlot + 1;
            }
            saveSlot = nextStep;
        }
    }


    private static void loadDeviceState() {
        Device.init(GloftBB08.instance);
        saveLoaded = Device.supported;
    }


    private static void setupOption(int slot, int labelId, int firstValueId, int lastValueId) {
        saveNames[slot] = getString(labelId);
        saveInfo[slot] = new String[lastValueId - firstValueId + 1];
        int valueIndex = 0;
        for (int id = firstValueId; id <= lastValueId; id++) {
            saveInfo[slot][valueIndex] = getString(id);
            // the values of this option get a suffix string appended
            if (labelId == 15073288) {
                String[] values;
                int target;
                StringBuffer buffer;
                int suffixId;
                if (id == 15073290) {
                    StringBuffer start = new StringBuffer();
                    String[] row = values = saveInfo[slot];
                    target = valueIndex;
                    buffer = start.append(row[valueIndex]).append(" ");
                    suffixId = 15138823;
                } else {
                    StringBuffer start = new StringBuffer();
                    String[] row = values = saveInfo[slot];
                    target = valueIndex;
                    buffer = start.append(row[valueIndex]).append(" ");
                    suffixId = 15073281;
                }
                values[target] = buffer.append(getString(suffixId)).toString();
            }
            valueIndex++;
        }
    }


    private static void moveCursor(int upKeys, int downKeys) {
        int[] target;
        int slot;
        int value;
        // The down mask is tested first, so it wins when both masks are pressed. The cursor wraps
        // at both ends of the option list.
        if ((cornerCount & downKeys) != 0) {
            seasonWeek = teamScores[0];
            if (++teamScores[0] < saveNames.length) {
                return;
            }
            target = teamScores;
            slot = 0;
            value = 0;
        } else {
            if ((cornerCount & upKeys) == 0) {
                return;
            }
            seasonWeek = teamScores[0];
            if (--teamScores[0] >= 0) {
                return;
            }
            target = teamScores;
            slot = 0;
            value = saveNames.length - 1;
        }
        target[slot] = value;
    }


    private static void updateOptionValues() {
        if ((cornerCount & 0x80020) != 0) {
            // A seasonWeek of -1 makes drawOptionMenu redraw the cursor row even though the
            // cursor did not move.
            seasonWeek = -1;
            if (--saveData[teamScores[0]] < 0) {
                saveData[teamScores[0]] = (byte) (saveInfo[teamScores[0]].length - 1);
            }
        } else if ((cornerCount & 0x100080) != 0) {
            seasonWeek = -1;
            if (++saveData[teamScores[0]] >= saveInfo[teamScores[0]].length) {
                saveData[teamScores[0]] = 0;
            }
        } else if ((cornerCount & 0x514) != 0 && ballSpeedX == 60) {
            seasonWeek = -1;
        }
        // Changing option 0 forces option 1: index 1 when option 0 is at index 0 or 1, otherwise
        // index 0. This happens only when option 0 has four values and gameState is not 60, and it
        // forces a full menu redraw.
        if (seasonWeek == -1 && teamScores[0] == 0 && ballSpeedX != 60) {
            byte variant = (byte) (saveData[0] <= 1 ? 1 : 0);
            if (saveData[1] != variant && saveInfo[0].length == 4) {
                saveData[1] = variant;
                musicEnabled = false;
            }
        }
        moveCursor(262152, 2097664);
    }


    private static void initOptionsMenu() {
        saveNames = new String[5];
        saveInfo = new String[5][];
        saveData = new byte[5];
        saveTitle = getString(15073282);
        setupOption(0, 15401006, 15401007, 15401010);
        saveData[0] = (byte) pathStep;
        setupOption(1, 15401003, 15401004, 15401005);
        saveData[1] = (byte) pathDirection;
        setupOption(2, 15073288, 15073289, 15073292);
        selectInningsOption(2);
        setupOption(3, 15073283, 15073284, 15073285);
        saveData[3] = (byte) homeFouls;
        setupOption(4, 15073293, 15073294, 15073297);
        saveData[4] = (byte) spinX;
        musicEnabled = false;
        teamScores[0] = 0;
        inputDelay = 9;
    }


    private static void updateOptionsMenu() {
        if (!musicEnabled) {
            drawScreen(65537);
        }
        drawOptionMenu(15, 110, 145, 12, true, null);
        updateOptionValues();
        if ((cornerCount & 0x410040) != 0) {
            playTrack(14, false);
            pathStep = saveData[0];
            pathDirection = saveData[1];
            // Only the first character of the chosen value is parsed, so every value of option 2
            // must start with a digit. Otherwise parseInt throws NumberFormatException.
            lineHeight = Integer.parseInt(saveInfo[2][saveData[2]].substring(0, 1));
            spinX = saveData[4];
            homeFouls = saveData[3];
            // The CPU always takes whichever of the two sides the player did not take.
            awayFouls = homeFouls == 1 ? 0 : 1;
            setTheme(saveData[4] <= 3 ? (int) saveData[4] : -1);
            inputDelay = 10;
            return;
        }
        if ((cornerCount & 0x8000) != 0) {
            playTrack(15, false);
            freeMenuData();
            setScreenType(2, 1);
        }
    }


    private static void initTeamSelect() {
        loadUnit(133);
        loadUnit(164);
        finishLoad();
        int offset = 0;
        // The stat resource is read as 30 consecutive records of 5 bytes each, so it must hold at
        // least 150 bytes.
        seasonFixtures = new byte[30][5];
        byte[] statData = (byte[]) resources[164];
        saveTitle = getString(15073299);
        // Only one team slot is used when inputDelay is 20; otherwise there are two.
        saveData = new byte[inputDelay == 20 ? 1 : 2];
        saveNames = new String[]{"\\" + getString(15073284),
                "\\" + getString(15073285)};
        saveInfo = new String[1][30];
        byte next = 0;
        while (true) {
            byte team = next;
            if (next >= 30) {
                break;
            }
            saveInfo[0][team] = getString(8716288 + team);
            for (int stat = 0; stat < 5; stat++) {
                seasonFixtures[team][stat] = statData[offset++];
            }
            next = (byte) (team + 1);
        }
        byte[] target;
        int slot;
        byte value;
        // A saved value of -1 means no team was chosen yet, so the defaults are team 18 and team
        // 25.
        if (fontHeights[0] == -1) {
            target = saveData;
            slot = 0;
            value = 18;
        } else {
            target = saveData;
            slot = 0;
            value = fontHeights[0];
        }
        target[slot] = value;
        whistleAnim = loadLayer(36, 0, false);
        teamIds[0] = teamColors[saveData[0]];
        // The second slot is written here, so saveData must have two entries whenever
        // dialogX is 1 or less.
        if (dialogX <= 1) {
            byte[] secondTarget;
            int secondSlot;
            byte secondValue;
            if (fontHeights[1] == -1) {
                secondTarget = saveData;
                secondSlot = 1;
                secondValue = 25;
            } else {
                secondTarget = saveData;
                secondSlot = 1;
                secondValue = fontHeights[1];
            }
            secondTarget[secondSlot] = secondValue;
            teamIds[1] = teamColors[saveData[1]];
            byte[] sideTarget;
            int side;
            if (homeFouls == 0) {
                sideTarget = teamIds;
                side = 0;
            } else {
                sideTarget = teamIds;
                side = 1;
            }
            // The player's side uses the next uniform id after its team's base id. The uniform
            // screen reads this as the other kit through bit 0.
            sideTarget[side]++;
        }
        formations = new int[2][];
        formations[0] = createAnimState(100, 14, true);
        formations[1] = createAnimState(100, 14, false);
        // The x positions 44 and 132 are the centers of the two 88-pixel halves of the 176-pixel
        // screen.
        setAnimPosition(formations[0], 44, 123);
        setAnimPosition(formations[1], 132, 123);
        queueAnim(formations[0], 0, true);
        queueAnim(formations[1], 1, true);
        seasonRound = 0;
        teamScores[0] = 0;
        musicEnabled = false;
        loadPalette();
        inputDelay = 11;
        drawScreen(0);
    }


    private static void updateTeamSelect() {
        if (!musicEnabled) {
            int screenId = saveData.length == 1 ? 10 : 11;
            // The static header is rendered into the screen buffer only when a different buffered
            // screen is held. Otherwise the existing buffer is reused.
            if (viewScroll != screenId) {
                pushGraphics(screenId);
                drawScreen(65537);
                for (int slot = 0; slot < saveData.length; slot++) {
                    setSpacing(-2, 3, 11);
                    int labelX = 44;
                    if (slot > 0) {
                        labelX += 88;
                        drawTextLine("\\" + getString(15138824), 88, 56, 2, 1, screenGraphics);
                    }
                    drawTextLine(saveNames[slot], labelX, 56, 2, 1, screenGraphics);
                }
                popGraphics();
            }
            screenGraphics.drawImage(bufferImage, 0, 0, 20);
            int panelWidth = 172;
            if (saveData.length == 1) {
                panelWidth = 110;
            }
            drawPlainPanel(screenGraphics, 2, 133, panelWidth, 71, 20, true);
            for (int slot = 0; slot < saveData.length; slot++) {
                int statsX = 10;
                if (slot > 0) {
                    statsX = 111;
                }
                drawTeamStats(statsX, 141, slot, slot == 0);
            }
            setSpacing(-2, 3, 11);
            drawTextBlock("]" + getString(15073303) + "|" + ']' + getString(15466523) + "|" +
                    ']' + getString(15073306) + "|" + ']' + getString(15466524) + "|" + ']' +
                    getString(15138817) + "|", 88, 142, 2, 1, false);
            musicEnabled = true;
        }
        int panelX = 2;
        int slot = 0;
        while (slot < saveData.length) {
            drawPlainPanel(screenGraphics, panelX, 67, 84, 64, 20, true);
            screenGraphics.setClip(0, 0, 176, 220);
            whistleAnim.paletteIndex = slot;
            whistleAnim.drawFrame(screenGraphics, 1, panelX + 22, 76, 0, 0, 0);
            drawTextLine("]" + saveInfo[0][saveData[slot]], 44 + slot * 88, 111, 2, 1, screenGraphics);
            slot++;
            panelX += 88;
        }
        drawTextBox(saveInfo[0][saveData[teamScores[0]]], 44 + teamScores[0] * 88, 112, 4, 10486273, false, true, true, false);
        int nextPressed = (cornerCount & 0x100080) != 0 ? 1 : 0;
        int prevPressed = (cornerCount & 0x80020) != 0 ? 1 : 0;
        boolean drawn;
        if (nextPressed == 0 && prevPressed == 0) {
            if ((cornerCount & 0x410040) != 0) {
                playTrack(14, false);
                saveTeamSelection();
                // In the single-team flow, confirming ends the screen: it goes to state 75 in
                // dialogX 4 with ballX primed to -2, otherwise to state 22. In the
                // two-team flow, the first confirm moves to the second slot and the second confirm
                // goes to state 76.
                if (inputDelay == 21) {
                    setState(0);
                    tableSize = fontHeights[0];
                    if (dialogX == 4) {
                        ballX = -2;
                        inputDelay = 75;
                    } else {
                        inputDelay = 22;
                    }
                } else if (teamScores[0] == 0) {
                    teamScores[0] = 1;
                } else {
                    dialogX = 1;
                    inputDelay = 76;
                }
                drawn = false;
            } else {
                if ((cornerCount & 0x8000) == 0) {
                    return;
                }
                playTrack(15, false);
                // Back from the second slot returns to the first without leaving. Back from the
                // first slot saves the picks and exits.
                if (teamScores[0] == 0) {
                    saveTeamSelection();
                    inputDelay = inputDelay == 21 ? (byte) 18 : (byte) 8;
                    setState(0);
                } else {
                    teamScores[0] = 0;
                }
                drawn = false;
            }
        } else {
            byte[] target;
            int index;
            byte value;
            if (nextPressed != 0) {
                // The team index wraps across all 30 names in both directions.
                if (++saveData[teamScores[0]] >= saveInfo[0].length) {
                    target = saveData;
                    index = teamScores[0];
                    value = 0;
                    target[index] = value;
                }
            } else if (--saveData[teamScores[0]] < 0) {
                target = saveData;
                index = teamScores[0];
                value = (byte) (saveInfo[0].length - 1);
                target[index] = value;
            }
            byte oldUniform = teamIds[teamScores[0]];
            teamIds[teamScores[0]] = teamColors[saveData[teamScores[0]]];
            // A changed team resets that slot's uniform to the team's base id, plus one on the
            // player's side, as in initTeamSelect.
            if (homeFouls == teamScores[0]) {
                teamIds[teamScores[0]]++;
            }
            // The palette is rebuilt only if the slot's uniform actually changed and the old id is
            // not still in use by the other slot.
            if (oldUniform != teamIds[teamScores[0]] && oldUniform != teamIds[teamScores[0] == 0 ? 1 : 0]) {
                animations[14].rebuildPalette(teamScores[0], 0, -1, true);
            }
            loadPalette();
            drawn = false;
        }
        musicEnabled = drawn;
    }


    private static void saveTeamSelection() {
        // penaltyOrder is cleared only when the first team actually changes, so it stays valid while
        // the same team is kept.
        if (fontHeights[0] != saveData[0]) {
            penaltyOrder = null;
            fontHeights[0] = saveData[0];
        }
        // The second team is not stored in the single-team flow, which keeps the earlier second
        // pick.
        if (inputDelay != 21) {
            fontHeights[1] = saveData[1];
        }
    }


    private static void updateUniformSelect() {
        if (!musicEnabled) {
            saveTitle = getString(15073299);
            drawScreen(65537);
            for (int slot = 0; slot < 2; slot++) {
                drawTextLine(saveNames[slot], 44 + slot * 88, 56, 2, 1, screenGraphics);
                StringBuffer buffer;
                int labelId;
                // Bit 0 of a uniform id picks which of the two kit labels is shown under that
                // side's panel.
                if ((teamIds[slot] & 1) == 0) {
                    buffer = new StringBuffer().append("\\");
                    labelId = 15073287;
                } else {
                    buffer = new StringBuffer().append("\\");
                    labelId = 15073286;
                }
                drawTextLine(buffer.append(getString(labelId)).toString(), 44 + slot * 88, 144, 2, 1, screenGraphics);
            }
            musicEnabled = true;
        }
        int offsetX = 0;
        int slot = 0;
        while (slot < 2) {
            int tileY = 68;
            int row = 0;
            while (row < 6) {
                int tileX = 2 + offsetX;
                int column = 0;
                while (column < 7) {
                    drawTile(43 + column, 14 + row, screenGraphics, tileX, tileY);
                    column++;
                    tileX += 12;
                }
                row++;
                tileY += 12;
            }
            // The model is clipped to its 84x72 panel, and the clip is reset to the full 176x220
            // screen before the frame is drawn.
            screenGraphics.setClip(2 + offsetX, 67, 84, 72);
            animations[14].paletteIndex = slot;
            updateAndDrawSprite(formations[slot], screenGraphics);
            drawTextLine(saveInfo[0][saveData[slot]], offsetX + 44, 128, 2, 1, screenGraphics);
            screenGraphics.setColor(13158600);
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.drawRect(2 + offsetX, 67, 84, 72);
            slot++;
            offsetX += 88;
        }
        drawTextLine("\\" + getString(15138824), 88, 56, 2, 1, screenGraphics);
        drawTextBox(getString(15073300), 88, 172, 4, -1, true, true, true, false);
        drawTextLine("\\" + getString(15073300), 88, 171, 2, 1, screenGraphics);
        int changed = 0;
        if ((cornerCount & 0x80020) != 0) {
            changed = 1;
            int parity = teamIds[0] & 1;
            byte[] target;
            int index;
            int value;
            if (parity == (teamIds[1] & 1)) {
                if (parity != 0) {
                    teamIds[0]--;
                    target = teamIds;
                    index = 1;
                    // The two uniform ids only ever move within an even/odd pair, so only bit 0
                    // changes. This key steps the parity pair (uniform 0, uniform 1) forward
                    // through 00, 01, 10, 11 and back to 00. For example, (0,0) becomes (0,1) by
                    // raising uniform 1 alone.
                    value = target[index] - 1;
                } else {
                    target = teamIds;
                    index = 1;
                    value = target[index] + 1;
                }
            } else if (parity == 0) {
                teamIds[0]++;
                target = teamIds;
                index = 1;
                value = target[index] - 1;
            } else {
                target = teamIds;
                index = 1;
                value = target[index] + 1;
            }
            target[index] = (byte) value;
            musicEnabled = false;
        } else if ((cornerCount & 0x100080) != 0) {
            changed = 1;
            int parity = teamIds[0] & 1;
            byte[] target;
            int index;
            int value;
            swap: {
                byte[] first;
                int firstIndex;
                int firstValue;
                if (parity == (teamIds[1] & 1)) {
                    if (parity != 0) {
                        target = teamIds;
                        // This key steps the same parity pair backward: 11 to 10, 10 to 01, 01 to
                        // 00, and 00 to 11. Each id is still raised only when even and lowered
                        // only when odd.
                        index = 1;
                        value = target[index] - 1;
                        break swap;
                    }
                    first = teamIds;
                    firstIndex = 0;
                    firstValue = first[firstIndex] + 1;
                } else {
                    if (parity == 0) {
                        target = teamIds;
                        index = 1;
                        value = target[index] - 1;
                        break swap;
                    }
                    first = teamIds;
                    firstIndex = 0;
                    firstValue = first[firstIndex] - 1;
                }
                first[firstIndex] = (byte) firstValue;
                target = teamIds;
                index = 1;
                value = target[index] + 1;
            }
            target[index] = (byte) value;
            musicEnabled = false;
        } else {
            if ((cornerCount & 0x410040) != 0) {
                playTrack(14, false);
                dialogX = 1;
                ballX = 0;
                teamScores[0] = 0;
                musicEnabled = false;
                setState(0);
                inputDelay = 72;
            } else if ((cornerCount & 0x8000) != 0) {
                musicEnabled = false;
                inputDelay = 11;
            }
        }
        // Both palettes are rebuilt because every change moves uniform 1 and may also move uniform
        // 0.
        if (changed != 0) {
            animations[14].rebuildPalette(0, 0, -1, true);
            animations[14].rebuildPalette(1, 0, -1, true);
            loadPalette();
        }
    }


    private static void drawTeamStats(int x, int y, int slot, boolean valueFirst) {
        int stat = 0;
        while (stat < seasonFixtures[teamScores[0]].length) {
            // For the left slot the number comes before the bar; for the right slot it comes after
            // the bar.
            if (valueFirst) {
                drawTextLine("]" + seasonFixtures[saveData[slot]][stat], x, y, 2, 0, screenGraphics);
                // The fill is (stat/5)*2 pixels. For example, a stat of 73 gives 14*2 = 28, and
                // 100 gives 40, the full interior of the 41-wide bar.
                drawStatBar(x + 12, y, 41, 8, seasonFixtures[saveData[slot]][stat] / 5 << 1);
            } else {
                drawStatBar(x, y, 41, 8, seasonFixtures[saveData[slot]][stat] / 5 << 1);
                drawTextLine("]" + seasonFixtures[saveData[slot]][stat], x + 41 + 2, y, 2, 0, screenGraphics);
            }
            stat++;
            y += 11;
        }
    }


    private static void drawStatBar(int x, int y, int width, int height, int fill) {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(1261724);
        screenGraphics.drawRect(x, y, width, height);
        // drawRect covers width+1 by height+1 pixels. The interior is therefore width-1 by
        // height-1 and sits inside the border.
        height--;
        screenGraphics.setColor(5658198);
        screenGraphics.fillRect(x + 1, y + 1, width - 1, height);
        fillTwoToneRect(x, y, fill, height);
    }


    private static void drawOptionMenu(int x, int centerY, int width, int rowHeight, boolean showValues, String subtitle) {
        // For example, 5 options with rowHeight 12 give a box height of 5*12+16 = 76. Centered on
        // y 110, the box top is 110-38 = 72.
        int boxHeight = saveNames.length * rowHeight + 16;
        int cursorMoved = seasonWeek == teamScores[0] && seasonWeek != -1 ? 0 : 1;
        int top = centerY - (boxHeight >> 1);
        int offset;
        // The column where values start depends on which menu is open.
        switch (inputDelay) {
            case 4:
                offset = 86;
                break;
            case 9:
            case 19:
                offset = 76;
                break;
            default:
                offset = 87;
                break;
        }
        int valueOffset = offset;
        // The box is already on screen and the cursor has not moved, so nothing is rebuilt. Only
        // top is shifted so the selection text below lands where a full redraw would place it;
        // without a subtitle, +4 matches that path's offset.
        if (musicEnabled && cursorMoved == 0) {
            if (showValues && subtitle != null) {
                top += 11;
            } else {
                top += 4;
            }
        } else {
            String labels = "";
            String values = "";
            for (int entry = 0; entry < saveNames.length; entry++) {
                // on a partial redraw only the old and new cursor rows get text
                if (!musicEnabled || seasonWeek == entry || teamScores[0] == entry) {
                    if (showValues) {
                        StringBuffer buffer;
                        char marker;
                        if (teamScores[0] == entry) {
                            buffer = new StringBuffer().append(values);
                            marker = '_';
                        } else {
                            buffer = new StringBuffer().append(values);
                            marker = ']';
                        }
                        String prefixed = buffer.append(marker).toString();
                        values = prefixed + saveInfo[entry][saveData[entry]];
                    }
                    StringBuffer buffer;
                    char marker;
                    if (teamScores[0] == entry) {
                        buffer = new StringBuffer().append(labels);
                        marker = '_';
                    } else {
                        buffer = new StringBuffer().append(labels);
                        marker = ']';
                    }
                    String prefixed = buffer.append(marker).toString();
                    labels = prefixed + saveNames[entry];
                }
                // A separator is added for every entry, including skipped ones. This keeps each
                // row at its own line position when a partial redraw fills in only two rows.
                values = values + "|";
                labels = labels + "|";
            }
            if (subtitle != null) {
                boxHeight += 14;
                top -= 7;
            }
            setSpacing(-2, 3, rowHeight);
            int boxTop = top;
            if (subtitle != null) {
                top += rowHeight + 3;
            }
            top += 4;
            Graphics target;
            int clipX;
            int clipY;
            int clipWidth;
            int clipHeight;
            if (musicEnabled && cursorMoved != 0) {
                // On a partial redraw, the buffered panel is blitted back over the old cursor row
                // to erase its highlight. A seasonWeek of -1 means a value changed, so the
                // current row is used instead.
                int rowY = top + (seasonWeek == -1 ? teamScores[0] : seasonWeek) * rowHeight + 1;
                screenGraphics.setClip(0, rowY, 176, rowHeight + 2);
                target = screenGraphics;
                clipX = x;
                clipY = rowY;
                clipWidth = width;
                clipHeight = rowHeight + 2;
            } else {
                // A full redraw renders the panel once into the buffer and then blits it. In
                // gameState 26 the whole screen is blitted; otherwise only the box is.
                pushGraphics(16);
                screenGraphics.setClip(0, boxTop, 176, boxHeight);
                if (ballSpeedX == 26) {
                    drawFramedSprite(screenGraphics, x, boxTop, width, boxHeight, 0, flagAnim, 1);
                } else {
                    drawLabeledPanel(screenGraphics, x, boxTop, width, boxHeight, 0, subtitle, 1, !musicEnabled);
                }
                popGraphics();
                if (ballSpeedX == 26) {
                    target = screenGraphics;
                    clipX = 0;
                    clipY = 0;
                    clipWidth = 176;
                    clipHeight = 220;
                } else {
                    target = screenGraphics;
                    clipX = x;
                    clipY = boxTop;
                    clipWidth = width;
                    clipHeight = boxHeight;
                }
            }
            drawImageAt(target, clipX, clipY, clipWidth, clipHeight, 0, 0);
            screenGraphics.setClip(0, 0, 176, 220);
            drawCursorRail(screenGraphics, x + 5, top + teamScores[0] * rowHeight + 4 - 1, width - 10);
            if (showValues) {
                drawTextLine(labels, x + 7, top + 4, 2, 0, screenGraphics);
                drawTextLine(values, x + 7 + valueOffset, top + 4, 2, 0, screenGraphics);
            } else {
                drawTextBlock(labels, 88, top + 4, 2, 1, false);
            }
            // Recording the drawn cursor makes the next frame take the cheap path until the cursor
            // or a value changes again.
            seasonWeek = teamScores[0];
            musicEnabled = true;
        }
        if (showValues) {
            // The highlighted value is drawn every frame, including frames that skip the rebuild.
            drawTextBox(saveInfo[teamScores[0]][saveData[teamScores[0]]], x + 7 + valueOffset, top + 1 + 4 + teamScores[0] * rowHeight, 4, -1, true, true, false, true);
        }
    }


    private static void drawStripedTable(int x, int y, int width, int rowHeight, int rows) {
        setSpacing(-2, 3, rowHeight);
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(x, y, width, rows * rowHeight + 1);
        for (int row = 0; row < rows; row++) {
            // Rows alternate between two fill colors, starting from the first color on row 0.
            int color = (row & 1) == 0 ? 16628891 : 16711422;
            screenGraphics.setColor(color);
            screenGraphics.fillRect(x + 1, y + 1 + rowHeight * row, width - 1, rowHeight);
        }
    }


    private static void drawTextBox(String text, int x, int y, int padding, int color, boolean flag1, boolean flag2, boolean centered, boolean flag4) {
        int width, bounce, phase, halfPadding;
        width = textWidth(text);
        phase = ballX;
        // (ballX & 7) >> 1 gives 0..3, and bit 3 mirrors it to 4..1. Over 16 calls the offset
        // rises and falls as 0,0,1,1,2,2,3,3,4,4,3,3,2,2,1,1.
        bounce = (phase & 7) >> 1;
        if (((phase >> 3) & 1) != 0) {
            bounce = 4 - bounce;
        }
        halfPadding = padding >> 1;
        if (centered) {
            x -= width >> 1;
        }
        x -= halfPadding;
        y--;
        if (flag1) {
            if (flag2 || (color != -1)) {
                drawGauge(screenGraphics, x - 6 - 6, y, 13, 9, flag4, color);
                drawGauge(screenGraphics, x + width + (halfPadding << 1) - 1, y, 12, 9, flag4, color);
            }
        }
        screenGraphics.setClip(0, 0, 176, 220);
        x -= bounce - 1;
        animations[7].drawModule(screenGraphics, 10, x - 6 - 1, y, 1);
        animations[7].drawModule(screenGraphics, 10, x + (width + (halfPadding << 1) + (bounce << 1) - 1), y, 0);
        // Advancing ballX on every draw is what animates the side markers.
        ballX++;
    }


    private static void drawScreen(int label_id) {
        int j;

        if (musicEnabled) {
            return;
        }

        drawMenuLayer();

        screenGraphics.setClip(0, 0, 176, 220);
        if (flagAnim != null) {
            // title frame for the current game mode
            switch (dialogX) {
                case 1:
                    j = 2;
                    break;
                case 2:
                    j = 5;
                    break;
                case 3:
                case 4:
                    j = 3;
                    break;
                case 5:
                    j = 6;
                    break;
                case 6:
                    j = 4;
                    break;
                case 7:
                    j = 7;
                    break;
                case 8:
                    j = 8;
                    break;
                case 11:
                    j = 14;
                    break;
                default:
                    j = -1;
                    break;
            }
            if (j != -1) {
                flagAnim.drawFrame(screenGraphics, j, 68, 30, 0, 0, 0);
            }
        }

        if (saveTitle != null) {
            saveTitle = "\\" + saveTitle;
            drawTextLine(saveTitle, 132, 34, 2, 1, screenGraphics);
        }
        if (label_id != -1) {
            showHeader(label_id, true);
        }
    }


    private static void showHeader(int label_id, boolean flag) {
        String sstr[] = new String[2];

        seasonYear = label_id;
        sstr[0] = "";
        loadUnit(236);

        // The first matching bit wins within each group. The low bits and bits 24-25 pick the
        // right-hand label, and bits 16-19 and 26-27 pick the left-hand one.
        if ((label_id & 1) != 0) {
            sstr[0] = getString(15466500);
        } else if ((label_id & 2) != 0) {
            sstr[0] = getString(15466518);
        } else if ((label_id & 4) != 0) {
            sstr[0] = getString(15466498);
        } else if ((label_id & 8) != 0) {
            sstr[0] = getString(15466519);
        } else if ((label_id & 33554432) != 0) {
            sstr[0] = getString(15466502);
        } else if ((label_id & 16777216) != 0) {
            sstr[0] = getString(15466503);
        }

        sstr[1] = "";
        if ((label_id & 65536) != 0) {
            sstr[1] = getString(15466499);
        } else if ((label_id & 131072) != 0) {
            sstr[1] = getString(15466501);
        } else if ((label_id & 262144) != 0) {
            sstr[1] = getString(15466517);
        } else if ((label_id & 524288) != 0) {
            sstr[1] = getString(15466519);
        } else if ((label_id & 67108864) != 0) {
            loadUnit(236);
            sstr[1] = getString(15138861);
        } else if ((label_id & 134217728) != 0) {
            sstr[1] = getString(15466505);
        }

        if (flag) {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(0xA4A4A4);
            screenGraphics.fillRect(0, 220 - 11, 176, 11);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, (220 - 11) - 2, 176, 2);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(0, (220 - 11) - 3, 176, (220 - 11) - 3);
        }
        drawTextLine("\\" + sstr[1], 2, 220 - 11 + 2, 2, 0, screenGraphics);
        drawTextLine("\\" + sstr[0], 176 - 2, 220 - 11 + 2, 2, 2, screenGraphics);
        if (("\\" + sstr[0]) != "") {
            showNames = false;
        }

    }


    private static void freeMenuData() {
        saveNames = null;
        saveInfo = null;
        saveData = null;
        saveTitle = null;
        seasonResults = null;
        if (formations != null) {
            // Handles must be released before the array reference is dropped.
            removeSprite(formations[0]);
            removeSprite(formations[1]);
            formations = null;
        }
        seasonFixtures = null;
        loadHint(164);
        whistleAnim = null;
        loadHint(133);
        loadHint(230);
        finishLoad();
    }


    private static void selectInningsOption(int index) {
        // Only lineHeight values 1, 3 and 6 set a mark, as 1, 2 and 3. Any other value leaves the entry
        // unchanged.
        if (lineHeight == 1) {
            saveData[index] = 1;
        } else if (lineHeight == 3) {
            saveData[index] = 2;
        } else if (lineHeight == 6) {
            saveData[index] = 3;
        }
    }


    private static void openMatchMenu() {
        if (penaltyOrder == null) {
            loadRosters(teamSkills == null && teamLineups == null);
            initDefaultLineup();
        } else {
            // Restores the nine saved entries of side 0 instead of rebuilding the default layout.
            System.arraycopy(penaltyOrder, 0, teamStats[0], 0, 9);
        }
        saveTitle = getString(15073305);
        saveNames = new String[]{saveTitle, getString(15073302), getString(15138818)};
        musicEnabled = false;
        teamScores[0] = 0;
        inputDelay = 73;
    }


    private static void updateMatchMenu() {
        if (!musicEnabled) {
            drawScreen(131073);
            drawPanel(screenGraphics, 13, 70, 150, 71, 0, true);
            drawTextLine(">" + getString(15073304), 88, 79, 2, 1, screenGraphics);
            drawTextLine(">" + getString(15138824), 88, 107, 2, 1, screenGraphics);
            drawRosterName(awayFouls, 41, 101, 1);
            drawPlayerLine(awayFouls * 9 + lineupOrder[awayFouls], 41, 112, true, false);
            drawRosterName(homeFouls, 132, 101, 1);
            drawPlayerLine(homeFouls * 9 + lineupOrder[homeFouls], 132, 112, true, false);
            screenGraphics.setClip(0, 151, 176, 40);
        }
        drawOptionMenu(13, 171, 150, 12, false, null);
        moveCursor(262152, 2097664);
        // 0x8000 leaves to state 76 without freeing menu data. 0x410040 acts on the cursor entry.
        if ((cornerCount & 0x8000) != 0) {
            musicEnabled = false;
            inputDelay = 76;
            return;
        }
        if ((cornerCount & 0x410040) != 0) {
            switch (teamScores[0]) {
                case 0:
                    freeMenuData();
                    ballX = 0;
                    inputDelay = 13;
                    return;
                case 1:
                    setScreenType(inputMode, 67);
                    break;
                case 2:
                    resetListCursors();
                    saveTitle = getString(15138818);
                    // teamLineups must be non-null here because its row 0 length is read.
                    penaltyPowers[1] = (byte) teamLineups[0].length;
                    setScreenType(inputMode, 74);
                    break;
                default:
                    return;
            }
        }
    }


    private static boolean simulateHalfInning() {
        int walkChance, strikeoutChance, doubleChance, tripleChance, homeRunChance, roll, batterRow, pitcherRow, battingRowBase, base, slot, limit, runsGiven;
        short startRuns;
        boolean exit = false;

        // Rows of textOffsets come in blocks of 20 per side, keyed by awayScore. Rows of textLengths come
        // in blocks of 9 per side, keyed by homeScore and offset by that side's lineupOrder.
        battingRowBase = awayScore * 20;
        base = homeScore * 9;
        pitcherRow = base + lineupOrder[homeScore];
        if (tableGoals[homeScore] == 0) {
            tableGoals[homeScore] = textLengths[pitcherRow][4];
        }
        startRuns = textLengths[pitcherRow][21];

        slot = lineScoreSlot();
        // Holds the score before this pass. After the loop it is overwritten with the points
        // gained, truncated to a byte.
        eventTypes[slot] = (byte) eventTimes[awayScore];

        // The loop ends only when pageIndex reaches 3, and only the miss branch increments it. The
        // exit branch below can also break out early. pageIndex is reset to 0 after the loop.
        while (pageIndex != 3) {
            int bonus = computeBonus(homeScore);
            batterRow = battingRowBase + teamStats[awayScore][pathFlags[awayScore]];
            int atkBonus = textIds[batterRow] + bonus * textIds[batterRow] / 100;

            // Each probability is scaled to 1024 to match the 0..1023 rolls. For example, stats
            // [2]=300 and [4]=100 give 102400/400 = 256, about one roll in four. Stats [2] and [6]
            // of the row must be nonzero, or the integer division throws.
            walkChance = ((textOffsets[batterRow][4]) << 10) / (textOffsets[batterRow][2] + textOffsets[batterRow][4]);
            strikeoutChance = ((textOffsets[batterRow][3]) << 10) / (textOffsets[batterRow][2]);
            doubleChance = ((textOffsets[batterRow][8]) << 10) / (textOffsets[batterRow][6]);
            tripleChance = ((textOffsets[batterRow][9]) << 10) / (textOffsets[batterRow][6]);
            homeRunChance = ((textOffsets[batterRow][0]) << 10) / (textOffsets[batterRow][6]);
            roll = Math.abs(effectRandom.nextInt() & 1023);
            // With only tablePoints[0] set, a roll below stat13 squared, shifted right by 3, moves it
            // to tablePoints[1]. For example, stat13=20 gives 400>>3 = 50, so about 5% of rolls.
            if ((tablePoints[0] != -1) && (tablePoints[1] == -1) && (roll < textOffsets[tablePoints[0]][13] * textOffsets[tablePoints[0]][13] >> 3)) {
                textOffsets[tablePoints[0]][28]++;
                tablePoints[1] = tablePoints[0];
                tablePoints[0] = -1;
            }

            if (roll < walkChance) {
                textLengths[pitcherRow][22]++;
                textOffsets[batterRow][26]++;

                if ((tablePoints[0] != -1) && (tablePoints[1] != -1) && (tablePoints[2] != -1)) {
                    scoreRunner(2, batterRow, pitcherRow, awayScore);
                }
                if (tablePoints[0] != -1) {
                    if (tablePoints[1] != -1) {
                        tablePoints[2] = tablePoints[1];
                    }
                    tablePoints[1] = tablePoints[0];
                }
                tablePoints[0] = batterRow;
            } else {
                textOffsets[batterRow][19]++;
                roll = Math.abs(effectRandom.nextInt() & 1023);
                // Rolls at or above atkBonus take the miss branch. atkBonus grows with
                // computeBonus, so a higher effective value makes misses rarer.
                if (roll >= atkBonus) {
                    // missed: a runner may still advance
                    if ((pageIndex < 2) && (tablePoints[2] != -1) && (Math.abs(effectRandom.nextInt() & 127) < 25)) {
                        scoreRunner(2, batterRow, pitcherRow, awayScore);
                    } else if (Math.abs(effectRandom.nextInt() & 1023) < strikeoutChance) {
                        textLengths[pitcherRow][23]++;
                        textOffsets[batterRow][27]++;
                    }
                    pageIndex++;
                } else {
                    roll = Math.abs(effectRandom.nextInt() & 1023);
                    if (roll < doubleChance) {
                        textOffsets[batterRow][22]++;
                        if (tablePoints[2] != -1) {
                            scoreRunner(2, batterRow, pitcherRow, awayScore);
                        }
                        if (tablePoints[1] != -1) {
                            scoreRunner(1, batterRow, pitcherRow, awayScore);
                        }
                        if (tablePoints[0] != -1) {
                            if (textOffsets[tablePoints[0]][13] >= 17) {
                                scoreRunner(0, batterRow, pitcherRow, awayScore);
                            } else {
                                tablePoints[2] = tablePoints[0];
                                tablePoints[0] = -1;
                            }
                        }
                        tablePoints[1] = batterRow;
                    } else if (roll < (doubleChance + homeRunChance)) {
                        textOffsets[batterRow][24]++;
                        textOffsets[batterRow][25]++;
                        textOffsets[batterRow][20]++;
                        // Scores cap at 99. updatePitchersOfRecord runs only when the scoring side was not
                        // already ahead of homeScore.
                        if (eventTimes[awayScore] < 99) {
                            boolean leading = eventTimes[awayScore] > eventTimes[homeScore];
                            eventTimes[awayScore]++;
                            if (!leading) {
                                updatePitchersOfRecord(homeScore, awayScore);
                            }
                        }
                        textLengths[pitcherRow][21]++;
                        scoreAllRunners(batterRow, pitcherRow, awayScore);
                    } else if (roll < (doubleChance + homeRunChance + tripleChance)) {
                        textOffsets[batterRow][23]++;
                        scoreAllRunners(batterRow, pitcherRow, awayScore);
                        tablePoints[2] = batterRow;
                    } else {
                        textOffsets[batterRow][21]++;
                        if (tablePoints[2] != -1) {
                            scoreRunner(2, batterRow, pitcherRow, awayScore);
                        }
                        if (tablePoints[1] != -1) {
                            if (textOffsets[tablePoints[1]][13] >= 15) {
                                scoreRunner(1, batterRow, pitcherRow, awayScore);
                            } else {
                                tablePoints[2] = tablePoints[1];
                                tablePoints[1] = -1;
                            }
                        }
                        if (tablePoints[0] != -1) {
                            if (textOffsets[tablePoints[0]][13] >= 15) {
                                tablePoints[2] = tablePoints[0];
                            } else {
                                tablePoints[1] = tablePoints[0];
                            }
                        }
                        tablePoints[0] = batterRow;
                    }
                }
            }

            // Wraps through the nine lineup positions, 0..8.
            if (++pathFlags[awayScore] > 8) {
                pathFlags[awayScore] = 0;
            }
            runsGiven = textLengths[pitcherRow][21] - startRuns;
            // The drain is 1..6 per pass, because abs(nextInt() % 6) is 0..5. The value is then
            // floored at 0.
            textLengths[pitcherRow][25] -= 1 + Math.abs(effectRandom.nextInt() % 6);
            if (textLengths[pitcherRow][25] < 0) {
                textLengths[pitcherRow][25] = 0;
            }
            // For example, [6]=40 gives a limit of 100. A later check uses limit/5 (20) and
            // limit*3/5 (60) as thresholds.
            limit = textLengths[pitcherRow][6] * 5 >> 1;

            if (textLengths[pitcherRow][25] < limit) {
                if ((textLengths[pitcherRow][25]) < 0) {
                    tableGoals[homeScore] = (textLengths[pitcherRow][4] << 1);
                } else {
                    // Interpolates effective from the base value [4] at the limit up to twice [4]
                    // at 0. For example, base 45, limit 100 and [25]=50 give (5760/100)*50>>7 =
                    // 57*50>>7 = 22, so effective is 67.
                    tableGoals[homeScore] = textLengths[pitcherRow][4] + (((textLengths[pitcherRow][4]) << 7) / limit * (limit - (textLengths[pitcherRow][25])) >> 7);
                }
            }
            // Swaps when [25] falls to a fifth of the limit, or when runsGiven passes a random
            // 2..4 once [25] is at or below three fifths, or when runsGiven exceeds 4 at any
            // point.
            if (((textLengths[pitcherRow][25]) <= (limit / 5)) || (runsGiven > (1 + Math.abs(effectRandom.nextInt() % 3)) && (textLengths[pitcherRow][25]) <= ((limit * 3) / 5)) || runsGiven > 4) {
                // swap in the strongest remaining item
                if (teamLineups != null && teamLineups[homeScore] != null) {
                    updatePitchersOfRecord(homeScore, awayScore);
                    int best = -1;
                    byte bestItem = -1;
                    for (int n = 0; n < teamLineups[homeScore].length; n++) {
                        if (teamLineups[homeScore][n] > bestItem) {
                            best = n;
                            bestItem = teamLineups[homeScore][n];
                        }
                    }
                    // Picks the largest byte in the row. The minus 11 undoes the 11 offset that
                    // setupSimulatedMatch writes into teamStats. The stats row is indexed by the raw
                    // item value within that side's block of 20.
                    lineupOrder[homeScore] = (byte) (bestItem - 11);
                    textOffsets[(homeScore * 20) + bestItem][18]++;
                    teamLineups[homeScore] = removeEntry(teamLineups, homeScore, best);
                    pitcherRow = base + lineupOrder[homeScore];
                    tableGoals[homeScore] = textLengths[pitcherRow][4];
                }
                startRuns = 0;
            }
            // Once pageCount reaches lineHeight*2 on an even count, the pass stops as soon as the
            // awayScore side leads.
            if (pageCount >= (lineHeight << 1) && (pageCount & 1) == 0 && eventTimes[awayScore] > eventTimes[homeScore]) {
                exit = true;
                break;
            }
        }

        pageIndex = 0;
        clearBases();
        eventTypes[slot] = (byte) (eventTimes[awayScore] - eventTypes[slot]);
        textLengths[pitcherRow][20]++;

        pageCount++;
        if (exit) {
            creditPitcherDecisions(awayScore, homeScore);
            return true;
        }

        if (awayScore == 0) {
            awayScore = 1;
            homeScore = 0;
        } else {
            awayScore = 0;
            homeScore = 1;
        }

        // After the swap, an odd pageCount ends on any score difference and an even one ends
        // only if the new awayScore side leads. Otherwise play continues, which also covers ties.
        if (pageCount >= (lineHeight << 1)) {
            if ((pageCount & 1) != 0) {
                if (eventTimes[awayScore] != eventTimes[homeScore]) {
                    creditPitcherDecisions(eventTimes[awayScore] > eventTimes[homeScore] ? awayScore : homeScore, eventTimes[awayScore] > eventTimes[homeScore] ? homeScore : awayScore);
                    return true;
                }
            } else if (eventTimes[awayScore] > eventTimes[homeScore]) {
                creditPitcherDecisions(awayScore, homeScore);
                return true;
            }
        }
        return false;
    }


    private static int computeBonus(int side) {
        // Maps 45 to 0 and 90 to +100, then floors the result at -40. For example, 20 gives 44-100
        // = -56, which becomes -40.
        int x = tableGoals[side] * 100 / 45 - 100;
        return x < -40 ? -40 : x;
    }


    private static void finishSimulatedMatch() {
        int i1;

        i1 = 9 + lineupOrder[1];
        // The division happens before the multiply, so the remainder is lost. For example, lineHeight=3,
        // [20]=6 and [21]=4 give 300/6*4 = 200. Column [20] must be nonzero. The result is cast to
        // short.
        textLengths[i1][19] = (short) (((lineHeight * 100) / textLengths[i1][20]) * textLengths[i1][21]);
        i1 = lineupOrder[0];
        textLengths[i1][19] = (short) (((lineHeight * 100) / textLengths[i1][20]) * textLengths[i1][21]);
        restorePitcherStamina();
        advanceRotations();
        // The simulated match's score goes into the schedule or the bracket, as exitFinishedMatch records
        // the player's match.
        recordMatchResult();
        // dialogX 3 and above takes the saveProgress/addMatchStatsToPlayoffTotals path. Lower modes save maps,
        // levels and ranking.
        if (dialogX >= 3) {
            saveProgress();
            addMatchStatsToPlayoffTotals();
        } else {
            saveSchedule();
            addMatchStatsToSeasonTotals();
            recordWinLoss();
        }

        tablePoints = null;
        tableGoals = null;
    }


    /**
     * Empties tablePoints[num] to -1 after crediting that row's stat [20] and the scorer's stat [25].
     */
    private static void scoreRunner(int base, int batterRow, int pitcherRow, int side) {
        byte wasLeading;
        textOffsets[batterRow][25]++;

        textOffsets[tablePoints[base]][20]++;
        tablePoints[base] = -1;

        // Follows the same cap and updatePitchersOfRecord rule as the scoring branch in simulateHalfInning. The lead
        // is compared against eventTimes[homeScore].
        if (eventTimes[side] < 99) {
            wasLeading = (byte) (eventTimes[side] > eventTimes[homeScore] ? 1 : 0);
            eventTimes[side]++;
            if (wasLeading == 0) {
                updatePitchersOfRecord(homeScore, side);
            }
        }
        textLengths[pitcherRow][21]++;
    }


    private static void scoreAllRunners(int batterRow, int pitcherRow, int side) {
        if (tablePoints[0] != -1) {
            scoreRunner(0, batterRow, pitcherRow, side);
        }

        if (tablePoints[1] != -1) {
            scoreRunner(1, batterRow, pitcherRow, side);
        }
        if (tablePoints[2] != -1) {
            scoreRunner(2, batterRow, pitcherRow, side);
        }
    }


    private static void setupSimulatedMatch() {
        int j;

        System.gc();
        tablePoints = new int[3];
        tableGoals = new int[2];

        loadRosters(true);
        resetMatchState();
        j = 0;
        while (j < 2) {
            if (fontHeights[j] != tableSize) {
                // Slot 8 holds 11 plus the penaltyResults entry, which simulateHalfInning later decodes by
                // subtracting 11. It is skipped when the choice equals tableSize.
                teamStats[j][8] = (byte) (11 + penaltyResults[fontHeights[j]]);
            }

            // There is a 5% chance per side to overwrite one of slots 0..7 with a value from
            // 8..10.
            if (Math.abs(effectRandom.nextInt() % 100) < 5) {
                teamStats[j][Math.abs(effectRandom.nextInt() & 7)] = (byte) (8 + Math.abs(effectRandom.nextInt() % 3));
            }
            j++;
        }
        countGamesPlayed();
    }


    private static void resetMatchState() {
        clearBases();
        clearStats();
        resetTurnState();

        awayScore = awayFouls = 0;
        homeScore = homeFouls = 1;
        ballX = 0;
    }


    private static void clearStats() {
        int i, j;

        for (i = textOffsets.length - 1; i >= 0; i--) {
            // Only columns 18..28 are cleared, which are the per-match counters. Earlier columns
            // keep their values.
            for (j = 18; j < 29; j++) {
                textOffsets[i][j] = 0;
            }
        }
        for (i = textLengths.length - 1; i >= 0; i--) {
            for (j = 17; j < 27; j++) {
                // Column 25 is seeded from glyphWidths[i][8] as the pool that simulateHalfInning
                // drains. glyphWidths needs at least as many rows as textLengths.
                textLengths[i][j] = (j != 25) ? 0 : glyphWidths[i][8];
            }
        }
    }


    private static void clearBases() {
        int i = 0;
        do {
            if (!(i < tablePoints.length)) {
                break;
            }

            // -1 marks an empty target slot throughout the match code.
            tablePoints[i] = -1;
            i++;
        } while (true);
    }


    private static boolean hasRecord(int id) {
        if (interrupted) {
            return false;
        }
        byte[] catalog = readRecord(1);
        // Record 1 is a catalog with one byte per record id at index id-1, where nonzero means
        // present. A missing store or catalog reads as absent.
        return catalog != null ? catalog[id - 1] != 0 : false;
    }


    private static boolean recordStoreExists() {
        try {
            RecordStore rst = RecordStore.openRecordStore("GLBBSave", false);
            rst.closeRecordStore();
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }


    // Makes the store on the first run: saveRecord only sets records, so records 1 to 15 must
    // exist, and record 1, the catalog, starts with every record absent.
    private static void createRecords() {
        try {
            RecordStore rs = RecordStore.openRecordStore("GLBBSave", true);
            for (int id = 1; id <= 15; id++) {
                rs.addRecord(new byte[15], 0, 15);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }


    private static void clearRecords(int startID, int endID) {
        byte[] buf = readRecord(1);
        // endID is inclusive. The catalog must be readable, because buf is not checked for null.
        for (int i = startID; i <= endID; i++) {
            buf[i - 1] = 0;
        }
        saveRecord(1, buf, buf.length);
    }


    private static boolean saveRecord(int id, byte[] data, int dataLen) {
        if (interrupted) {
            return false;
        }
        byte[] catalog = readRecord(1);
        // The catalog flag is set and written before the data record. If the second setRecord
        // throws, the flag stays written and false is returned.
        catalog[id - 1] = 1;
        try {
            // Opening with false means the store must already exist. setRecord also requires both
            // record ids to be present.
            RecordStore rs = RecordStore.openRecordStore("GLBBSave", false);
            rs.setRecord(1, catalog, 0, catalog.length);
            rs.setRecord(id, data, 0, dataLen);
            rs.closeRecordStore();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }


    private static byte[] readRecord(int id) {
        byte[] byteArray = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("GLBBSave", false);
            // Any RMS failure, such as a missing store or an invalid id, yields null.
            byteArray = rs.getRecord(id);
            rs.closeRecordStore();
        } catch (Exception ex) {
        }

        return byteArray;
    }


    private static void saveGame() {
        // Mode 0 keeps no game record. Modes 1 and 4 use records 3 and 14, and every other mode
        // uses record 8; loadGame picks the same ids.
        if (dialogX == 0) {
            return;
        }
        // The settings record is refreshed on every game save.
        saveSettings();
        int pos = 0;
        byte[] data = new byte[1360];
        byte[] sizes = new byte[4];
        if (teamSkills != null) {
            if (teamSkills[0] != null) {
                sizes[0] = (byte) teamSkills[0].length;
            }
            if (teamSkills[1] != null) {
                sizes[1] = (byte) teamSkills[1].length;
            }
        }
        if (teamLineups != null) {
            if (teamLineups[0] != null) {
                sizes[2] = (byte) teamLineups[0].length;
            }
            if (teamLineups[1] != null) {
                sizes[3] = (byte) teamLineups[1].length;
            }
        }
        data[pos++] = fontHeights[0];
        data[pos++] = fontHeights[1];
        data[pos++] = (byte) pageCount;
        data[pos++] = (byte) lineHeight;
        data[pos++] = (byte) pathStep;
        data[pos++] = (byte) scrollSpeed;
        data[pos++] = (byte) scrollMax;
        data[pos++] = (byte) pageIndex;
        data[pos++] = pathFlags[0];
        data[pos++] = pathFlags[1];
        data[pos++] = (byte) (soundEnabled ? 1 : 0);
        data[pos++] = (byte) awayScore;
        data[pos++] = (byte) homeScore;
        data[pos++] = (byte) homeFouls;
        data[pos++] = (byte) awayFouls;
        data[pos++] = teamIds[0];
        data[pos++] = teamIds[1];
        System.arraycopy(teamStats[0], 0, data, pos, 9);
        pos += 9;
        System.arraycopy(teamStats[1], 0, data, pos, 9);
        pos += 9;
        data[pos++] = lineupOrder[0];
        data[pos++] = lineupOrder[1];
        data[pos++] = cupRounds[0];
        data[pos++] = cupRounds[1];
        data[pos++] = cupTeams[0];
        data[pos++] = cupTeams[1];
        data[pos++] = cupScores[0];
        data[pos++] = cupScores[1];
        data[pos++] = cupWinners[0];
        data[pos++] = cupWinners[1];
        System.arraycopy(eventTypes, 0, data, pos, 20);
        pos += 20;
        pos = writeShort(data, pos, eventTimes[0]);
        pos = writeShort(data, pos, eventTimes[1]);
        for (int i = 0; i < textOffsets.length; i++) {
            for (int j = 18; j < 29; j++) {
                pos = writeShort(data, pos, textOffsets[i][j]);
            }
        }
        for (int i = 0; i < textLengths.length; i++) {
            for (int j = 17; j < 27; j++) {
                pos = writeShort(data, pos, textLengths[i][j]);
            }
        }
        // playerId is read after saveBestSlots, so the stored positions reflect the reset. An empty
        // deck slot, card 0, is stored as -1.
        saveBestSlots();
        for (int i = 0; i < 3; i++) {
            if (eventTeams[i] == 0) {
                data[pos++] = -1;
            } else {
                data[pos++] = (byte) drawList[eventTeams[i]].playerId;
            }
        }
        for (int i = 0; i < 4; i++) {
            byte[][] source = (i < 2) ? teamSkills : teamLineups;
            // Each block is written as a length byte followed by its bytes. When the length byte
            // is not positive only that byte is written, and loadGame then sets the block to null.
            data[pos++] = sizes[i];
            if (sizes[i] > 0) {
                System.arraycopy(source[i & 1], 0, data, pos, sizes[i]);
                pos += sizes[i];
            }
        }
        if (penaltyOrder != null) {
            System.arraycopy(penaltyOrder, 0, data, pos, 18);
            pos += 18;
        }
        data[pos++] = (byte) spinX;
        data[pos++] = (byte) pathDirection;
        data[pos] = (byte) (screenDirty ? 1 : 0);
        if (dialogX == 1) {
            saveRecord(3, data, data.length);
        } else if (dialogX == 4) {
            saveRecord(14, data, data.length);
        } else {
            saveRecord(8, data, data.length);
        }
        System.gc();
    }


    private static void loadGame(boolean fullRestore) {
        byte[] data;
        if ((data = readRecord(dialogX == 1 ? 3 : (dialogX == 4 ? 14 : 8))) != null) {
            int pos = 0;
            if (fullRestore) {
                fontHeights[0] = data[pos++];
                fontHeights[1] = data[pos++];
                // loadRosters runs with the restored choices before the remaining fields are read
                // back.
                loadRosters(true);
                pageCount = data[pos++];
                lineHeight = data[pos++];
                pathStep = data[pos++];
                scrollSpeed = data[pos++];
                scrollMax = data[pos++];
                pageIndex = data[pos++];
                pathFlags[0] = data[pos++];
                pathFlags[1] = data[pos++];
                soundEnabled = data[pos++] == 1;
                awayScore = data[pos++];
                homeScore = data[pos++];
                homeFouls = data[pos++];
                awayFouls = data[pos++];
                teamIds[0] = data[pos++];
                teamIds[1] = data[pos++];
                System.arraycopy(data, pos, teamStats[0], 0, 9);
                pos += 9;
                System.arraycopy(data, pos, teamStats[1], 0, 9);
                pos += 9;
                lineupOrder[0] = data[pos++];
                lineupOrder[1] = data[pos++];
                cupRounds[0] = data[pos++];
                cupRounds[1] = data[pos++];
                cupTeams[0] = data[pos++];
                cupTeams[1] = data[pos++];
                cupScores[0] = data[pos++];
                cupScores[1] = data[pos++];
                cupWinners[0] = data[pos++];
                cupWinners[1] = data[pos++];
                System.arraycopy(data, pos, eventTypes, 0, 20);
                pos += 20;
                // Java evaluates the left operand first, so the first byte read is the low byte.
                // Words are stored low byte first, and the writer must keep that order.
                eventTimes[0] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                eventTimes[1] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                for (int i = 0; i < textOffsets.length; i++) {
                    for (int j = 18; j < 29; j++) {
                        textOffsets[i][j] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                }
                for (int i = 0; i < textLengths.length; i++) {
                    for (int j = 17; j < 27; j++) {
                        textLengths[i][j] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                }
                for (int i = 0; i < 3; i++) {
                    eventTeams[i] = data[pos++];
                }
                // A positive length byte allocates a fresh array of that size. Zero or below
                // leaves the block null, mirroring saveGame.
                for (int i = 0; i < 4; i++) {
                    byte size = data[pos++];
                    byte[][] target = (i < 2) ? teamSkills : teamLineups;
                    if (size > 0) {
                        target[i & 1] = new byte[size];
                        System.arraycopy(data, pos, target[i & 1], 0, size);
                        pos += size;
                    } else {
                        target[i & 1] = null;
                    }
                }
                penaltyOrder = new byte[18];
                System.arraycopy(data, pos, penaltyOrder, 0, 18);
                pos += 18;
                spinX = data[pos++];
                setTheme(spinX);
                pathDirection = data[pos++];
                screenDirty = data[pos] != 0;
            } else {
                // Without fullRestore only the two choices and the position bytes are restored. They
                // come from the fixed offsets 0, 1 and 13 to 16, where saveGame writes them.
                fontHeights[0] = data[0];
                fontHeights[1] = data[1];
                homeFouls = data[13];
                awayFouls = data[14];
                teamIds[0] = data[15];
                teamIds[1] = data[16];
            }
            System.gc();
        }
    }


    private static void saveSettings() {
        byte[] data = new byte[9];
        int pos = 0;
        data[pos++] = (byte) activeTrack;
        data[pos++] = (byte) gameState;
        // This reduces to hasSave && zoomIndex <= 0. It stores 1 only when a save exists and
        // zoomIndex is not positive.
        data[pos++] = (byte) (zooming && (!zooming || zoomIndex <= 0) ? 1 : 0);
        data[pos++] = (byte) pathDirection;
        data[pos++] = (byte) (screenDirty ? 1 : 0);
        data[pos++] = (byte) (hasSave ? 1 : 0);
        data[pos++] = barIndex;
        data[pos++] = (byte) (hudDirty ? 1 : 0);
        data[pos++] = hudMode;
        saveRecord(2, data, data.length);
    }


    private static void createPlayoffStatsRecord() {
        // 4960 bytes is eight 620-byte blocks, the ones addMatchStatsToPlayoffTotals addresses by j * 620. The
        // record is created zero-filled only when absent, so existing totals are kept.
        byte[] data = new byte[4960];
        if (dialogX == 4) {
            if (!hasRecord(13)) {
                saveRecord(13, data, data.length);
            }
        } else if (!hasRecord(10)) {
            saveRecord(10, data, data.length);
        }
        System.gc();
    }


    private static void createWinLossRecord() {
        if (hasRecord(5)) {
            return;
        }
        // Created once, zero-filled. recordWinLoss only updates it when it exists.
        byte[] data = new byte[60];
        saveRecord(5, data, data.length);
        System.gc();
    }


    private static void saveProgress() {
        byte[] data;
        // transferBracket copies five bytes for each entry of seasonStats[0] to seasonStats[2] into the
        // 205-byte buffer.
        transferBracket(data = new byte[205], true);
        if (dialogX == 4) {
            saveRecord(12, data, data.length);
            readRecord(12);
        } else {
            saveRecord(7, data, data.length);
        }
        System.gc();
    }


    private static void transferBracket(byte[] data, boolean toArray) {
        int pos = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < seasonStats[i].length; j++) {
                for (int k = 0; k < seasonStats[i][j].length; k++) {
                    for (int m = 0; m < 5; m++) {
                        if (toArray) {
                            data[pos] = seasonStats[i][j][k][m];
                        } else {
                            seasonStats[i][j][k][m] = data[pos];
                        }
                        pos++;
                    }
                }
            }
        }
        if (!toArray) {
            squadOrder = new byte[8];
            fontWidths = new short[8];
            short[] ss = new short[8];
            for (int i = 0; i < 8; i++) {
                // Both increments move i, so each pass fills one pair. i 0 and 1 read row 0, i 2
                // and 3 read row 1, and so on up to row 3, so seasonStats[0] needs at least four
                // rows.
                ss[i++] = (short) seasonStats[0][i >> 1][0][0];
                ss[i] = (short) seasonStats[0][i >> 1][0][1];
            }
            // initialized is true only during this updateAnim call. squadOrder then receives the
            // eight values as updated.
            keeperDived = true;
            sortShorts(ss);
            keeperDived = false;
            for (int i = 0; i < 8; i++) {
                squadOrder[i] = (byte) ss[i];
            }
            fontWidths = null;
            System.gc();
        }
    }


    private static void saveOptions() {
        // 11 single bytes, two words, 5 level deltas and 30 flags fill exactly 50 bytes.
        byte[] data = new byte[50];
        int pos = 0;
        data[pos++] = (byte) squadSize;
        data[pos++] = (byte) pathStep;
        data[pos++] = (byte) lineHeight;
        data[pos++] = (byte) tableRow;
        data[pos++] = (byte) tableScroll;
        data[pos++] = (byte) tableSize;
        data[pos++] = (byte) dialogX;
        data[pos++] = (byte) seasonIndex;
        data[pos++] = (byte) leagueIndex;
        data[pos++] = (byte) cupIndex;
        data[pos++] = possessionTeam;
        pos = writeShort(data, pos, penaltyRound);
        pos = writeShort(data, pos, penaltyShooter);
        System.arraycopy(tableOrder, 0, data, pos, 5);
        pos += 5;
        System.arraycopy(penaltyResults, 0, data, pos, 30);
        if (dialogX == 4) {
            saveRecord(11, data, data.length);
        } else {
            saveRecord(6, data, data.length);
        }
        System.gc();
    }


    private static void loadOptions() {
        int id = 6;
        if (dialogX == 4) {
            id = 11;
        }
        if (hasRecord(id)) {
            byte[] data = readRecord(id);
            int pos = 0;
            squadSize = data[pos++];
            pathStep = data[pos++];
            lineHeight = data[pos++];
            tableRow = data[pos++];
            tableScroll = data[pos++];
            tableSize = data[pos++];
            // dialogX is replaced here, after the record id was chosen from the old value.
            dialogX = data[pos++];
            seasonIndex = data[pos++];
            leagueIndex = data[pos++];
            cupIndex = data[pos++];
            possessionTeam = data[pos++];
            // Only the low byte is masked, so the high byte is sign-extended. Stored bytes 0xFF,
            // 0xFF come back as -1, and values read back fall in -32768 to 32767.
            penaltyRound = (data[pos++] & 0xFF) + (data[pos++] << 8);
            penaltyShooter = (data[pos++] & 0xFF) + (data[pos++] << 8);
            tableOrder = new byte[5];
            System.arraycopy(data, pos, tableOrder, 0, 5);
            pos += 5;
            penaltyResults = new byte[30];
            System.arraycopy(data, pos, penaltyResults, 0, 30);
            System.gc();
        }
    }


    private static void saveSchedule() {
        // Each bitmap takes 15 * 5 = 75 bytes, so 4350 bytes hold up to 58 bitmaps. Unused bytes
        // stay zero.
        byte[] data = new byte[4350];
        int pos = 0;
        for (int i = 0; i < squadSize; i++) {
            for (int j = 0; j < 15; j++) {
                for (int k = 0; k < 5; k++) {
                    data[pos++] = squadStats[i][j][k];
                }
            }
        }
        saveRecord(4, data, data.length);
        System.gc();
    }


    private static void addMatchStatsToSeasonTotals() {
        for (int i = 0; i < 2; i++) {
            // The record is reread on each pass, so the second side adds onto what the first pass
            // saved. This matters when both choices share a block.
            byte[] data = readRecord(9);
            addStatsToBlock(i * 20, i * 9, fontHeights[i] * 620, data);
            saveRecord(9, data, data.length);
        }
        System.gc();
    }


    // Adds the current statistics to the 16-bit totals stored in the record from the given offset.
    private static void addStatsToBlock(int statBase, int dataBase, int offset, byte[] data) {
        // One block is 620 bytes: 20 rows of 11 words (440) plus 9 rows of 10 words (180). Per
        // side, statBase steps by 20 and dataBase by 9.
        int pos = offset;
        for (int i = 0; i < 20; i++) {
            for (int j = 18; j < 29; j++) {
                writeShort(data, pos,
                        ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8)) + textOffsets[statBase + i][j]);
                pos += 2;
            }
            // Rows 11 to 19 also carry ten textLengths words, indexes 17 to 26, taken from textLengths
            // rows dataBase to dataBase + 8. Slot 19 is skipped because it is derived below, and
            // slot 25 is overwritten rather than added to.
            if (i >= 11) {
                for (int j = 17; j < 27; j++) {
                    if (j == 19) {
                        pos += 2;
                    } else {
                        writeShort(data, pos,
                                j == 25
                                        ? textLengths[dataBase + (i - 11)][j]
                                        : (data[pos] & 0xff)
                                                + ((data[pos + 1] & 0xff) << 8)
                                                + textLengths[dataBase + (i - 11)][j]);
                        pos += 2;
                    }
                }
                // The three words just written sit at the slots for indexes 19, 20 and 21, at
                // pos-16, pos-14 and pos-12 from the end of the ten-word group. Slot 19 becomes
                // lineHeight * first * 100 / second, or 0 while second is 0. For example lineHeight 3,
                // first 50 and second 200 give 75.
                int first =
                        (data[pos - 12] & 0xFF) + ((data[(pos - 12) + 1] & 0xFF) << 8);
                int second =
                        (data[pos - 14] & 0xFF) + ((data[(pos - 14) + 1] & 0xFF) << 8);
                writeShort(data, pos - 16, second == 0 ? 0 : (lineHeight * first * 100) / second);
            }
        }
    }


    private static void addMatchStatsToPlayoffTotals() {
        int id;
        if (hasRecord(id = dialogX == 4 ? 13 : 10)) {
            byte[] data = readRecord(id);
            for (int i = 0; i < 2; i++) {
                // A side's block is the position j whose squadOrder entry equals that side's
                // choice. When none matches, that side's totals are left unchanged.
                for (int j = 0; j < 8; j++) {
                    if (squadOrder[j] == fontHeights[i]) {
                        addStatsToBlock(i * 20, i * 9, j * 620, data);
                        break;
                    }
                }
            }
            saveRecord(id, data, data.length);
            System.gc();
        }
    }


    // Counts a win for the side with the higher score and a loss for the other side.
    private static void recordWinLoss() {
        // Record 5 holds two byte counters per choice, wins at choice * 2 and losses at choice * 2
        // + 1. Its 60 bytes cover choices 0 to 29. A counter wraps from 127 to -128.
        if (hasRecord(5)) {
            byte[] data = readRecord(5);
            byte[] target;
            byte[] choice;
            int index;
            // Equal scores fall to the else branch, so a tie counts as a win for fontHeights[1] and a
            // loss for fontHeights[0].
            if (eventTimes[0] > eventTimes[1]) {
                data[fontHeights[0] * 2 + 0]++;
                target = data;
                choice = fontHeights;
                index = 1;
            } else {
                data[fontHeights[1] * 2 + 0]++;
                target = data;
                choice = fontHeights;
                index = 0;
            }
            target[(choice[index]) * 2 + 1]++;
            saveRecord(5, data, data.length);
            System.gc();
        }
    }


    private static void advanceLoadStep(boolean pitchers, boolean eightTeams) {
        if (!musicEnabled) {
            drawScreen(0);
            musicEnabled = true;
        }
        drawMeter(194, 5, 15138816, false, 0);
        // ballX advances on every call, so each call runs one loading step. Values without a case
        // only redraw the meter. Step 5 ends loading and picks inputDelay 28 or 27.
        switch (ballX++) {
            case 1: {
                for (int i = 103; i < 133; i++) {
                    loadUnit(i);
                }
                loadUnit(240);
                return;
            }
            case 2: {
                finishLoad();
                return;
            }
            case 3: {
                penalties = pitchers;
                int bonus;
                if (penalties) {
                    halfCorners[0] = 6;
                    halfGoals[0] = -1;
                    possessionHome = eightTeams ? 72 : 270;
                    bonus = 17;
                } else {
                    halfCorners[0] = 8;
                    halfGoals[0] = -1;
                    possessionHome = eightTeams ? 160 : 600;
                    bonus = 18;
                }
                possessionAway = bonus;
                // The scroll limit stays 10 below the bank size; for example 270 gives 260.
                // halfGoals and halfShots both start at -1.
                penaltyPowers[0] = (short) (possessionHome - 10);
                halfShots[0] = halfGoals[0];
                return;
            }
            case 4:
                fontWidths = identityShorts(possessionHome);
                loadLeagueSeasonStats(eightTeams);
                return;
            case 5: {
                penaltyTaken[0] = 0;
                penaltyAngles[0] = 0;
                musicEnabled = false;
                inputDelay = eightTeams ? (byte) 28 : (byte) 27;
                break;
            }
        }
    }


    private static void handleInput(boolean inList) {
        // needsRedraw is cleared after every handled key, so drawScreen and drawRankTable run again
        // on the next call.
        if (!musicEnabled) {
            drawScreen(1);
            drawRankTable(inList);
            musicEnabled = true;
        }
        if ((cornerCount & 0x80020) != 0) {
            byte[] hits;
            int index;
            byte value;
            // The cursor position is halfGoals + penaltyTaken. These keys first lower halfGoals, but
            // no lower than halfShots. Once penaltyTaken is positive they lower penaltyTaken instead.
            if (penaltyTaken[0] == 0) {
                halfGoals[0]--;
                if (halfGoals[0] < halfShots[0]) {
                    hits = halfGoals;
                    index = 0;
                    value = halfShots[0];
                } else {
                    musicEnabled = false;
                    return;
                }
            } else {
                hits = penaltyTaken;
                index = 0;
                value = (byte) (penaltyTaken[0] - 1);
            }
            hits[index] = value;
            musicEnabled = false;
            return;
        } else {
            if ((cornerCount & 0x100080) != 0) {
                halfGoals[0]++;
                // Past halfCorners the extra steps go into penaltyTaken, capped at 2, while halfGoals
                // stays at halfCorners.
                if (halfGoals[0] > halfCorners[0]) {
                    penaltyTaken[0]++;
                    if (penaltyTaken[0] >= 3) {
                        penaltyTaken[0] = 2;
                    }
                    halfGoals[0] = halfCorners[0];
                }
                musicEnabled = false;
                return;
            } else if ((cornerCount & 0x40008) != 0) {
                // Moves in steps of 5, kept between 0 and penaltyPowers.
                penaltyAngles[0] = (short) (penaltyAngles[0] - 5);
                if (penaltyAngles[0] < 0) {
                    penaltyAngles[0] = 0;
                }
                musicEnabled = false;
                return;
            } else if ((cornerCount & 0x200200) != 0) {
                penaltyAngles[0] = (short) (penaltyAngles[0] + 5);
                if (penaltyAngles[0] > penaltyPowers[0]) {
                    penaltyAngles[0] = penaltyPowers[0];
                }
                musicEnabled = false;
                return;
            } else if ((cornerCount & 0x400040) != 0) {
                int index;
                int bankValue;
                boolean flag2;
                // A position of -1 passes index -1 with the flag set. Any other position selects
                // row possessionAway + position.
                if (halfGoals[0] + penaltyTaken[0] == -1) {
                    if (penalties) {
                        fillSortKeys(-1, possessionHome, true);
                    } else {
                        index = -1;
                        bankValue = possessionHome;
                        flag2 = true;
                        fillSortValues(index, bankValue, flag2);
                    }
                } else {
                    int row = possessionAway + halfGoals[0] + penaltyTaken[0];
                    // initialized is true only for row 19 of the select menu, and only for the
                    // updateAnim call below.
                    keeperDived = penalties && row == 19;
                    if (penalties) {
                        fillSortKeys(row, possessionHome, false);
                    } else {
                        index = row;
                        bankValue = possessionHome;
                        flag2 = false;
                        fillSortValues(index, bankValue, flag2);
                    }
                }
                sortShorts(glyphMap);
                keeperDived = false;
                penaltyAngles[0] = 0;
                musicEnabled = false;
                return;
            } else if ((cornerCount & 0x8000) != 0) {
                glyphOffsets = null;
                glyphWidths = null;
                glyphMap = null;
                fontWidths = null;
                textIds = null;
                // Releases the tables, then loads hints for the same ids the loading step loaded
                // units for: 103 to 132 and 240.
                for (int i = 103; i < 133; i++) {
                    loadHint(i);
                }
                loadHint(240);
                finishLoad();
                teamScores[0] = 0;
                musicEnabled = false;
                setScreenType(3, 42);
            }
        }
    }


    /**
     * Ten rows of the ranking starting at penaltyAngles[0], so order needs at least penaltyAngles[0] +
     * 10 entries.
     */
    private static void drawRankTable(boolean inList) {
        drawStripedTable(2, 90 - 10, 143 + 29, 11, 10);
        drawScrollArrows(88, 52 + 11, 0xC8, 0, 0, false, false);
        for (int i = 0; i <= 3;) {
            screenGraphics.drawLine(66 + 24 * i + 12, 69 + 11, 66 + 24 * i + 12, 69 + 121);
            i += 1;
        }
        // The animations[7] markers depend on penaltyTaken[0] and on whether halfGoals[0] differs from
        // halfShots[0].
        if (penaltyTaken[0] != 2) {
            animations[7].drawModule(screenGraphics, 10, 168, 60, 0);
        }
        if (halfGoals[0] != halfShots[0]) {
            animations[7].drawModule(screenGraphics, 10, 106, 60, 1);
        }
        String s = "\\" + getString(15728658);
        drawTextLine(s, 39, 62 + 9, 2, 1, screenGraphics);
        s = "\\" + getString(15728659);
        drawTextLine(s, 90, 62 + 9, 2, 1, screenGraphics);
        s = "\\" + getString(15663166);
        drawTextLine(s, 141, 51 + 9, 2, 1, screenGraphics);
        String names = "";
        String ranks = "";
        String teams = "";
        // Entries in order pack a group and an index as group * n + index; n is 9 in the select
        // menu and 20 otherwise.
        int n = 20;
        int n2 = 0;
        if (penalties) {
            n = 9;
            n2 = 11;
        }
        int n3 = 0;
        while (n3 < 10) {
            ranks = ranks + ((n3 + penaltyAngles[0]) + 1) + ".|";
            int n4 = 8716318 + (inList ? squadOrder[fontWidths[(n3 + penaltyAngles[0])] / n] : fontWidths[(n3 + penaltyAngles[0])] / n);
            // Text id is (group + 103) << 16 plus n2 + index; with n = 20, entry 45 gives group 2
            // and id (105 << 16) + 5.
            names = names + getString((((inList ? squadOrder[fontWidths[(n3 + penaltyAngles[0])] / n] : fontWidths[(n3 + penaltyAngles[0])] / n) + 103) << 16) + (n2 + fontWidths[(n3 + penaltyAngles[0])] % n % 20)) + "|";
            teams = teams + getString(n4) + "|";
            n3 += 1;
        }
        drawTextLine(ranks, 3, 72 + 10, 2, 0, screenGraphics);
        drawTextLine(names, 22, 72 + 10, 2, 0, screenGraphics);
        drawTextLine(teams, 81, 72 + 10, 2, 0, screenGraphics);
        drawPlayerRows(105, 71);
    }


    /**
     * Draws three stat columns starting at halfGoals[0]; the header of the column at halfGoals[0]
     * + penaltyTaken[0] gets ">" in place of "\\".
     */
    private static void drawPlayerRows(int x, int y) {
        int column = halfGoals[0];
        for (int i4 = 0; i4 < 3; i4++) {
            int n = possessionAway + column;
            String s2 = column == halfGoals[0] + penaltyTaken[0] ? ">" : "\\";
            int textId;
            if (penalties) {
                switch (n) {
                    case 17:
                        textId = 15728640;
                        break;
                    case 18:
                        textId = 15728641;
                        break;
                    case 19:
                        textId = 15728642;
                        break;
                    case 20:
                        textId = 15728643;
                        break;
                    case 21:
                        textId = 15728644;
                        break;
                    case 22:
                        textId = 15728645;
                        break;
                    case 23:
                        textId = 15728646;
                        break;
                    case 24:
                        textId = 15728656;
                        break;
                    case 25:
                        textId = 15728657;
                        break;
                    default:
                        textId = 15728647;
                        break;
                }
            } else {
                switch (n) {
                    case 18:
                        textId = 15728647;
                        break;
                    case 19:
                        textId = 15728648;
                        break;
                    case 20:
                        textId = 15728644;
                        break;
                    case 21:
                        textId = 15728649;
                        break;
                    case 22:
                        textId = 15728650;
                        break;
                    case 23:
                        textId = 15728651;
                        break;
                    case 24:
                        textId = 15728652;
                        break;
                    case 25:
                        textId = 15728653;
                        break;
                    case 26:
                        textId = 15728645;
                        break;
                    case 27:
                        textId = 15728646;
                        break;
                    case 28:
                        textId = 15728654;
                        break;
                    default:
                        textId = 15728655;
                        break;
                }
            }
            String label = s2 + getString(textId);
            drawTextLine(label, x + i4 * 24 + 12 - 2, y, 2, 1, screenGraphics);
            String string = "";
            for (int row = 0; row < 10; row++) {
                int entry = fontWidths[row + penaltyAngles[0]];
                StringBuffer buffer = new StringBuffer().append(string);
                // Column -1 shows the entry itself rather than a stat.
                if (column == -1) {
                    if (!penalties) {
                        buffer.append(formatRatio(entry));
                    } else {
                        // Nine entries per group map to rows 11..19 of each 20-row block; entry 12
                        // reads row 20 + 14 = 34.
                        int base = 20 * (entry / 9);
                        int offset = 11 + entry % 9;
                        buffer.append(glyphOffsets[base + offset][0]);
                    }
                } else if (penalties) {
                    if (n == 19) {
                        buffer.append(formatDecimal(glyphWidths[entry][column], true));
                    } else {
                        buffer.append(glyphWidths[entry][column]);
                    }
                } else {
                    buffer.append(glyphOffsets[entry][column]);
                }
                string = buffer.append("|").toString();
            }
            drawTextLine(string, x + i4 * 24, y + 11, 2, 0, screenGraphics);
            column++;
        }
    }


    /**
     * A round-robin round is finished only when all 15 of its pairings carry the played flag; only
     * then does tableRow move on.
     */
    private static boolean advanceScheduleRound() {
        int i = 0;
        while (i < 15) {
            if (squadStats[tableRow][i][2] != 1) {
                return false;
            }
            i++;
        }
        tableRow++;
        return true;
    }


    /**
     * Returns false until every pairing of the current bracket round has played game cupIndex.
     * When the whole round is decided, the winners are copied into the next round.
     */
    private static boolean advancePlayoffBracket() {
        int i = 0;
        while (i < seasonStats[seasonIndex].length) {
            if (seasonStats[seasonIndex][i][cupIndex][2] != 1) {
                return false;
            }
            i++;
        }
        tableRow++;
        cupIndex++;
        if (isPlayoffRoundDecided()) {
            cupIndex = 0;
            // Series to 3 wins in the first round (best of 5) and to 4 later (best of 7).
            int n = 3;
            if (seasonIndex > 0) {
                n = 4;
            }
            byte[] array = new byte[2];
            int n2 = 0;
            while (n2 < seasonStats[seasonIndex].length) {
                // pick the winner of each pairing for the next round
                for (int side = 0; side < 2; side++) {
                    if (countSeriesWins(seasonStats[seasonIndex][n2 + side], 0) >= n) {
                        array[side] = seasonStats[seasonIndex][n2 + side][0][0];
                    } else {
                        array[side] = seasonStats[seasonIndex][n2 + side][0][1];
                    }
                }
                // Pairings n2 and n2 + 1 feed pairing n2 / 2 of the next round, so each round must
                // hold an even number of pairings.
                int n4 = n2 >> 1;
                int n5 = 0;
                while (n5 < seasonStats[seasonIndex + 1][n4].length) {
                    // Seven-game order: games 0, 1, 5 and 6 keep one orientation, games 2 to 4
                    // swap it.
                    if (n5 < 2 || n5 > 4) {
                        seasonStats[seasonIndex + 1][n4][n5][0] = array[0];
                        seasonStats[seasonIndex + 1][n4][n5][1] = array[1];
                    } else {
                        seasonStats[seasonIndex + 1][n4][n5][0] = array[1];
                        seasonStats[seasonIndex + 1][n4][n5][1] = array[0];
                    }
                    n5++;
                }
                n2 += 2;
            }
            seasonIndex++;
            saveProgress();
        }
        return true;
    }


    /**
     * A series is over once either side reaches exactly the winning count.
     */
    private static boolean isSeriesDecided(byte[][] array) {
        int n = 3;
        if (seasonIndex > 0) {
            n = 4;
        }
        if (countSeriesWins(array, 0) == n || countSeriesWins(array, 1) == n) {
            return true;
        }
        return false;
    }


    private static boolean isPlayoffRoundDecided() {
        int i = 0;
        while (i < seasonStats[seasonIndex].length) {
            if (!isSeriesDecided(seasonStats[seasonIndex][i])) {
                return false;
            }
            i++;
        }
        // There are only three bracket rounds; after the last one seasonIndex is bumped to 3 and false
        // is returned, so advancePlayoffBracket never writes to a fourth round.
        if (seasonIndex == 2) {
            seasonIndex++;
            return false;
        }
        return true;
    }


    private static void recordMatchResult() {
        // Modes 3 and up record into the bracket, lower modes into the round-robin schedule; each
        // table is loaded first if it was released.
        if (dialogX >= 3) {
            if (seasonStats == null) {
                loadLevelData();
            }
            // Scores are narrowed to byte when stored.
            seasonStats[seasonIndex][leagueIndex][cupIndex][3] = (byte) eventTimes[awayFouls];
            seasonStats[seasonIndex][leagueIndex][cupIndex][4] = (byte) eventTimes[homeFouls];
            seasonStats[seasonIndex][leagueIndex][cupIndex][2] = 1;
        } else {
            if (squadStats == null) {
                loadFrameTable();
            }
            squadStats[tableRow][tableScroll][3] = (byte) eventTimes[awayFouls];
            squadStats[tableRow][tableScroll][4] = (byte) eventTimes[homeFouls];
            squadStats[tableRow][tableScroll][2] = 1;
        }
    }


    private static void initMenuData() {
        loadUnit(230);
        loadUnit(239);
        finishLoad();
        int n = 4;
        int n2 = 15663105;
        // Mode 4 has only three options, so saveInfo[3] and saveData[3] exist only in other
        // modes.
        if (dialogX == 4) {
            n = 3;
            n2 = 15663161;
        }
        saveTitle = getString(n2);
        saveNames = new String[n];
        saveInfo = new String[n][];
        saveData = new byte[n];
        setupOption(0, 15401006, 15401007, 15401010);
        saveData[0] = (byte) pathStep;
        setupOption(1, 15401003, 15401004, 15401005);
        saveData[1] = (byte) pathDirection;
        setupOption(2, 15073288, 15073289, 15073292);
        selectInningsOption(2);
        if (dialogX != 4) {
            setupOption(3, 15663109, 15663110, 15663111);
            if (squadSize == 58) {
                saveData[3] = 1;
            }
        }
        teamScores[0] = 0;
        ballX = 0;
        musicEnabled = false;
        inputDelay = 19;
    }


    private static void handleMenuInput() {
        drawScreen(65537);
        drawOptionMenu(15, 122 - 12, 145, 12, true, null);
        updateOptionValues();
        if ((cornerCount & 0x410040) != 0) {
            playTrack(14, false);
            if (dialogX != 4) {
                // The chosen label must be a plain integer, or parseInt throws.
                squadSize = Integer.parseInt(saveInfo[3][saveData[3]]);
            }
            pathStep = saveData[0];
            pathDirection = saveData[1];
            // Only the first character of the label is parsed, so it must be a digit.
            lineHeight = Integer.parseInt(saveInfo[2][saveData[2]].substring(0, 1));
            musicEnabled = false;
            inputDelay = 20;
        } else if ((cornerCount & 32768) != 0) {
            playTrack(15, false);
            unloadAll(true);
            setScreenType(2, 1);
        }
    }


    private static void initSeasonTeamSelect() {
        initTeamSelect();
        inputDelay = 21;
    }


    private static void updateSeasonTeamSelect() {
        updateTeamSelect();
    }


    private static void startNewSeasonSetup() {
        ballX = -2;
        inputDelay = 23;
    }


    /**
     * In-place shuffle: element i swaps with a position in 0..i. The remainder is below i + 1 in
     * magnitude, so Math.abs keeps it in that range. A length of 0 leaves the array unchanged.
     */
    private static void shuffleBytes(byte[] array, int length) {
        int i = 0;
        while (i < length) {
            int i2 = Math.abs(effectRandom.nextInt() % (i + 1));
            byte value = array[i];
            array[i] = array[i2];
            array[i2] = value;
            i++;
        }
    }


    private static void shuffleShorts(short[] array, int n) {
        int i = 0;
        while (i < n) {
            int i2 = Math.abs(effectRandom.nextInt() % (i + 1));
            short tmp = array[i];
            array[i] = array[i2];
            array[i2] = tmp;
            i++;
        }
    }


    /**
     * Does one setup step per call and advances phase, so phases 0 to 29 each fill one histogram
     * record and phase 35 hands over to state 24.
     */
    private static void runPhaseStep() {
        screenGraphics.setClip(0, 0, 176, 220);
        drawScreen(0);
        musicEnabled = true;
        drawMeter(110, 24 + 11, 15073307, false, 0);
        System.gc();
        if (ballX == -1) {
            tableOrder = new byte[]{0, 1, 2, 3, 4};
            penaltyResults = new byte[30];
            // 30 records of 620 bytes, one per entry.
            eventTypes = new byte[620 * 30];
            int i = 0;
            while (i < 30) {
                loadUnit(134 + i);
                i++;
            }
            finishLoad();
        } else if (ballX >= 0) {
            if (ballX < 30) {
                seedPitcherStamina(eventTypes, ballX, ballX);
            } else if (ballX == 30) {
                saveRecord(9, eventTypes, eventTypes.length);
            } else if (ballX == 31) {
                int i2 = 0;
                while (i2 < 30) {
                    loadHint(134 + i2);
                    i2++;
                }
                finishLoad();
            } else if (ballX == 32) {
                createWinLossRecord();
            } else if (ballX == 33) {
                // With 58 rows two full 29-round cycles fit; otherwise one cycle needs at least 29
                // rows.
                squadStats = new byte[squadSize][15][5];
                byte[] array = new byte[30];
                byte[] array2 = new byte[15];
                int i3 = 0;
                while (i3 < 30) {
                    array[i3] = (byte) i3;
                    i3++;
                }
                int i4 = 0;
                while (i4 < 15) {
                    array2[i4] = (byte) i4;
                    i4++;
                }
                int i5 = 1;
                if (squadSize == 58) {
                    i5 = 2;
                }
                int i6 = 0;
                while (i6 < i5) {
                    shuffleBytes(array, 30);
                    shuffleBytes(array2, 15);
                    // round-robin pairing: first entry fixed, the others rotate
                    int i7 = 0;
                    while (i7 < 29) {
                        int i8 = 0;
                        while (i8 < 15) {
                            squadStats[(i6 * 29) + i7][array2[i8]][0] = array[i8 == 0 ? 0 : (1 + (((i8 - 1) + i7) % 29))];
                            squadStats[(i6 * 29) + i7][array2[i8]][1] = array[1 + (((28 - i8) + i7) % 29)];
                            i8++;
                        }
                        i7++;
                    }
                    i6++;
                }
            } else if (ballX == 34) {
                resetPlayers();
                possessionTeam = 0;
                penaltyRound = -1;
                penaltyShooter = -1;
                resetPosition();
            } else if (ballX == 35) {
                finishSetup();
                eventTypes = null;
                System.gc();
                inputDelay = 24;
            }
        }
        ballX++;
    }


    /**
     * Each record starts at index * 620; nine values are written at a stride of 42 starting at
     * offset 280, the last at offset 616.
     */
    private static void seedPitcherStamina(byte[] array, int index, int n) {
        loadRoster(false, n, 0, false);
        index = index * 620 + 242;
        int i2 = 0;
        while (i2 < 9) {
            index += 38;
            writeShort(array, index, textLengths[i2][6] * 5);
            index += 4;
            i2++;
        }
    }


    private static void initDefaultLineup() {
        penaltyOrder = new byte[18];
        int i = 0;
        while (i < 9) {
            penaltyOrder[i] = (byte) i;
            penaltyOrder[i + 9] = (byte) textOffsets[i][10];
            i++;
        }
        // Slot 8 gets a fixed base of 11; in mode 2 and up it is raised by tableOrder, giving
        // 11..15 when penaltyResults holds 0..4.
        penaltyOrder[8] = 11;
        penaltyOrder[17] = 1;
        if (dialogX >= 2) {
            penaltyOrder[8] = (byte) (penaltyOrder[8] + tableOrder[penaltyResults[tableSize]]);
        }
    }


    private static void setupPlayoffBracket() {
        createPlayoffStatsRecord();
        if (dialogX == 4) {
            fontWidths = identityShorts(30);
            shuffleShorts(fontWidths, 30);
        } else {
            initOrder(2);
        }
        // Two sides of four slots, filled from order; fixtureSeeds groups 0..2 go to side 0 and 3..5
        // to side 1.
        byte[][] array = {new byte[]{-1, -1, -1, -1}, new byte[]{-1, -1, -1, -1}};
        byte[] array2 = new byte[]{-1, -1, -1, -1, -1, -1};
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        while (i3 < 30) {
            // The first entry met from each group takes the next of slots 0..2 on its side. The
            // counter is clamped to 2 so slot 3 is never taken this way.
            if (array2[fixtureSeeds[fontWidths[i3]]] == -1) {
                array2[fixtureSeeds[fontWidths[i3]]] = (byte) fontWidths[i3];
                if (fixtureSeeds[fontWidths[i3]] < 3) {
                    if (array[0][i] == -1) {
                        array[0][i] = (byte) fontWidths[i3];
                        i++;
                        if (i > 2) {
                            i = 2;
                        }
                    }
                } else if (array[1][i2] == -1) {
                    array[1][i2] = (byte) fontWidths[i3];
                    i2++;
                    if (i2 > 2) {
                        i2 = 2;
                    }
                }
            } else if (fixtureSeeds[fontWidths[i3]] < 3) {
                if (array[0][3] == -1) {
                    array[0][3] = (byte) fontWidths[i3];
                }
            } else if (array[1][3] == -1) {
                array[1][3] = (byte) fontWidths[i3];
            }
            i3++;
        }
        if (dialogX == 4) {
            byte[] array3;
            if (fixtureSeeds[tableSize] < 3) {
                array3 = array[0];
            } else {
                array3 = array[1];
            }
            // Mode 4 forces tableSize into its side, overwriting a random slot 0..3 if absent.
            ensurePlayerTeamInBracket(array3);
        }
        allocatePlayoffBracket();
        int i4 = 0;
        while (i4 < seasonStats[0].length) {
            // Pairings 0 and 1 are slot 0 against 3 and slot 1 against 2 of side 0; pairings 2 and
            // 3 do the same on side 1.
            byte b = array[i4 >> 1][i4 & 1];
            byte b2 = array[i4 >> 1][3 - (i4 & 1)];
            if (b == tableSize || b2 == tableSize) {
                possessionTeam = 1;
            }
            int i5 = 0;
            while (i5 < seasonStats[0][i4].length) {
                // Five-game order: games 0, 1 and 4 use one orientation, games 2 and 3 the other.
                if (i5 < 2 || i5 == 4) {
                    seasonStats[0][i4][i5][0] = b2;
                    seasonStats[0][i4][i5][1] = b;
                } else {
                    seasonStats[0][i4][i5][0] = b;
                    seasonStats[0][i4][i5][1] = b2;
                }
                i5++;
            }
            i4++;
        }
        saveProgress();
        loadLevelData();
        // The bracket stays in memory only when the next state is 75; otherwise recordMatchResult
        // reloads it.
        if (inputDelay != 75) {
            seasonStats = null;
        }
        glyphHeights = null;
        fontWidths = null;
        glyphMap = null;
        System.gc();
    }


    private static void ensurePlayerTeamInBracket(byte[] array) {
        boolean flag = false;
        int i = 0;
        while (i < array.length) {
            if (array[i] == tableSize) {
                flag = true;
                break;
            }
            i++;
        }
        if (!flag) {
            array[Math.abs(effectRandom.nextInt() & 3)] = (byte) tableSize;
        }
    }


    private static void allocatePlayoffBracket() {
        seasonStats = new byte[3][][][];
        seasonStats[0] = new byte[4][5][5];
        seasonStats[1] = new byte[2][7][5];
        seasonStats[2] = new byte[1][7][5];
    }


    /**
     * Last step of the new-season set-up (runPhaseStep phase 35, then state 24). Stores the
     * round-robin schedule built at phase 33 in record 4, which buildSeasonMenu reads back with
     * loadFrameTable, and the options with the positions reset at phase 34 (possessionTeam,
     * penaltyRound, penaltyShooter, resetPosition) in record 6, which buildSeasonMenu reads back
     * with loadOptions. tableOrder and penaltyResults were allocated at phase -1.
     */
    private static void finishSetup() {
        saveSchedule();
        saveOptions();
    }


    private static void buildSeasonMenu() {
        loadUnit(239);
        loadUnit(230);
        if (cardAnim == null) {
            cardAnim = loadLayer(44, 0, false);
        }
        loadUnit(235);
        loadUnit(236);
        loadUnit(133);
        finishLoad();
        loadOptions();
        fontHeights[1] = 0;
        if (dialogX != 4) {
            saveTitle = getString(15663116);
            loadFrameTable();
        } else {
            saveTitle = getString(15663160);
        }
        int n = 0;
        int maxItems = dialogX == 4 ? 6 : 9;
        // Levels from squadSize upward take their pairs from seasonStats; lower levels use
        // frameTable through hasPlayerPlayedRound.
        if (tableRow >= squadSize) {
            attackingTeam = 0;
            if (dialogX >= 3) {
                possessionTeam = 0;
                loadLevelData();
                if (seasonIndex <= 2) {
                    buildListIndices();
                    // possessionTeam marks that tableSize appears in one of the first difficulty list
                    // entries. attackingTeam also requires that entry's cupIndex row to be flagged 1.
                    for (int i = 0; i < pathIndex; i++) {
                        if (seasonStats[seasonIndex][keeperMoves[i]][0][0] == tableSize
                                || seasonStats[seasonIndex][keeperMoves[i]][0][1] == tableSize) {
                            if (seasonStats[seasonIndex][keeperMoves[i]][cupIndex][2] == 1) {
                                attackingTeam = 1;
                            }
                            possessionTeam = 1;
                            break;
                        }
                    }
                }
            }
            if (seasonIndex > 2) {
                saveNames = new String[maxItems - 3];
            } else if (possessionTeam == 0) {
                saveNames = new String[maxItems - 2];
                saveNames[n++] = getString(15663119);
            } else {
                int first = 0;
                int extra = 3;
                int bonusSlot = 0;
                if (dialogX < 3 || attackingTeam != 1) {
                    if (seasonIndex == 2) {
                        penaltyX = countMatchedPairs(seasonStats[2][0]);
                        if (penaltyX > 0) maxItems--;
                    }
                    saveNames = new String[maxItems];
                    int fileIdx = 8;
                    if (dialogX == 4) fileIdx = 14;
                    if (hasRecord(fileIdx)) {
                        saveNames[n++] = getString(15663117);
                        first = 1;
                    }
                } else {
                    saveNames = new String[maxItems - 1];
                    extra = 2;
                    bonusSlot = 1;
                }
                for (int ext = first; ext < extra; ext++) {
                    if (seasonIndex == 2) {
                        penaltyX = countMatchedPairs(seasonStats[2][0]);
                        if (extra == 3 && penaltyX > 0 && ext == 1) {
                            continue;
                        }
                    }
                    saveNames[n++] = getString(15663118 + ext + bonusSlot);
                }
            }
            saveNames[n++] = getString(15663146) + " " +
                    getString(15663147);
            saveNames[n++] = getString(15663150);
            saveNames[n++] = getString(15663123);
            if (dialogX != 4) {
                saveNames[n++] = getString(15663148);
                saveNames[n++] = getString(15663145) + " " +
                        getString(15663122);
                saveNames[n] = getString(15663149);
                // Below mode 3 the level data is dropped and gc runs before handing off to state
                // 61. This returns before the cursor reset and state change at the end.
                if (dialogX != 3) {
                    setupPlayoffBracket();
                    seasonStats = null;
                    System.gc();
                    musicEnabled = false;
                    ballX = -2;
                    inputDelay = 61;
                    return;
                }
                loadLevelData();
            }
        } else {
            int missBase = 0;
            if (hasPlayerPlayedRound()) {
                saveNames = new String[5];
                missBase = 1;
            } else {
                saveNames = new String[6];
                if (hasRecord(8)) {
                    saveNames[0] = getString(15663117);
                    n = 1;
                }
            }
            for (; n < saveNames.length; n++) {
                saveNames[n] = getString(15663118 + n + missBase);
            }
        }
        // Loads level data for modes 3 and up if no path above loaded it.
        if (dialogX >= 3 && seasonStats == null) {
            loadLevelData();
        }
        teamScores[0] = 0;
        musicEnabled = false;
        setState(0);
        inputDelay = 25;
    }


    private static void runLoadStep() {
        // Clips to the full 176x220 screen before drawing.
        screenGraphics.setClip(0, 0, 176, 220);
        drawScreen(0);
        musicEnabled = true;
        drawMeter(110, 8, 15073307, false, 0);
        System.gc();
        // ballX drives the load, one phase per call. -1 loads the eight teams' data. 0 reads
        // record 10 and then loads entry 0. 1..7 load one entry each. 8 saves the record. 9
        // releases the eight teams' data and moves to state 45.
        if (ballX >= 0) {
            if (ballX == 0) {
                // Falls through to load entry 0 on the same call.
                eventTypes = readRecord(10);
            } else if (ballX == 8) {
                saveRecord(10, eventTypes, eventTypes.length);
                // Increments here and returns, so phase 8 advances only once.
                ballX++;
                return;
            } else if (ballX == 9) {
                eventTypes = null;
                for (int i = 0; i < 8; i++) {
                    loadHint(0x86 + squadOrder[i]);
                }
                finishLoad();
                inputDelay = 45;
                return;
            }
            seedPitcherStamina(eventTypes, ballX, squadOrder[ballX]);
        } else if (ballX == -1) {
            for (int i = 0; i < 8; i++) {
                loadUnit(0x86 + squadOrder[i]);
            }
            finishLoad();
        }
        ballX++;
    }


    private static boolean hasPlayerPlayedRound() {
        // True when some pair of the current level is flagged 1 in column 2 and includes tableSize
        // on either side.
        for (int i = 0; i < 15; i++) {
            if (squadStats[tableRow][i][2] == 1
                    && (squadStats[tableRow][i][0] == tableSize
                        || squadStats[tableRow][i][1] == tableSize)) {
                return true;
            }
        }
        return false;
    }


    private static void updateSeasonMenu() {
        drawScreen(65537);
        drawOptionMenu(15, 120, 145, 12, false, null);
        moveCursor(786472, 3146368);
        if ((cornerCount & 0x410040) != 0) {
            playTrack(14, false);
            if (dialogX == 2) {
                int sel = teamScores[0];
                // A pending match drops the first menu entry (missBase 1), so the position is
                // shifted by one.
                if (hasPlayerPlayedRound()) sel++;
                if (seasonIndex == 2) {
                    penaltyX = countMatchedPairs(seasonStats[2][0]);
                    // When seasonIndex is 2 and pairs are matched, buildSeasonMenu drops the item at ext
                    // 1, so every choice past the first moves up one.
                    if (penaltyX > 0 && sel >= 1 && possessionTeam == 1) sel++;
                }
                switch (sel) {
                    case 0: inputDelay = 35; break;
                    case 1: inputDelay = 43; break;
                    case 2: inputDelay = 65; break;
                    case 3: inputDelay = 37; break;
                    case 4: inputDelay = 39; break;
                    case 5: inputDelay = 41; break;
                }
            } else {
                int sel = teamScores[0];
                if (dialogX >= 3) {
                    if (seasonIndex > 2) {
                        // buildSeasonMenu leaves out the first three entries when seasonIndex > 2, so
                        // the cursor position is shifted by three to reach the shared state table.
                        sel += 3;
                    } else if (possessionTeam != 0) {
                        // With a flagged match the menu starts at its second entry, so position 0
                        // maps to case 1.
                        if (attackingTeam == 1) sel++;
                    } else if (++sel >= 2) {
                        sel++;
                    }
                }
                if (seasonIndex == 2) {
                    penaltyX = countMatchedPairs(seasonStats[2][0]);
                    // When seasonIndex is 2 and pairs are matched, buildSeasonMenu drops the item at ext
                    // 1, so every choice past the first moves up one.
                    if (penaltyX > 0 && sel >= 1 && possessionTeam == 1) sel++;
                }
                switch (sel) {
                    case 0: inputDelay = 35; break;
                    case 1: inputDelay = 43; break;
                    case 2: inputDelay = 65; break;
                    case 3: inputDelay = 51; break;
                    case 4: inputDelay = 53; break;
                    case 5: inputDelay = 41; break;
                    case 6: inputDelay = 47; break;
                    case 7: inputDelay = 39; break;
                    case 8: inputDelay = 37; break;
                }
            }
            return;
        }
        if ((cornerCount & 32768) != 0) {
            playTrack(15, false);
            unloadAll(true);
            setScreenType(2, 1);
        }
    }


    private static void startSeasonMatch() {
        saveTitle = getString(15663144);
        fontHeights[0] = (byte) tableSize;
        int sel = 0;
        if (dialogX == 2) {
            for (; sel < 15; sel++) {
                // The first pair holding tableSize decides the opponent and side; homeFouls is 1 when
                // tableSize is the first value. If no pair matches, sel ends at 15 and fontHeights[1]
                // keeps its previous value.
                if (squadStats[tableRow][sel][0] == tableSize) {
                    fontHeights[1] = squadStats[tableRow][sel][1];
                    soundEnabled = true;
                    homeFouls = 1;
                    break;
                }
                if (squadStats[tableRow][sel][1] == tableSize) {
                    fontHeights[1] = squadStats[tableRow][sel][0];
                    soundEnabled = false;
                    homeFouls = 0;
                    break;
                }
            }
        } else {
            buildListIndices();
            penaltyX = 0;
            if (seasonIndex == 2) {
                penaltyX = countMatchedPairs(seasonStats[2][0]);
            }
            for (; sel < pathIndex; sel++) {
                if (seasonStats[seasonIndex][keeperMoves[sel]][cupIndex][0] == tableSize) {
                    fontHeights[1] = seasonStats[seasonIndex][keeperMoves[sel]][cupIndex][1];
                    soundEnabled = true;
                    homeFouls = 1;
                    break;
                }
                if (seasonStats[seasonIndex][keeperMoves[sel]][cupIndex][1] == tableSize) {
                    fontHeights[1] = seasonStats[seasonIndex][keeperMoves[sel]][cupIndex][0];
                    soundEnabled = false;
                    homeFouls = 0;
                    break;
                }
            }
            // leagueIndex records the list entry that supplied the opponent.
            leagueIndex = keeperMoves[sel];
        }
        teamIds[0] = teamColors[tableSize];
        teamIds[1] = teamColors[fontHeights[1]];
        // The name entry of whichever side sits second in the pair is incremented: tableSize's when
        // homeFouls is 0, the opponent's otherwise.
        if (homeFouls == 0) {
            teamIds[0]++;
        } else {
            teamIds[1]++;
        }
        tableScroll = sel;
        awayFouls = (homeFouls == 1) ? 0 : 1;
        homeScore = homeFouls;
        awayScore = awayFouls;
        musicEnabled = false;
        unloadAll(false);
        ballX = 0;
        setTheme(-1);
        if (dialogX == 2 || dialogX == 3) {
            // State 14 is taken when a save record exists: file 8, or file 14 in mode 4, the same
            // files buildSeasonMenu checks.
            inputDelay = hasRecord(8) ? (byte) 14 : (byte) 13;
        } else if (dialogX == 4) {
            inputDelay = hasRecord(14) ? (byte) 14 : (byte) 13;
        } else {
            inputDelay = 13;
        }
    }


    private static int countMatchedPairs(byte[][] pairs) {
        int count = 0;
        // Bit 1 reports the side checked first and bit 2 the other, so the result ranges 0..3.
        // Which side is checked first depends on whether tableSize is the second value of the first
        // pair.
        if (pairs[0][1] == tableSize) {
            if (countSeriesWins(pairs, 1) == 3) count = 1;
            if (countSeriesWins(pairs, 0) == 3) count |= 2;
        } else {
            if (countSeriesWins(pairs, 0) == 3) count = 1;
            if (countSeriesWins(pairs, 1) == 3) count |= 2;
        }
        return count;
    }


    private static void buildRosterMenu() {
        loadUnit(239);
        loadUnit(230);
        finishLoad();
        saveNames = new String[2];
        saveTitle = getString(15663128);
        for (int n = 0; n < saveNames.length; n++) {
            saveNames[n] = getString(15663129 + n);
        }
        teamScores[0] = 0;
        musicEnabled = false;
        inputDelay = 66;
    }


    private static void updateRosterMenu() {
        drawScreen(65537);
        drawOptionMenu(15, 110, 145, 12, false, null);
        moveCursor(786472, 3146368);
        if ((cornerCount & 0x410040) != 0) {
            playTrack(14, false);
            fontHeights[0] = (byte) tableSize;
            if (teamScores[0] == 0) {
                inputDelay = 67;
            } else {
                inputDelay = 69;
            }
        } else if ((cornerCount & 32768) != 0) {
            System.gc();
            playTrack(15, false);
            musicEnabled = false;
            teamScores[0] = 0;
            inputDelay = 24;
        }
    }


    private static void buildLineupMenu(boolean rotation) {
        loadUnit(239);
        loadUnit(230);
        loadUnit(133);
        finishLoad();
        loadRosters(teamSkills == null && teamLineups == null);
        if (penaltyOrder == null) {
            initDefaultLineup();
        }
        saveTitle = getString(15663128);
        resetListCursors();
        // Rotation lists five slots beside the four unused values from findUnusedSlots. The lineup
        // lists nine units beside a second list of three rows.
        if (rotation) {
            penaltyPowers[0] = 5;
            penaltyPowers[1] = 4;
            inputDelay = 70;
        } else {
            penaltyPowers[0] = 9;
            penaltyPowers[1] = 3;
            inputDelay = 68;
        }
    }


    private static void handleLineupInput(boolean rotation) {
        if (!musicEnabled) {
            drawScreen(131073);
            if (rotation) {
                int a = drawOptionList(3, 51, 84, tableOrder, "ROTATION", true);
                int b = drawBenchList(89, 51, 84, findUnusedSlots(), 11);
                int h = Math.max(a, b);
                drawUnitDetail(17, 113, 142, h, true);
            } else {
                int a = drawOptionList(3, 54, 84, penaltyOrder, "LINEUP", false);
                int b = drawBenchList(89, 54, 84, teamSkills[0], 0);
                int h = Math.max(a, b);
                drawUnitDetail(23, 116, 130, h, false);
            }
            drawStatusLine(197);
            musicEnabled = true;
        }
        handleCursorMove(rotation);
        if ((cornerCount & 0x410040) != 0) {
            byte[] pool = null;
            if (rotation) {
                pool = findUnusedSlots();
            }
            if (penaltyTimer == 1) {
                if (rotation) {
                    byte tmp = pool[teamScores[1]];
                    pool[teamScores[1]] = tableOrder[penaltyY];
                    // Placing tmp in tableOrder is what takes it out of the pool, since
                    // findUnusedSlots derives the pool from tableOrder on every call.
                    tableOrder[penaltyY] = tmp;
                    int tile = findPositionSlot(1);
                    if (tile >= 0) {
                        // Rotation values are stored on the board offset by 11, the same offset
                        // used for their labels.
                        teamStats[0][tile] = (byte) (11 + tmp);
                        penaltyOrder[tile] = teamStats[0][tile];
                    }
                } else {
                    boolean isBase1 = false;
                    boolean isBase2 = false;
                    if (textOffsets[penaltyOrder[penaltyY]][10] == 1) isBase1 = true;
                    else if (textOffsets[penaltyOrder[penaltyY]][10] == 0) isBase2 = true;
                    byte tmp = teamSkills[0][teamScores[1]];
                    if (textOffsets[tmp][10] == 1) isBase1 = true;
                    teamSkills[0][teamScores[1]] = penaltyOrder[penaltyY];
                    penaltyOrder[penaltyY] = tmp;
                    if (isBase2) {
                        // Bringing in a unit whose stat 10 is 1 in place of one whose stat is 0
                        // sets the slot value to 1. Taking out a stat-1 unit sets it to 0. Any
                        // other swap leaves it unchanged.
                        if (isBase1) penaltyOrder[penaltyY + 9] = 1;
                    } else if (isBase1) {
                        penaltyOrder[penaltyY + 9] = 0;
                    }
                }
                penaltyAngles[1] = 0;
                penaltyTaken[1] = 0;
                teamScores[1] = 0;
                teamScores[0] = penaltyY;
                // The window shows at most three rows.
                int visMax = (penaltyPowers[0] < 3) ? penaltyPowers[0] : 3;
                if (penaltyY < penaltyAngles[0] || penaltyY >= penaltyAngles[0] + visMax) {
                    // Brings the returned-to row into view. It goes at the top of the window
                    // unless that would run past the end: with 9 items and penaltyY 7 the window
                    // starts at 6 and penaltyTaken becomes 1.
                    penaltyAngles[0] = (short) ((penaltyY < penaltyPowers[0] - 3) ? penaltyY : penaltyPowers[0] - 3);
                }
                penaltyTaken[0] = (byte) (teamScores[0] - penaltyAngles[0]);
                penaltyY = -1;
                penaltyTimer = 0;
            } else {
                if (penaltyY != -1) {
                    if (rotation) {
                        byte tmp = tableOrder[penaltyY];
                        tableOrder[penaltyY] = tableOrder[teamScores[0]];
                        tableOrder[teamScores[0]] = tmp;
                    } else {
                        byte tmp = penaltyOrder[penaltyY];
                        penaltyOrder[penaltyY] = penaltyOrder[teamScores[0]];
                        penaltyOrder[teamScores[0]] = tmp;
                        // Entries from 9 on hold a per-slot value for the first nine, so both
                        // halves are swapped to keep each value with its unit.
                        byte t2 = penaltyOrder[penaltyY + 9];
                        penaltyOrder[penaltyY + 9] = penaltyOrder[teamScores[0] + 9];
                        penaltyOrder[teamScores[0] + 9] = t2;
                    }
                    penaltyY = -1;
                } else {
                    penaltyY = teamScores[0];
                }
            }
            musicEnabled = false;
        } else if (dialogX < 2 || (cornerCount & 32768) == 0) {
            if ((cornerCount & 32768) != 0) {
                playTrack(15, false);
                loadHint(239);
                setScreenType(inputMode, 72);
            }
        } else {
            System.gc();
            playTrack(15, false);
            saveOptions();
            musicEnabled = false;
            teamScores[0] = 0;
            inputDelay = 65;
        }
    }


    private static byte[] findUnusedSlots() {
        byte[] result = new byte[4];
        int count = 0;
        for (int value = 0; value < 9; value++) {
            int pos;
            // Only the five rotation slots are scanned. Each value 0..8 found in none of them goes
            // to the pool. tableOrder must hold five distinct values below 9, so that exactly
            // four remain to fill result.
            for (pos = 0; pos < 5 && tableOrder[pos] != value; pos++) {}
            if (pos >= 5) {
                result[count++] = (byte) value;
            }
        }
        return result;
    }


    private static void moveCursorUp() {
        // penaltyTaken is the row inside the visible window and penaltyAngles the first visible row.
        // Moving above the window scrolls it up one, unless the cursor is already at row 0.
        penaltyTaken[penaltyTimer]--;
        if (penaltyTaken[penaltyTimer] < 0) {
            if (teamScores[penaltyTimer] > 0) {
                penaltyAngles[penaltyTimer]--;
            }
            penaltyTaken[penaltyTimer] = 0;
        }
        teamScores[penaltyTimer]--;
        if (teamScores[penaltyTimer] < 0) {
            teamScores[penaltyTimer] = 0;
        }
        musicEnabled = false;
    }


    private static void moveCursorDown(int totalVisible) {
        int vis = (penaltyPowers[penaltyTimer] < totalVisible) ? penaltyPowers[penaltyTimer] : totalVisible;
        penaltyTaken[penaltyTimer]++;
        // At the bottom of the window the list scrolls down while rows remain: with 9 items and 3
        // visible, penaltyAngles stops at 6.
        if (penaltyTaken[penaltyTimer] >= vis) {
            if (penaltyAngles[penaltyTimer] < penaltyPowers[penaltyTimer] - vis) {
                penaltyAngles[penaltyTimer]++;
            }
            penaltyTaken[penaltyTimer]--;
        }
        teamScores[penaltyTimer]++;
        // Clamp to the last item.
        if (teamScores[penaltyTimer] >= penaltyPowers[penaltyTimer]) {
            teamScores[penaltyTimer]--;
        }
        musicEnabled = false;
    }


    private static void handleCursorMove(boolean rotation) {
        if ((cornerCount & 262152) != 0) {
            moveCursorUp();
        } else if ((cornerCount & 0x200200) != 0) {
            moveCursorDown(3);
        } else if ((cornerCount & 1573024) != 0 && penaltyY != -1) {
            boolean ok = true;
            // In the lineup, a marked unit whose stat 10 is 1 cannot be taken over to the second
            // list.
            if (!rotation && textOffsets[penaltyOrder[penaltyY]][10] == 1) {
                ok = false;
            }
            if (ok) {
                penaltyTimer = (penaltyTimer == 0) ? 1 : 0;
                musicEnabled = false;
            }
        }
    }


    // Returns the label index under the cursor while this list is active, else -1.
    private static int drawOptionList(int x, int y, int w, byte[] items, String label, boolean pitcherList) {
        String name = "";
        String info = "";
        String pos = "";
        int vis = 1;
        int selId = -1;
        if (items != null) {
            vis = items.length;
            if (vis > 3) vis = 3;
            for (int row = penaltyAngles[0]; row < penaltyAngles[0] + vis; row++) {
                pos += (row + 1) + ".|";
                String piece;
                if (pitcherList) {
                    if (ballSpeedX != 28 || lineupOrder[0] != -1) {
                        name += menuTexts[11 + items[row]];
                        piece = "P|";
                        info += piece;
                        if (teamScores[0] == row) selId = 11 + items[row];
                    }
                } else {
                    if (ballSpeedX == 27) {
                        piece = getPositionName(penaltyOrder[pathFlags[0] + 9]);
                    } else if (ballSpeedX == 29) {
                        piece = "(" + findRunnerByPlayer(items[row]).base + "B)";
                    } else {
                        piece = getPositionName(items[row + 9]);
                    }
                    piece = piece + "|";
                    info += piece;
                    name += menuTexts[items[row]];
                    if (teamScores[0] == row) selId = items[row];
                }
                name += "|";
            }
        } else {
            name = getString(15138820);
        }
        // Height is 10 per row, with at least three rows, plus 30 for the frame. Three rows give
        // 60, and so does an empty list with vis 1.
        int h = 10 * ((vis >= 3) ? vis : 3) + 30;
        drawPanelFrame(screenGraphics, x, y, w, h, 0, label, 1, true);
        if (penaltyTimer == 0) {
            byte inset = 5;
            drawSmallRailBody(screenGraphics, x + inset, y + 10 * penaltyTaken[0] + 21, w - 10, 9);
        }
        int coord;
        // The marked row is highlighted only when it lies inside the visible window.
        if (penaltyY >= 0 && (coord = penaltyY - penaltyAngles[0]) >= 0 && coord < vis) {
            screenGraphics.setColor(15777792);
            screenGraphics.fillRect(x + 5, y + 10 * coord + 21 - 1, w - 10, 11);
        }
        setSpacing(-2, 3, 10);
        if (ballSpeedX != 29) {
            drawTextLine(pos, 9, y + 21, 2, 0, screenGraphics);
            coord = 18;
        } else {
            coord = x + 5;
        }
        drawTextLine(name, coord, y + 21, 2, 0, screenGraphics);
        drawTextLine(info, x + w - 5 - 3, y + 21, 2, 2, screenGraphics);
        coord = x + (w >> 1) - 1;
        drawScrollArrows(coord, y, y + h, 0, 3, false, false);
        return penaltyTimer == 0 ? selId : -1;
    }


    private static int drawBenchList(int x, int y, int w, byte[] items, int labelOffset) {
        String data = getString(15138821);
        int vis = 1;
        int selId = -1;
        if (items != null) {
            data = "";
            vis = items.length;
            if (vis > 3) vis = 3;
            for (int row = penaltyAngles[1]; row < penaltyAngles[1] + vis; row++) {
                data = data + menuTexts[labelOffset + items[row]] + "|";
            }
        } else {
            showHeader(1, true);
        }
        int h = 10 * ((vis >= 3) ? vis : 3) + 30;
        drawPanelFrame(screenGraphics, x, y, w, h, 0, getString(15138822), 1, true);
        if (items != null && penaltyTimer == 1) {
            selId = labelOffset + items[teamScores[1]];
            drawSmallRailBody(screenGraphics, x + 5, y + 10 * penaltyTaken[1] + 21, w - 10, 9);
        } else {
            // An empty or inactive second list hands focus back to the first, so penaltyTimer never
            // stays on a list with nothing to select.
            penaltyTimer = 0;
        }
        drawTextLine(data, x + 5 + 1, y + 21, 2, 0, screenGraphics);
        int arrowX = x + (w >> 1) - 1;
        drawScrollArrows(arrowX, y, y + h, 1, 3, false, false);
        return selId;
    }


	private static void drawUnitDetail(int x, int y, int width, int index, boolean detailed) {
		if (detailed) {
			screenGraphics.setClip(x, y, width, 80);
			drawPanelFrame(screenGraphics, x, y, width, 80, 0, menuTexts[index], 0, false);
			// Labels are offset by 11 from the rows of textLengths, textOffsets and glyphWidths, so
			// index is shifted before those tables are read.
			index -= 11;
			int health;
			// Health comes from the selected unit while a card of this type is open in state 28.
			// Otherwise it comes from the unit table in modes 0 and 1, and from the building table
			// in later modes.
			if (ballSpeedX == 28 && lineupOrder[0] == index) {
				health = textLengths[trainingIndex][25];
			} else if (dialogX <= 1) {
				health = textLengths[index][6] * 5;
			} else {
				health = glyphWidths[index][8];
			}
			// This gives the bar the same scale as the stat rows, which draw stat << 1. For
			// example, with stat 10, a full 50 health draws (50 << 1) / 5 = 20, the same as 10 <<
			// 1.
			int healthBar = (health << 1) / 5;
			setBaseFont(2);
			drawPlayerLine(index, x + width - 5, y + 7, false, true);
			setBaseFont(0);
			y += 21;
			for (int row = 0; row < 5; row++, y += 10) {
				if (row == 0) {
					drawTextLine(getString(15138826), x + 6, y, 2, 0, screenGraphics);
					drawStatBar(x + 55, y, 41, 8, healthBar);
					String current = "" + health;
					String text = current + " / " + (textLengths[index][6] * 5);
					drawTextLine(text, x + 99, y, 2, 0, screenGraphics);
				} else {
					int stat;
					// A result of 8 leaves the row blank, though y still advances.
					if ((stat = nthPitchType(row, index)) != 8) {
						drawTextLine(getString(15138827 + stat), x + 6, y, 2, 0, screenGraphics);
						drawStatBar(x + 55, y, 41, 8, textLengths[index][7 + stat] << 1);
						String text = "" + (textLengths[index][7 + stat] * 5);
						drawTextLine(text, x + 99, y, 2, 0, screenGraphics);
					}
				}
			}
		} else {
			String name = menuTexts[index] + "  -  ";
			String title = name + getString(textOffsets[index][15] == 0 ? 15466528 : 15466527);
			screenGraphics.setClip(x, y, width, 70);
			drawPanelFrame(screenGraphics, x, y, width, 70, 0, title, 0, false);
			drawTextLine("^" + getString(15466529), x + 99, y + 7, 2, 0, screenGraphics);
			y += 21;
			for (int row = 0; row < 4; row++, y += 10) {
				drawTextLine(getString(15466523 + row), x + 8, y, 2, 0, screenGraphics);
				drawStatBar(x + 55, y, 41, 8, textOffsets[index][11 + row] << 1);
				drawTextLine("" + (textOffsets[index][11 + row] * 5), x + 99, y, 2, 0, screenGraphics);
			}
		}
	}


	private static void drawScrollArrows(int x, int top, int bottom, int list, int reserved, boolean always, boolean restoreBackground) {
		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.setColor(16777215);
		x -= 4;
		// Up arrow while the list is scrolled down
		if (always || penaltyAngles[list] > 0) {
			// The arrow area is first repainted from bufferImage so an arrow drawn earlier does not
			// stay visible. The clip limits the full-screen blit to that small rectangle.
			if (restoreBackground) {
				screenGraphics.setClip(x, top - 1, 10, 8);
				// Anchor 20 is TOP | LEFT, so the back buffer is drawn at the screen origin.
				screenGraphics.drawImage(bufferImage, 0, 0, 20);
			}
			animations[7].drawModule(screenGraphics, 10, x, top, 8);
		}
		// Down arrow while more entries follow
		if (always || penaltyAngles[list] < penaltyPowers[list] - reserved) {
			if (restoreBackground) {
				screenGraphics.setClip(x, bottom - 7, 10, 8);
				screenGraphics.drawImage(bufferImage, 0, 0, 20);
			}
			animations[7].drawModule(screenGraphics, 10, x, bottom - 6, 4);
		}
		// The full-screen clip is restored so later drawing is not confined to the last arrow
		// rectangle.
		screenGraphics.setClip(0, 0, 176, 220);
	}


	private static void drawStatusLine(int y) {
		// The status line is drawn only while bit 0x20000 of seasonYear is set.
		if ((seasonYear & 0x20000) == 0) {
			return;
		}
		// penaltyTimer nonzero always selects the third string. Otherwise the second string is used
		// only while inputDelay is 68 or 70 and penaltyY is not negative.
		drawTextLine(getString(penaltyTimer == 0 ? inputDelay != 68 && inputDelay != 70 || penaltyY < 0 ? 15466512 : 15466513 : 15466514), 88, y, 2, 1, screenGraphics);
	}


	private static void initScheduleView() {
		saveTitle = getString(15663106);
		penaltyAngles[0] = 0;
		// A level index beyond the available count falls back to the first page.
		if (tableRow >= squadSize) {
			teamScores[0] = 0;
		} else {
			teamScores[0] = tableRow;
		}
		// Fifteen entries with ten visible rows match the scroll cap of 5 in updateScheduleView.
		penaltyPowers[0] = 15;
		musicEnabled = false;
		inputDelay = 38;
	}


	private static void updateScheduleView() {
		if (!musicEnabled) {
			drawScreen(1);
			drawScheduleRound();
			musicEnabled = true;
		}
		drawDateLabel(88, 62, teamScores[0] + 1, true);
		if ((cornerCount & 0x80020) != 0) {
			// Left and right wrap around the squadSize pages. A move that wraps keeps the
			// current scroll offset, and any other move resets it.
			if (--teamScores[0] < 0) {
				teamScores[0] = squadSize - 1;
			} else {
				penaltyAngles[0] = 0;
			}
			// Clearing needsRedraw makes the next update repaint the whole screen before the label
			// is drawn again.
			musicEnabled = false;
			return;
		}
		if ((cornerCount & 0x100080) != 0) {
			if (++teamScores[0] >= squadSize) {
				teamScores[0] = 0;
			} else {
				penaltyAngles[0] = 0;
			}
			musicEnabled = false;
			return;
		}
		if ((cornerCount & 0x200200) != 0) {
			// The scroll offset stays in the range 0 to 5, which keeps penaltyAngles + 10 within the
			// 15 rows that drawScheduleRound reads.
			if (++penaltyAngles[0] > 5) {
				penaltyAngles[0]--;
			}
			musicEnabled = false;
			return;
		}
		if ((cornerCount & 0x40008) != 0) {
			if (--penaltyAngles[0] < 0) {
				penaltyAngles[0] = 0;
			}
			musicEnabled = false;
			return;
		}
		if ((cornerCount & 0x8000) != 0) {
			playTrack(15, false);
			System.gc();
			musicEnabled = false;
			teamScores[0] = 0;
			inputDelay = 24;
		}
	}


	private static void drawDateLabel(int x, int y, int level, boolean highlighted) {
		String levelName = formatDateLabel(level);
		if (highlighted) {
			drawTextBox(levelName, x, y + 1, 4, -1, true, true, true, false);
		}
		drawTextLine("\\" + levelName, x, y, 2, 1, screenGraphics);
	}


	private static void drawScheduleRound() {
		String[] columns = {"", "", ""};
		// Reads ten rows starting at the scroll offset, so each page in frameTable needs at least
		// penaltyAngles + 10 rows.
		for (int row = penaltyAngles[0]; row < penaltyAngles[0] + 10; row++) {
			columns = appendEntryText(squadStats[teamScores[0]][row], columns);
		}
		drawPanel(screenGraphics, 15, 76, 145, 126, 0, true);
		setSpacingDefaults();
		// The left and right columns are placed offset pixels either side of the centre column at
		// 88, so the three columns line up around the separator text.
		int offset = (textWidth(columns[1]) >> 1) + 4;
		drawTextBlock(columns[1], 88, 84, 2, 1, false);
		drawTextBlock(columns[0], 88 - offset, 84, 2, 2, false);
		drawTextBlock(columns[2], 88 + offset, 84, 2, 0, false);
		drawScrollArrows(88, 76, 202, 0, 10, false, false);
	}


	private static void initPlayoffScreen() {
		loadUnit(229);
		finishLoad();
		saveTitle = getString(15663150);
		saveNames = new String[3];
		saveNames[0] = getString(15663112);
		saveNames[1] = getString(15663113);
		saveNames[2] = getString(15663114);
		teamScores[0] = 0;
		musicEnabled = false;
		inputDelay = 54;
	}


	private static void drawGrid(int x, int y, int width, int height, int cells) {
		screenGraphics.setColor(10040064);
		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.drawRect(x, y, width, height);
		// Integer division drops any remainder, so a width that is not a multiple of cells leaves
		// a wider last cell. For example, 84 / 7 gives 12.
		int cellWidth = width / cells;
		int middle = height >> 1;
		int lineX = 0;
		for (int i = 1; i < cells; i++) {
			lineX += cellWidth;
			screenGraphics.drawLine(x + lineX, y, x + lineX, y + height);
		}
		screenGraphics.drawLine(x, y + middle, x + width, y + middle);
	}


	private static void updatePlayoffScreen() {
		if (!musicEnabled) {
			drawScreen(1);
			setBaseFont(3);
			drawTextLine(saveNames[teamScores[0]], 88, 62, 2, 1, screenGraphics);
			drawTextBox(saveNames[teamScores[0]], 88, 63, 4, -1, true, false, true, false);
			setSpacing(-2, 3, 12);
			int columnStep = 0;
			int rowStep = 0;
			int left = 25;
			int cells = 7;
			// Page 0 lays groups out two per row with 5-cell grids. Page 1 stacks them with 7-cell
			// grids. Page 2 keeps rowStep at 0, so every group is drawn at the same height.
			if (teamScores[0] == 0) {
				columnStep = 87;
				rowStep = 60;
				left = 5;
				cells = 5;
			} else if (teamScores[0] == 1) {
				columnStep = 88;
				rowStep = 60;
			}
			if (teamScores[0] < 2) {
				drawTextLine(">" + getString(15007748) + " " + getString(15007750), 88, 80,
						2, 1, screenGraphics);
				drawTextLine(">" + getString(15007749) + " " + getString(15007750), 88,
						80 + rowStep, 2, 1, screenGraphics);
			}
			if (teamScores[0] == 2) {
				drawTextLine(">" + getString(15663114), 88, 80, 2, 1, screenGraphics);
			}
			int groupCount = seasonStats[teamScores[0]].length;
			for (int group = 0; group < groupCount; group++) {
				int offsetX = 0;
				int offsetY = (group & 1) * rowStep;
				if (teamScores[0] == 0) {
					offsetX = (group & 1) * columnStep;
					offsetY = (group >> 1) * rowStep;
				}
				drawGrid(left + 20 + offsetX, 92 + offsetY, cells * 12, 24, cells);
				byte home = seasonStats[teamScores[0]][group][0][0];
				byte away = seasonStats[teamScores[0]][group][0][1];
				// The label position is taken before offsetX grows with each drawn score, so the
				// team names stay at the start of the group.
				int labelX = offsetX;
				for (int match = 0; match < seasonStats[teamScores[0]][group].length; match++) {
					// Only played matches with a nonzero score are drawn. Each one fills the next
					// 12-pixel grid cell.
					if (seasonStats[teamScores[0]][group][match][2] == 1
							&& (seasonStats[teamScores[0]][group][match][3] != 0 || seasonStats[teamScores[0]][group][match][4] != 0)) {
						// Scores are shown from the first team's side
						if (home == seasonStats[teamScores[0]][group][match][0]) {
							drawTextBlock(seasonStats[teamScores[0]][group][match][3] + "|" +
									seasonStats[teamScores[0]][group][match][4], left + 26 + offsetX, 94 + offsetY, 2, 1, false);
						} else {
							drawTextBlock(seasonStats[teamScores[0]][group][match][4] + "|" +
									seasonStats[teamScores[0]][group][match][3], left + 26 + offsetX, 94 + offsetY, 2, 1, false);
						}
						offsetX += 12;
					}
				}
				String prefix = "";
				String teams;
				// A first match with both team ids 0 stands for an undecided pairing and is shown
				// as "?|?".
				if (seasonStats[teamScores[0]][group][0][0] == 0 && seasonStats[teamScores[0]][group][0][1] == 0) {
					teams = "?|?";
				} else {
					if (home == tableSize) {
						prefix = prefix + ">";
					}
					String first = prefix + getString(8716318 + home) + "|";
					if (away == tableSize) {
						first = first + ">";
					}
					teams = first + getString(8716318 + away);
				}
				drawTextBlock(teams, left + 18 + labelX, 94 + offsetY, 2, 2, false);
			}
			setSpacingDefaults();
			musicEnabled = true;
			setBaseFont(0);
		}
		moveCursor(524320, 1048704);
		// This is the union of the two masks passed to moveCursor, so any left or right move
		// repaints the schedule for the new page.
		if ((cornerCount & 0x1800a0) != 0) {
			musicEnabled = false;
		}
		if ((cornerCount & 0x8000) != 0) {
			loadHint(229);
			playTrack(15, false);
			teamScores[0] = 0;
			musicEnabled = false;
			inputDelay = 24;
		}
	}


	/**
	 * Appends one row to each of the three columns and returns the same array. A row is marked '>'
	 * when either team is tableSize, and '~' otherwise. The entry needs at least three bytes, or
	 * five when array[2] == 1 adds the scores.
	 */
	private static String[] appendEntryText(final byte[] match, final String[] columns) {
		final byte home = match[0];
		final byte away = match[1];
		final int n = 2;
		if (home == tableSize || away == tableSize) {
			columns[0] = columns[0] + '>';
			columns[1] = columns[1] + '>';
			columns[n] = columns[n] + '>';
		} else {
			columns[0] = columns[0] + "~";
			columns[1] = columns[1] + "~";
			columns[n] = columns[n] + "~";
		}
		columns[0] = columns[0] + getString(8716318 + home);
		if (match[n] == 1) {
			columns[0] = columns[0] + " (" + match[3] + ")";
		}
		columns[1] = columns[1] + getString(15138824);
		columns[n] = columns[n] + getString(8716318 + away);
		if (match[n] == 1) {
			columns[n] = columns[n] + " (" + match[4] + ")";
		}
		columns[0] = columns[0] + "|";
		columns[1] = columns[1] + "|";
		columns[n] = columns[n] + "|";
		return columns;
	}


	private static void initStandings() {
		loadUnit(229);
		finishLoad();
		saveTitle = getString(15663122);
		if (dialogX == 3) {
			saveTitle = getString(15663145) + " " + saveTitle;
		}
		saveData = new byte[2];
		saveInfo = new String[2][];
		saveInfo[0] = new String[2];
		saveInfo[1] = new String[3];
		saveInfo[0][0] = getString(15007748) + " " + getString(15007750);
		saveInfo[0][1] = getString(15007749) + " " + getString(15007750);
		for (int id = 15007745; id < 15007748; id++) {
			saveInfo[1][id - 15007745] = getString(id) + " " + getString(15007744);
		}
		// keeperDived is set only around initOrder and is cleared right after it.
		keeperDived = true;
		initOrder(3);
		keeperDived = false;
		teamScores[0] = 0;
		musicEnabled = false;
		inputDelay = 40;
	}


	private static void updateStandings() {
		if (!musicEnabled) {
			drawScreen(1);
			drawStandings();
			musicEnabled = true;
		}
		drawTextBox(saveInfo[teamScores[0]][saveData[teamScores[0]]], 88, 69 + teamScores[0] * 11, 4, -1, true, true, true, true);
		if ((cornerCount & 0x80020) != 0) {
			// Left and right cycle the option of the current row, and up and down cycle the rows.
			// All of them wrap at both ends.
			if (--saveData[teamScores[0]] < 0) {
				saveData[teamScores[0]] = (byte) (saveInfo[teamScores[0]].length - 1);
			}
			musicEnabled = false;
			return;
		}
		if ((cornerCount & 0x100080) != 0) {
			if (++saveData[teamScores[0]] >= saveInfo[teamScores[0]].length) {
				saveData[teamScores[0]] = 0;
			}
			musicEnabled = false;
			return;
		}
		if ((cornerCount & 0x40008) != 0) {
			if (--teamScores[0] < 0) {
				teamScores[0] = saveInfo.length - 1;
			}
			musicEnabled = false;
			return;
		}
		if ((cornerCount & 0x200200) != 0) {
			if (++teamScores[0] >= saveInfo.length) {
				teamScores[0] = 0;
			}
			musicEnabled = false;
			return;
		}
		if ((cornerCount & 0x8000) != 0) {
			// Leaving the screen drops the standings tables. initStandings must rebuild them
			// before drawStandings runs again.
			saveData = null;
			saveInfo = null;
			seasonResults = null;
			glyphHeights = null;
			fontWidths = null;
			glyphMap = null;
			loadHint(229);
			finishLoad();
			playTrack(15, false);
			teamScores[0] = 0;
			musicEnabled = false;
			inputDelay = 24;
		}
	}


	private static void drawStandings() {
		if (!musicEnabled) {
			pushGraphics(16);
			drawPanel(screenGraphics, 15, 60, 145, 38, 0, true);
			popGraphics();
			drawImageAt(screenGraphics, 15, 60, 145, 38, 0, 0);
		}
		for (int row = 0; row < saveInfo.length; row++) {
			if (row == teamScores[0]) {
				drawFilledOutline(screenGraphics, 20, 60 + row * 11 + 8, 135, 9);
			}
			drawTextLine(saveInfo[row][saveData[row]], 88, 60 + row * 11 + 8, 2, 1, screenGraphics);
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
			if (saveData[0] * 3 + saveData[1] == fixtureSeeds[fontWidths[i]]) {
				// Points are fixed point with 7 fractional bits: the high part is the whole number
				// and any nonzero low bits print as ".5". For example, 448 prints "3.5", 384
				// prints "3.0", and 0 prints "-".
				String pointsText = (glyphHeights[fontWidths[i]][3] == 0 ? new StringBuffer().append(points).append("-")
						: new StringBuffer().append(points).append(glyphHeights[fontWidths[i]][3] >> 7).append(".")
						.append((glyphHeights[fontWidths[i]][3] & 0x7f) != 0 ? 5 : 0)).toString();
				points = pointsText + "|";
				String marker;
				if (fontWidths[i] == tableSize) {
					marker = ">";
				} else {
					marker = "~";
				}
				String markedNames = names + marker;
				ranks = ranks + (++shown) + ".|";
				names = markedNames + getString(8716318 + fontWidths[i]) + "|";
				firstColumn = firstColumn + glyphHeights[fontWidths[i]][0] + "|";
				secondColumn = secondColumn + glyphHeights[fontWidths[i]][1] + "|";
				thirdColumn = thirdColumn + "." + glyphHeights[fontWidths[i]][2] + "|";
			}
		}
		// The panel height grows by 11 per listed entry, plus 30 for the header and borders.
		drawPanelFrame(screenGraphics, 15, 106, 145, 11 * shown + 30, 0, " ", 0, true);
		screenGraphics.setClip(0, 0, 176, 220);
		drawTextLine("^" + getString(15663162), 65, 113, 2, 1, screenGraphics);
		drawTextLine("^" + getString(15663163), 84, 113, 2, 1, screenGraphics);
		drawTextLine("^" + getString(15663164), 100, 113, 2, 0, screenGraphics);
		drawTextLine("^" + getString(15663165), 136, 113, 2, 1, screenGraphics);
		drawTextLine(ranks, 21, 127, 2, 0, screenGraphics);
		drawTextLine(names, 35, 127, 2, 0, screenGraphics);
		drawTextBlock(firstColumn, 65, 127, 2, 1, false);
		drawTextBlock(secondColumn, 84, 127, 2, 1, false);
		drawTextLine(thirdColumn, 100, 127, 2, 0, screenGraphics);
		drawTextBlock(points, 136, 127, 2, 1, false);
	}


	private static void initLeadersMenu() {
		loadUnit(239);
		loadUnit(230);
		finishLoad();
		int firstItem = 15663124;
		if (dialogX == 3) {
			saveNames = new String[4];
		} else {
			saveNames = new String[2];
			if (dialogX == 4) {
				firstItem = 15663126;
			}
		}
		saveTitle = getString(15663123);
		for (int i = 0; i < saveNames.length; i++) {
			saveNames[i] = getString(firstItem + i);
		}
		teamScores[0] = 0;
		musicEnabled = false;
		inputDelay = 42;
	}


	private static void updateLeadersMenu() {
		drawScreen(65537);
		drawOptionMenu(15, 110, 145, 12, false, null);
		moveCursor(262184, 3146368);
		if ((cornerCount & 0x410040) != 0) {
			playTrack(14, false);
			int choice = teamScores[0];
			if (dialogX == 4) {
				// Mode 4 lists the last two of the same four strings that mode 3 shows, so its
				// choice is shifted by 2 to reach the same target states.
				choice += 2;
			}
			switch (choice) {
				case 0:
					inputDelay = 26;
					break;
				case 1:
					inputDelay = 29;
					break;
				case 2:
					inputDelay = 33;
					break;
				case 3:
					inputDelay = 31;
					break;
				default:
					break;
			}
			musicEnabled = false;
			ballX = 1;
			return;
		}
		if ((cornerCount & 0x8000) != 0) {
			System.gc();
			playTrack(15, false);
			musicEnabled = false;
			teamScores[0] = 0;
			inputDelay = 24;
		}
	}


	private static void initRecordList() {
		if (dialogX >= 3) {
			// With seasonIndex above 2 there is no record list to show, so control returns straight to
			// state 24.
			if (seasonIndex > 2) {
				musicEnabled = false;
				inputDelay = 24;
				return;
			}
			buildListIndices();
		} else {
			// In modes 0 to 2 the list ends after 15 entries, the value drawRecordList compares
			// against.
			pathIndex = 15;
		}
		tableScroll = 0;
		leagueIndex = 0;
		musicEnabled = false;
		replayPaused = false;
		saveTitle = getString(15401011);
		inputDelay = 44;
	}


	private static void drawRecordList() {
		saveTitle = getString(15401011);
		drawScreen(0);
		drawDateLabel(88, 61, tableRow + 1, false);
		String[] columns = {"", "", ""};
		// At most the last eight entries are shown
		int row = 0;
		// For example, with 12 records, rows 4 to 11 are shown and the message sits at 78 + 8 * 11
		// = 166.
		if (tableScroll > 8) {
			row = tableScroll - 8;
		}
		for (; row < tableScroll; row++) {
			byte[][] entries;
			int entry;
			if (dialogX >= 3) {
				// In tournament mode every row reads entry cupIndex of the group chosen by
				// keeperMoves[row].
				entries = seasonStats[seasonIndex][keeperMoves[row]];
				entry = cupIndex;
			} else {
				entries = squadStats[tableRow];
				entry = row;
			}
			columns = appendEntryText(entries[entry], columns);
		}
		// One panel row is drawn per expected entry, capped at 8, plus one for the message.
		drawStripedTable(15, 76, 145, 11, (pathIndex < 8 ? pathIndex : 8) + 1);
		int offset = (textWidth(columns[1]) >> 1) + 4;
		drawTextBlock(columns[1], 88, 78, 2, 1, false);
		drawTextBlock(columns[0], 88 - offset, 78, 2, 2, false);
		drawTextBlock(columns[2], 88 + offset, 78, 2, 0, false);
		int messageId = 15663143;
		int messageY = 78 + Math.min(8, row) * 11;
		// After the loop, row equals tableScroll. Once it reaches difficulty, the final message
		// and an extra line below it are shown instead of the header.
		if (row == pathIndex) {
			messageId = 15663141;
			drawTextLine("\\" + getString(15663142), 88, messageY + 11 + 2, 2, 1, screenGraphics);
		} else {
			showHeader(1, true);
		}
		drawTextLine(getString(messageId), 88, messageY, 2, 1, screenGraphics);
		musicEnabled = true;
	}


	private static void playDayMatches() {
		if ((cornerCount & 0x8000) != 0) {
			tablePoints = null;
			tableGoals = null;
		} else {
			if (!musicEnabled) {
				drawRecordList();
				return;
			}

			// In playoff modes (dialogX >= 3) the match comes from keeperMoves and the current
			// cupIndex. Otherwise it is the tableScroll row of the current round.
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
				// tableScroll advances on the next tick.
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
						setupSimulatedMatch();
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

		finishMatchDay();
	}


	private static void finishMatchDay() {
		releaseLevel(true);
		playTrack(14, false);
		boolean changed;
		if (dialogX >= 3) {
			changed = advancePlayoffBracket();
		} else {
			changed = advanceScheduleRound();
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
			message = getString(15663132) + getString(15663133);
		}

		String question = message + "?";
		int answer;
		if ((answer = showChoiceDialog(getString(15663119), question, 121, 2)) > 0) {
			int first;
			int second;
			// dialogX 4 clears with 14 instead of 8.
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


	private static void runSimulatedMatch(boolean finished) {
		drawScreen(1);
		setBaseFont(3);
		drawLineScore(30, 96);
		setBaseFont(0);
		if ((cornerCount & 0x8000) != 0) {
			tablePoints = null;
			tableGoals = null;
			finishMatchDay();
		} else {
			if (finished) {
				// The first pass only draws the message. Scores are computed and the match
				// advanced on the following tick.
				if (ballX++ == 0) {
					drawTextLine(getString(15138816), 88, 165, 2, 1, screenGraphics);
				} else {
					finishSimulatedMatch();
					tableScroll++;
					inputDelay = 44;
				}
			} else if (simulateHalfInning()) {
				ballX = 0;
				inputDelay = 60;
			}
		}

		musicEnabled = false;
	}


	private static void buildListIndices() {
		pathIndex = 0;
		for (byte series = 0; series < seasonStats[seasonIndex].length; series++) {
			// Series for which isSeriesDecided is true get their current game marked as status 1 and
			// are left out of keeperMoves. Only the others are listed, and pathIndex is rebuilt
			// from zero.
			if (isSeriesDecided(seasonStats[seasonIndex][series])) {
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
		// This counts teams of the player's division in fontWidths until the player is reached. If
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


	private static void updateSeasonEndScreen() {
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
			drawTextBlock(getString(15663154) + " " + rank + ordinalSuffix(rank) + "|" + getString(15663155), 88, 95, 2, 1, false);
			setBaseFont(0);
			musicEnabled = true;
			return;
		}

		if (penaltyRound == -1) {
			computeSeasonAwards();
		}

		if ((cornerCount & 0x410040) != 0) {
			inputDelay = 47;
		}
	}


	private static void computeSeasonAwards() {
		loadLeagueSeasonStats(false);
		int bestScore = -9999;
		penaltyShooter = 0;
		for (int i = 0; i < 600; i++) {
			int score;
			// A batter qualifies with at least half of squadSize and (column 1 × 128 / games) of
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
			// The innings floor scales with unit = squadSize / 29 and depends on lineHeight
			// (1, 3, 6 or 9). Any other lineHeight value qualifies no pitcher, so penaltyRound
			// stays 0.
			if ((lineHeight == 1 && innings >= 9 * unit || lineHeight == 3 && innings >= 14 * unit
					|| lineHeight == 6 && innings >= 18 * unit || lineHeight == 9 && innings >= 26 * unit)
					&& (score = glyphWidths[i][3] + glyphWidths[i][6] + (glyphWidths[i][0] - glyphWidths[i][1]) * 15 - (glyphWidths[i][4] << 1)) > bestPitcherScore) {
				bestPitcherScore = score;
				penaltyRound = i;
			}
		}

		// The stat arrays are dropped here, so anything that reads them afterwards must load them
		// again first (loadAwardScreen calls loadLeagueSeasonStats).
		textIds = null;
		glyphOffsets = null;
		glyphWidths = null;
		System.gc();
	}


	private static void loadAwardScreen(boolean batter) {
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
		loadLeagueSeasonStats(false);
		saveTitle = getString(15663148);
		musicEnabled = false;
	}


	private static void updateAwardScreen(boolean batter) {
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
				drawTextLine(">" + getString(15663159), 88, 62, 2, 1, screenGraphics);
				if (penaltyShooter != -1) {
					// There are 20 players per team, and names come from the string table of
					// resource 103 + team. With penaltyShooter 45: team 2, entry 5.
					int team = penaltyShooter / 20;
					drawTextBlock(getString(penaltyShooter % 20 + (team + 103 << 16)) + ", " + getString(8716288 + team) +
							"|" + formatRatio(penaltyShooter) + " " + glyphOffsets[penaltyShooter][6] + " HR " +
							glyphOffsets[penaltyShooter][7] + " RBI", 88, 170, 2, 1, false);
				}
			} else {
				screenGraphics.drawImage((Image) resources[83], 88, 110, 3);
				drawTextLine(">" + getString(15663158), 88, 62, 2, 1, screenGraphics);
				if (penaltyRound != -1) {
					// Pitcher index i maps to roster slot 11 + i % 9 of team i / 9. With i = 20:
					// team 2, player 40 + 11 + 2 = 53.
					int player = 20 * (penaltyRound / 9) + 11 + penaltyRound % 9;
					int team = player / 20;
					drawTextBlock(getString(player % 20 + (team + 103 << 16)) + ", " + getString(8716288 + team) +
							"|" + glyphWidths[penaltyRound][0] + "-" + glyphWidths[penaltyRound][1] + " " +
							formatDecimal(glyphWidths[penaltyRound][2], true) + " ERA|" + glyphWidths[penaltyRound][3] + " IP " +
							glyphWidths[penaltyRound][6] + " K", 88, 150, 2, 1, false);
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


	private static void initBracketView() {
		if (seasonIndex > 2) {
			loadUnit(81);
			finishLoad();
		}

		musicEnabled = false;
		inputDelay = 52;
	}


	private static void updateBracketView() {
		if (!musicEnabled) {
			drawScreen(1);
			setBaseFont(3);
			drawBracketLines(10, 71, 30, 18, 8);
			drawBracketEntries();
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


	private static void drawBracketEntries() {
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
					if (countSeriesWins(seasonStats[2][0], 0) == 4) {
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

					drawTextLine(mark + getString(8716318 + champion), left, top + 9, 2, 0, screenGraphics);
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

						String firstName = namePrefix + getString(8716318 + seasonStats[column][series][0][0]) + "|";
						String firstWins = winsPrefix + countSeriesWins(seasonStats[column][series], 0) + "|";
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
						String names = firstName + getString(8716318 + seasonStats[column][series][0][1]);
						String wins = winsLine + countSeriesWins(seasonStats[column][series], 1);
						drawTextLine(names, left, top + lineGap * series, 2, 0, screenGraphics);
						drawTextBlock(wins, left + 30 - 2, top + lineGap * series, 2, 2, false);
					}
				}
			}
		}

		setSpacingDefaults();
	}


	/** トーナメント表の罫線を描く(段ごとに本数を半分にして再帰) */
	private static void drawBracketLines(int x, int y, int width, int gap, int count) {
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
		drawBracketLines(x + width, y + (gap >> 1), width, gap + gap, pairs);
	}


	private static int countSeriesWins(byte[][] rows, int side) {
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


	private static String formatDateLabel(int day) {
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

		String label = getString(key) + value;
		return label + getString(15663140);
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


	private static void advanceRotations() {
		for (int i = 0; i < 2; i++) {
			// Each team's rotation value cycles 0 to 4; 4 becomes 0.
			if (++penaltyResults[fontHeights[i]] > 4) {
				penaltyResults[fontHeights[i]] = 0;
			}
		}
	}


	/** 得点差から勝ち投手・負け投手の候補を更新する */
	private static void updatePitchersOfRecord(int first, int second) {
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


	private static void creditPitcherDecisions(int winner, int loser) {
		// textLengths rows are team × 9 + pitcher slot. Column 17 goes to the recorded winner,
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
				setupPlayoffBracket();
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
				seedPitcherStamina(eventTypes, entry, squadOrder[entry]);
				break;
			case 12:
				saveRecord(13, eventTypes, eventTypes.length);
				break;
			case 13:
				saveOptions();
				break;
			case 14:
				// eventTypes is freed only after step 12 has written it to record 13.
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
		// This is an insertion sort that moves fontWidths in step with values. fontWidths must be at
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


	// Checks the order of the values; the direction depends on the initialized flag
	private static boolean isSorted(int[] values) {
		// Arrays of zero or one element count as sorted. With initialized set the check is
		// non-decreasing, otherwise non-increasing.
		for (int i = 1; i < values.length; ++i) {
			if ((keeperDived
					? values[i]
					: values[i - 1]) - (keeperDived
							? values[i - 1]
							: values[i]) < 0) {
				return false;
			}
		}
		return true;
	}


	// Writes a 16-bit value in little-endian order
	private static int writeShort(byte[] buffer, int offset, int value) {
		// Low byte first. For example, 0x1234 is written as 0x34, 0x12. Bits above 16 are dropped.
		buffer[offset] = (byte) (value & 0xff);
		buffer[offset + 1] = (byte) (value >> 8 & 0xff);
		// Returns the next free offset so calls can be chained.
		return offset + 2;
	}


	/**
	 * Builds the 256-entry reflected CRC-32 table with polynomial 0xEDB88320, only once. Later
	 * calls return early.
	 */
	private static void initCrcTable() {
		if (timers != null)
			return;
		timers = new long[256];
		for (int i = 0; i < 256; ++i) {
			long crc = i & 0xffffffff;
			for (int bit = 0; bit < 8; ++bit) {
				crc = ((crc & 1L) != 0L) ? (0xedb88320L ^ crc >> 1) : (crc >> 1);
			}
			timers[i] = (crc & 0xffffffff);
		}
	}


	private static void loadPitcherStats() {
		secondObject.actionCount = 0;
		trainingTimer = textLengths[trainingIndex][15];
		// Counts each time this level's stats are loaded.
		textLengths[trainingIndex][20]++;
		trainingFlags[0] = (byte) textLengths[trainingIndex][7];
		trainingFlags[1] = (byte) textLengths[trainingIndex][8];
		trainingFlags[2] = (byte) textLengths[trainingIndex][9];
		trainingFlags[3] = (byte) textLengths[trainingIndex][10];
		trainingFlags[4] = (byte) textLengths[trainingIndex][11];
		trainingFlags[5] = (byte) textLengths[trainingIndex][12];
		trainingFlags[6] = (byte) textLengths[trainingIndex][13];
		trainingFlags[7] = (byte) textLengths[trainingIndex][14];
		// A zero total makes the divisions below throw ArithmeticException.
		int total = trainingFlags[0] + trainingFlags[1] + trainingFlags[2] + trainingFlags[3] + trainingFlags[4] + trainingFlags[5] + trainingFlags[6]
				+ trainingFlags[7];
		// Shares are truncated integer percents, so they can sum to less than 100. For example,
		// eight 3s give 300 / 24 = 12 each, 96 in total.
		trainingScores[0] = (byte) (trainingFlags[0] * 100 / total);
		trainingScores[1] = (byte) (trainingFlags[1] * 100 / total);
		trainingScores[2] = (byte) (trainingFlags[2] * 100 / total);
		trainingScores[3] = (byte) (trainingFlags[3] * 100 / total);
		trainingScores[4] = (byte) (trainingFlags[4] * 100 / total);
		trainingScores[5] = (byte) (trainingFlags[5] * 100 / total);
		trainingScores[6] = (byte) (trainingFlags[6] * 100 / total);
		trainingScores[7] = (byte) (trainingFlags[7] * 100 / total);
		computePowerRanking();
		// Marks the current cursorX entry in trainingOrder.
		trainingOrder[homeScore] = 1;
	}


	private static void computePowerRanking() {
		int first, second;
		// Ranks only entries 1 to 3. Ties go to the lower index.
		if (trainingFlags[1] >= trainingFlags[2] && trainingFlags[1] >= trainingFlags[3]) {
			trainingLevels[0] = 1;
			first = 2;
			second = 3;
		} else if (trainingFlags[2] >= trainingFlags[1] && trainingFlags[2] >= trainingFlags[3]) {
			trainingLevels[0] = 2;
			first = 1;
			second = 3;
		} else {
			trainingLevels[0] = 3;
			first = 1;
			second = 2;
		}
		rankPair(first, second);
	}


	private static void rankPair(int first, int second) {
		// Equal values keep the caller's order, so the lower index ranks first.
		if (trainingFlags[first] >= trainingFlags[second]) {
			trainingLevels[1] = (byte) first;
			trainingLevels[2] = (byte) second;
		} else {
			trainingLevels[1] = (byte) second;
			trainingLevels[2] = (byte) first;
		}
	}


	public static int computeFatigue(int actionType) {
		// In states 6 and 9 the value drops only on every second qualifying action. Elsewhere it
		// drops by one per call, or by two for action type 4.
		if (lineHeight == 6 || lineHeight == 9) {
			if (homeScore == 0 || (homeScore == 1 && (pathStep == 3 || pathStep == 2))) {
				secondObject.actionCount++;
				if ((secondObject.actionCount & 1) == 0)
					textLengths[trainingIndex][25]--;
			}
		} else {
			textLengths[trainingIndex][25]--;
			if (actionType == 4)
				textLengths[trainingIndex][25]--;
		}
		// Clamped so the value never goes below zero.
		if (textLengths[trainingIndex][25] < 0)
			textLengths[trainingIndex][25] = 0;
		// Returns the remaining value scaled by 128 over five times column 6. For example, 50 and
		// 20 give 6400 / 100 = 64. Column 6 at zero throws ArithmeticException.
		return (textLengths[trainingIndex][25] << 7) / (textLengths[trainingIndex][6] * 5);
	}


	private static void runDerbyLoadStep() {
		System.gc();
		// One step runs per call. Step k runs when ballX equals limit + k, and ballX then
		// advances. Steps 4 and 7 use layers loaded in steps 3 and 6, so the order cannot be
		// changed.
		switch (ballX - powerTimer) {
			case 0:
				saveTitle = null;
				musicEnabled = false;
				drawScreen(0);
				break;
			case 1:
				resetTurnState();
				cameraXPath = createAnimStateAt(14, 10);
				cameraYPath = createAnimStateAt(28, 11);
				awayFouls = 0;
				awayScore = 0;
				homeFouls = 1;
				homeScore = 1;
				soundEnabled = true;
				autoSwitch = false;
				break;
			case 2:
				teamIds[0] = teamColors[matchLength];
				teamIds[1] = teamColors[cameraMode];
				loadPalette();
				break;
			case 3:
				leadObject = new Sprite2(14, 0x1180, 19840, 0, 0, false, false);
				animations[1] = loadLayer(7, 0, true);
				animations[1].paletteIndex = 0;
				animations[36] = loadLayer(16, 1, true);
				objectOrder = createAnimState(16, 36, false);
				break;
			case 4:
				animations[1].prepareModules(0, 0, -1, -1);
				animations[1].clearRawData();
				animations[6] = loadLayer(1, 0, true);
				animations[6].prepareModules(0, 0, -1, -1);
				animations[6].clearRawData();
				break;
			case 5:
				drawList[1] = new Sprite2(1, 80640, 47872, 0, 2560, false, true);
				animations[3] = loadLayer(22, 1, true);
				break;
			case 6:
				secondObject = new Sprite2(15, 0x3000, 18048, 0, 0, false, false);
				animations[0] = loadLayer(46, 1, true);
				break;
			case 7:
				animations[0].prepareModules(1, 0, -1, -1);
				animations[0].clearRawData();
				break;
			case 8:
				refreshBatter();
				break;
			case 9:
				drawList[2] = new Sprite2(2, 80640, 57600, 0, 2560, false, true);
				break;
			case 10:
				loadUnit(232);
				loadUnit(228);
				finishLoad();
				startDerbyTurn(-1);
				setGameState(45);
				inputDelay = 81;
				scrollX = 0;
				trainingTimer = 0;
				break;
			default:
				break;
		}
		// Drawn on every call, including past the last step, and offset down by limit.
		drawMeter(88 + 22, 10 + powerTimer, 0xE70000, false, 92);
		ballX++;
	}


	private static void drawRoster(int startX, int startY, int width, int rowHeight) {
		String line = "";
		String line2 = "";
		String line3 = "";
		String line4 = "";
		String[] seasonLines = new String[3];
		for (int i = 0; i < 3; i++)
			seasonLines[i] = "";
		String label = null;
		setSpacingDefaults();
		int[] maxTotal = new int[2];
		int[] maxRound3 = new int[2];
		int[] maxBest = new int[2];
		maxTotal[0] = 0;
		maxTotal[1] = 0;
		maxRound3[0] = 0;
		maxRound3[1] = 0;
		maxBest[0] = 0;
		maxBest[1] = 0;
		int yPos = startY + 11;
		for (int slot = 0; slot < 8; slot++) {
			short unitId = commentaryQueue[slot];
			String side = "~";
			if (unitId == matchLength)
				drawSmallRail(screenGraphics, startX, yPos + (slot * 11) + 1, width + 1);
			if (slot >= controlMode)
				side = ">";
			line += side;
			line3 += side;
			line2 += side;
			line4 += side;
			line = line + menuTexts[unitId];
			line += "|";
			line2 += teamNames[unitId];
			line2 += "|";
			int roundSum = 0;
			boolean hasEntry = false;
			for (int r = 0; r < 3; r++) {
				seasonLines[r] += side;
				// Rounds past the unit's reached stage print "-" and add nothing to the total.
				if (r > findSlotStage(unitId))
					seasonLines[r] += "-|";
				else {
					hasEntry = true;
					// The middle column shows the difference between rows 1 and 0 of
					// commentaryLines, not row 1 itself.
					seasonLines[r] += (r == 1)
							? (commentaryLines[1][unitId] - commentaryLines[0][unitId])
							: commentaryLines[r][unitId];
					seasonLines[r] += "|";
					roundSum += (r == 1) ? (commentaryLines[1][unitId] - commentaryLines[0][unitId])
							: commentaryLines[r][unitId];
				}
			}
			if (hasEntry) {
				line3 += commentaryIds[unitId];
				line3 += "|";
			} else
				line3 += "-|";
			if (twoPlayer) {
				// A strict comparison means the earliest slot wins a tie. Maxima start at 0, so
				// all-zero columns highlight slot 0.
				if (commentaryIds[unitId] > maxBest[1]) {
					maxBest[0] = slot;
					maxBest[1] = commentaryIds[unitId];
				}
				if (roundSum > maxTotal[1]) {
					maxTotal[0] = slot;
					maxTotal[1] = roundSum;
				}
				// Only the first two slots compete for the third-round highlight.
				if (slot < 2 && commentaryLines[2][unitId] > maxRound3[1]) {
					maxRound3[0] = slot;
					maxRound3[1] = commentaryLines[2][commentaryFlags[0][slot]];
				}
			}
			line4 += roundSum;
			line4 += "|";
		}
		if (difficulty == 1) {
			label = getString(14942210) + menuTexts[matchLength] + getString(14942211);
		} else if (findSlotStage(matchLength) >= difficulty - 1) {
			label = menuTexts[matchLength] + getString(14942212);
			if (twoPlayer) {
				label = getWinnerName() + getString(14942213) + getLoserName();
			} else if (difficulty == 2) {
				label += getString(14942214);
			} else if (difficulty == 3) {
				label += getString(14942215);
			}
		} else {
			label = menuTexts[matchLength] + getString(14942216);
		}
		drawTextLine(getString(15204402), 88, startY + rowHeight + (startY >> 1) - 2, 2, 1,
				screenGraphics);
		screenGraphics.setColor(0xFFFFFF);
		if (twoPlayer) {
			screenGraphics.setColor(0xFFFF00);
			screenGraphics.fillRect(startX + 102 + 1, yPos + (maxRound3[0] * 11) + 1, 14, 10);
			screenGraphics.setColor(0xFFD773);
			screenGraphics.fillRect(startX + 117 + 1, yPos + (maxTotal[0] * 11) + 1, 18, 10);
			screenGraphics.fillRect(startX + 136 + 1, yPos + (maxBest[0] * 11) + 1, (startX + width) - 136 - 8, 10);
			screenGraphics.setColor(0xFFFFFF);
			screenGraphics.drawLine(startX, yPos + 11, startX + width, yPos + 11);
		} else if (difficulty == 2) {
			screenGraphics.drawLine(startX, yPos + 33 + 11, startX + width, yPos + 33 + 11);
		} else if (difficulty == 3) {
			screenGraphics.drawLine(startX, yPos + 22, startX + width, yPos + 22);
		}
		screenGraphics.setColor(0xFFFFFF);
		screenGraphics.drawLine(startX, yPos, startX + width, yPos);
		// Eight rows of 11 pixels give the table height of 88.
		int bottomY = yPos + 88;
		drawTextLine(label, 88, bottomY + 2 + 2, 2, 1, screenGraphics);
		screenGraphics.drawLine(startX, bottomY, startX + width, bottomY);
		screenGraphics.drawLine(startX + 50, yPos, startX + 50, bottomY);
		screenGraphics.drawLine(startX + 50 + 22, yPos, startX + 50 + 22, bottomY);
		screenGraphics.drawLine(startX + 50 + 37, yPos, startX + 50 + 37, bottomY);
		screenGraphics.drawLine(startX + 50 + 52, yPos, startX + 50 + 52, bottomY);
		screenGraphics.drawLine(startX + 50 + 52 + 15, yPos, startX + 50 + 52 + 15, bottomY);
		screenGraphics.drawLine(startX + 136, yPos, startX + 136, bottomY);
		startX += 5;
		yPos -= 9;
		drawTextLine(getString(14942217), startX + 15 + 6, yPos, 2, 1, screenGraphics);
		drawTextLine(getString(14942218), startX + 50 + 6, yPos, 2, 1, screenGraphics);
		drawTextLine(getString(14942219), startX + 75 + 1, yPos, 2, 1, screenGraphics);
		drawTextLine(getString(14942220), startX + 50 + 37 + 3, yPos, 2, 1, screenGraphics);
		drawTextLine(getString(14942221), startX + 104 + 1, yPos, 2, 1, screenGraphics);
		drawTextLine(getString(14942222), startX + 122, yPos, 2, 1, screenGraphics);
		drawTextLine(getString(14942223), startX + 144, yPos, 2, 1, screenGraphics);
		yPos += 11;
		drawTextLine(line, startX, yPos, 2, 0, screenGraphics);
		drawTextBlock(line2, startX + 50 + 6, yPos, 2, 1, false);
		drawTextBlock(seasonLines[0], startX + 50 + 20 + 5, yPos, 2, 1, false);
		drawTextBlock(seasonLines[1], startX + 90, yPos, 2, 1, false);
		drawTextBlock(seasonLines[2], startX + 104, yPos, 2, 1, false);
		drawTextBlock(line4, startX + 122, yPos, 2, 1, false);
		drawTextBlock(line3, startX + 144, yPos, 2, 1, false);
	}


	private static void initDerbyBatterSelect() {
		resetListCursors();
		loadUnit(228);
		finishLoad();
		penaltyPowers[0] = 30;
		saveTitle = getString(14942224);
		inputDelay = 85;
	}


	private static void updateDerbyBatterSelect() {
		if ((cornerCount & 0x40008) != 0) {
			moveCursorUp();
		} else if ((cornerCount & 0x200200) != 0) {
			moveCursorDown(10);
		} else if ((cornerCount & (0x400000 | 0x10000 | 0x40)) != 0) {
			playTrack(14, false);
			byte idx = 0;
			// List position 0 shows unit 18 and positions 1 to 18 show units 0 to 17; from 19 on,
			// position equals unit. For example, cursor 0 gives 18, cursor 5 gives 4 and cursor 19
			// gives 19.
			idx = (byte) ((teamScores[0] == idx) ? 18
					: ((((teamScores[0] - 1) >= 18) ? (teamScores[0] - 1 + 1) : (teamScores[0] - 1))));
			matchLength = idx;
			// Math.abs of a remainder mod 30 keeps lives in 0..29, which is the range it needs as
			// an index into teamColors.
			cameraMode = (byte) Math.abs(effectRandom.nextInt() % 30);
			initDerby();
			ballX = 0;
			setState(0);
			inputDelay = 80;
			musicEnabled = false;
		} else if ((cornerCount & 0x8000) != 0) {
			playTrack(15, false);
			loadHint(228);
			releaseTables();
			releaseLevel(true);
			setScreenType(2, 1);
			musicEnabled = false;
			return;
		}
		// The list is drawn once and needsRedraw is set true. It is redrawn only after something
		// clears the flag.
		if (!musicEnabled) {
			drawScreen(65537);
			drawPanelFrame(screenGraphics, 28, 56, 120, 128 + 18, 0, "", 0, true);
			drawSmallRailBody(screenGraphics, 28 + 5, 56 + (10 * penaltyTaken[0]) + 21 + 8 + 1, 110, 9);
			drawTextLine("^" + getString(14942217), 53, 63, 2, 1, screenGraphics);
			drawTextLine("^" + getString(14942218), 94, 63, 2, 1, screenGraphics);
			drawTextLine("^" + getString(14942225), 128, 63, 2, 1, screenGraphics);
			// Arrows appear only when entries lie above or below the visible ten.
			if (teamScores[penaltyTimer] > 0)
				animations[7].drawModule(screenGraphics, 10, 86 - 2, 78, 8);
			if (teamScores[penaltyTimer] < penaltyPowers[penaltyTimer] - 1)
				animations[7].drawModule(screenGraphics, 10, 86 - 2, 88 + 99, 4);
			String temp = "";
			String temp2 = "";
			for (int i = penaltyAngles[0]; i < penaltyAngles[0] + 10; i++) {
				int index = i;
				// Same position-to-unit mapping as the selection above, so the list row and the
				// chosen unit stay in step.
				index = (index == 0) ? 18 : ((index - 1 >= 18) ? (index - 1 + 1) : (index - 1));
				temp += menuTexts[index];
				temp2 += teamNames[index];
				temp += "|";
				temp2 += "|";
				drawBars(126, 86 + (10 * (i - penaltyAngles[0])) - 1, index);
			}
			setSpacing(-2, 3, 10);
			drawTextBlock(temp, 28 + 5, 86, 2, 0, false);
			drawTextBlock(temp2, 88 + 6, 86, 2, 1, false);
			musicEnabled = true;
		}
	}


	private static void drawDerbyLeaders(int panelX, int panelY, int panelWidth, boolean isLocked) {
		// Rows listed per round: 5, then 3 in round 2, then 2 in round 3.
		int count = 5;
		if (difficulty == 3)
			count = 2;
		else if (difficulty == 2)
			count = 3;
		// On the other side, the panel is mirrored across the 176-pixel screen width.
		if (leadObject.facing != 1)
			panelX = 176 - panelX - panelWidth;
		int panelHeight = (11 * count) + 30;
		// When locked, the area is only clipped and refreshed and no text is drawn.
		if (isLocked) {
			setClipAndRefresh(panelX, panelY, panelWidth + 5, panelHeight + 12);
			return;
		}
		setSpacingDefaults();
		drawPanelFrame(screenGraphics, panelX, panelY, panelWidth, panelHeight, 0, getString(14942226), 1, true);
		String line = "";
		String line2 = "";
		String line3 = "";
		boolean found = false;
		for (int i = 0; i < commentaryQueue.length; i++) {
			// Rows are the first count slots plus the batter's slot. If the batter has not
			// appeared by the last of those rows, that row is skipped to make room. For example,
			// with count 5 and the batter in slot 7, rows 1-4 and 8 are listed.
			if (i < count || commentaryQueue[i] == matchLength) {
				if (commentaryQueue[i] == matchLength) {
					found = true;
					line += "^";
					line2 += "^";
					line3 += "^";
				} else if (i != count - 1 || found != false) {
					line += "~";
					line2 += "~";
					line3 += "~";
				} else
					continue;
				line += (i + 1);
				line += ".|";
				line2 += menuTexts[commentaryQueue[i]];
				line2 += "|";
				line3 += commentaryLines[difficulty - 1][commentaryQueue[i]];
				line3 += "|";
			}
		}
		screenGraphics.setClip(0, 0, 176, 220);
		panelY += 11 + 6 + 5;
		drawTextBlock(line, panelX + 2 + 3, panelY, 2, 0, false);
		drawTextBlock(line2, panelX + 2 + 16, panelY, 2, 0, false);
		drawTextBlock(line3, panelX + panelWidth - 8, panelY, 2, 1, false);
	}


	private static void drawBars(int x, int y, int idx) {
		// For example, stat 16 gives 3 bars. Anything at or below 11 still shows one bar.
		// barColors needs at least as many entries as bars drawn.
		int count = (textOffsets[idx][12] - 10) / 2;
		if (count <= 0)
			count = 1;
		x -= 11;
		screenGraphics.setClip(0, 0, 176, 220);
		for (int i = 0; i < count; i++) {
			screenGraphics.setColor(0x000000);
			screenGraphics.drawRect(x, y, 3, 8);
			screenGraphics.setColor(barColors[i]);
			screenGraphics.fillRect(x + 1, y + 1, 3, 7);
			x += 5;
		}
	}


	public static void recordDerbyOut() {
		showMessage(0);
		weather++;
		// Records are cleared instead of saved once the squad is ready.
		if (isDerbyOverForPlayer()) {
			clearRecords(15, 15);
		} else {
			saveState();
		}
		autoSwitch = true;
	}


	private static void runDerbyStartStep(boolean isContinue) {
		saveTitle = null;
		drawScreen(0);
		musicEnabled = true;
		// ballX 0 resets the season, phases 1 to 5 load screen data, and from 6 the next screen
		// is chosen.
		if (ballX == 0) {
			weather = 0;
			difficulty = 1;
			matchLength = 0;
			pitchType = 10;
			randomSeed = 0;
			controlMode = 8;
			language = 0;
			twoPlayer = false;
			releaseLevel(true);
			// Thirty units per round. Slot arrays shrink from 8 to 4 to 2 across the three rounds.
			commentaryLines = new short[3][30];
			commentaryIds = new short[30];
			commentaryFlags = new byte[3][];
			commentaryFlags[0] = new byte[8];
			commentaryFlags[1] = new byte[4];
			commentaryFlags[2] = new byte[2];
			setTheme(0);
		} else if (ballX < 6) {
			loadScreenData();
		} else {
			int nextGameMode, resultState;
			if (isContinue) {
				loadState();
				// A continued game offsets the loading steps by the current phase.
				powerTimer = ballX;
				setState(0);
				resultState = 80;
				nextGameMode = 3;
			} else {
				powerTimer = 0;
				resultState = 84;
				nextGameMode = 3;
			}
			setScreenType(nextGameMode, resultState);
		}
		drawMeter(88 + 22, 6 + (isContinue ? 10 : 0), 0xE70000, false, 92);
		ballX++;
	}


	private static void releaseTables() {
		// Drops the season tables. They are rebuilt when a new game starts at phase 0.
		commentaryLines = null;
		commentaryFlags = null;
		commentaryIds = null;
	}


    static {
        // Starts at -1, outside any array index.
        pressedKey = -1;
    }


    private static void initDerby() {
        commentaryQueue = identityShorts(30);
        shuffleShorts(commentaryQueue, 30);
        short[] shuffled = new short[30];
        System.arraycopy(commentaryQueue, 0, shuffled, 0, 30);
        commentaryQueue = new short[8];
        System.arraycopy(shuffled, 0, commentaryQueue, 0, 8);

        boolean playerInSquad = false;
        for (int i = 0; i < 8; i++) {
            if (commentaryQueue[i] == matchLength) {
                playerInSquad = true;
                break;
            }
        }
        if (!playerInSquad) {
            // Ensures the player's unit is among the eight by overwriting a random slot 0 to 7.
            commentaryQueue[Math.abs(effectRandom.nextInt() % 8)] = (short) matchLength;
        }

        colorTable = new int[8];
        for (int i = 0; i < 8; i++) {
            colorTable[i] = textOffsets[(int) commentaryQueue[i]][12];
        }
        keeperDived = true;
        sortByKeys(colorTable, commentaryQueue);

        for (int i = 0; i < 8; i++) {
            teamStats[0][i] = (byte) commentaryQueue[i];
            // Stats are relative to commentaryQueue[0] after the sort.
            int statDiff = textOffsets[(int) commentaryQueue[i]][12] - textOffsets[(int) commentaryQueue[0]][12];
            if (commentaryQueue[i] != matchLength) {
                commentaryLines[0][commentaryQueue[i]] = (short) (statDiff - 2 + Math.abs(effectRandom.nextInt() % 10));
                commentaryLines[1][commentaryQueue[i]] = (short) (statDiff + 1 + Math.abs(effectRandom.nextInt() % 10) + commentaryLines[0][commentaryQueue[i]]);
                commentaryLines[2][commentaryQueue[i]] = (short) (statDiff + 3 + Math.abs(effectRandom.nextInt() % 10));

                // A non-positive first-round count is replaced by 0 to 2. A count of 0 gives a
                // best score of 0; otherwise round 3 gets at least 6 to 8 attempts.
                if (commentaryLines[0][commentaryQueue[i]] <= 0) {
                    commentaryLines[0][commentaryQueue[i]] = (short) Math.abs(effectRandom.nextInt() % 3);
                }
                if (commentaryLines[0][commentaryQueue[i]] == 0) {
                    commentaryIds[teamStats[0][i]] = 0;
                } else {
                    if (commentaryLines[2][commentaryQueue[i]] < 6) {
                        commentaryLines[2][commentaryQueue[i]] = (short) (6 + Math.abs(effectRandom.nextInt() % 3));
                    }
                    commentaryIds[teamStats[0][i]] = randomHomeRunDistance();
                }
            }
        }

        System.arraycopy(teamStats[0], 0, commentaryFlags[0], 0, 8);
        colorTable = null;
        computeEnergy();
        saveState();
    }






    public static void computeEnergy() {
        // Fits a byte for stats up to 42 (42 * 3 = 126).
        language = (byte) (Math.min(textOffsets[matchLength][12], textOffsets[matchLength][11]) * 3);
    }



    public static void addEnergy() {
        language += 5;
        // Capped at 80.
        if (language > 80) {
            language = 80;
        }
    }


    private static boolean isDerbyOverForPlayer() {
        twoPlayer = false;
        // Only checked at full hp. Round 3 always sets it; rounds 1 and 2 set it only when the
        // player is outside the top 4 or top 2.
        if (weather == pitchType) {
            if (difficulty == 3) {
                twoPlayer = true;
            } else {
                rankDerbyContestants(difficulty);
                int topCount = difficulty == 1 ? 4 : 2;
                twoPlayer = true;
                for (int i = 0; i < topCount; i++) {
                    if (commentaryQueue[i] == matchLength) {
                        twoPlayer = false;
                    }
                }
            }
        }
        return twoPlayer;
    }


    // -----------------------------------------------------------------------
    // Squad battle
    // -----------------------------------------------------------------------

    private static void recordHit() {
        commentaryLines[difficulty - 1][matchLength]++;
        // Distance is scaled by 128 / 443, so a distance of 1000 gives 128000 / 443 = 288.
        randomSeed = (short) ((thirdObject.distanceTo(80640, 57600) << 7) / 443);
        if (randomSeed > commentaryIds[matchLength]) {
            commentaryIds[matchLength] = randomSeed;
        }
    }


    private static int getDerbyHomeRuns() {
        return commentaryLines[difficulty - 1][matchLength];
    }



    private static short randomHomeRunDistance() {
        // Always 375 to 503.
        return (short) (375 + Math.abs(effectRandom.nextInt() % 129));
    }





    private static void advanceDerbyQualifiers(int count) {
        int offset = count - 1;
        byte savedRound = difficulty;
        rankDerbyContestants(difficulty);

        for (int i = 0; i < count; i++) {
            teamStats[0][offset - i] = (byte) commentaryQueue[i];
            commentaryFlags[savedRound][offset - i + 0] = (byte) commentaryQueue[i];

            // Scores are raised only for other units with a nonzero attempt count this round.
            if (commentaryFlags[savedRound][offset - i + 0] != matchLength
                    && commentaryLines[savedRound][commentaryQueue[i]] != 0) {
                short hit = randomHomeRunDistance();
                if (hit > commentaryIds[commentaryQueue[i]]) {
                    commentaryIds[commentaryQueue[i]] = hit;
                }
            }
        }

        byte[] merged = new byte[8];
        // The ids advancing this round go first, in the order written above, then the rest of
        // commentaryFlags[0] in their old order. Every id in commentaryFlags[savedRound] must also be in
        // commentaryFlags[0], or fill runs past 8.
        System.arraycopy(commentaryFlags[savedRound], 0, merged, 0, count);

        int fill = count;
        for (int i = 0; i < 8; i++) {
            boolean alreadyPresent = false;
            for (int j = 0; j < count; j++) {
                if (commentaryFlags[0][i] == commentaryFlags[savedRound][j]) {
                    alreadyPresent = true;
                    break;
                }
            }
            if (!alreadyPresent) {
                merged[fill++] = commentaryFlags[0][i];
            }
        }

        System.arraycopy(merged, 0, commentaryFlags[0], 0, 8);
        controlMode = (byte) count;
    }


    private static void rankDerbyContestants(int round) {
        round--;
        commentaryQueue = identityShorts(8);

        for (int i = 0; i < 8; i++) {
            commentaryQueue[i] = (short) commentaryFlags[0][i];
        }

        colorTable = new int[8];
        for (int i = 0; i < 8; i++) {
            int prevBest = findSlotStage((int) commentaryQueue[i]);
            // Sort key: stage reached, then attempts, then best score
            colorTable[i] = (prevBest << 29)
                    + (commentaryLines[prevBest][commentaryQueue[i]] << 20)
                    + commentaryIds[commentaryQueue[i]];
            for (int k = 0; k < round; k++) {
                colorTable[i] += commentaryLines[k][commentaryQueue[i]] << 10;
            }
        }

        keeperDived = false;
        sortByKeys(colorTable, commentaryQueue);
    }


    private static void advanceStage() {
        if (difficulty == 1) {
            advanceDerbyQualifiers(4);
            // The player's round-1 attempt count carries into round 2.
            commentaryLines[1][matchLength] = commentaryLines[0][matchLength];
        } else if (difficulty == 2) {
            advanceDerbyQualifiers(2);
        } else {
            // Final round: the top two ratings take slots 0 and 1, and difficulty is not
            // incremented.
            twoPlayer = true;
            rankDerbyContestants(difficulty);
            commentaryFlags[0][0] = (byte) commentaryQueue[0];
            commentaryFlags[0][1] = (byte) commentaryQueue[1];
            controlMode = 1;
            return;
        }

        computeEnergy();
        weather = 0;
        difficulty++;

        // If the player is not in the previous stage's slots, the next round is resolved at once.
        // This recurses at most twice because round 3 returns from the else branch.
        if ((difficulty == 2 || difficulty == 3)
                && findSlotStage(matchLength) < difficulty - 1) {
            advanceStage();
        }
    }


    private static int findSlotStage(int id) {
        int stage;
        for (stage = difficulty - 1; stage > 0; stage--) {
            for (int j = 0; j < commentaryFlags[stage].length; j++) {
                if (id == commentaryFlags[stage][j]) {
                    return stage;
                }
            }
        }
        // Falls through to 0 when the id is not in any later stage's slots.
        return stage;
    }


    private static boolean isPlayerFirst() {
        // Compares the ratings from the last rankDerbyContestants, whose first two entries match
        // commentaryFlags[0][0] and [0][1] after advanceStage's final branch. initDerby sets
        // colorTable to null, so this needs rankDerbyContestants to have run since.
        if (colorTable[0] > colorTable[1]) {
            return commentaryFlags[0][0] == matchLength;
        }
        return commentaryFlags[0][1] == matchLength;
    }


    private static String getWinnerName() {
        return colorTable[0] > colorTable[1]
                ? menuTexts[commentaryFlags[0][0]]
                : menuTexts[commentaryFlags[0][1]];
    }


    private static String getLoserName() {
        return colorTable[0] < colorTable[1]
                ? menuTexts[commentaryFlags[0][0]]
                : menuTexts[commentaryFlags[0][1]];
    }


    // -----------------------------------------------------------------------
    // Save / Load
    // -----------------------------------------------------------------------

    private static void loadState() {
        byte[] data = readRecord(15);
        int pos = 0;

        weather = data[pos++];
        pitchType = data[pos++];
        difficulty = data[pos++];
        matchLength = data[pos++];
        cameraMode = data[pos++];
        controlMode = data[pos++];
        language = data[pos++];
        twoPlayer = data[pos++] != 0;

        System.arraycopy(data, pos, commentaryFlags[0], 0, 8);
        pos += 8;
        System.arraycopy(data, pos, commentaryFlags[1], 0, 4);
        pos += 4;
        System.arraycopy(data, pos, commentaryFlags[2], 0, 2);
        pos += 2;

        for (int i = 0; i < 30; i++) {
            commentaryIds[i] = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
        }

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 8; j++) {
                // Indexed by the ids in commentaryFlags[0], so that row must be restored before this
                // loop runs. Each value is read as two bytes, low byte first, and the order must
                // match saveState.
                commentaryLines[i][(int) commentaryFlags[0][j]] =
                        (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                pos += 2;
            }
        }
    }


    private static void saveState() {
        byte[] data = new byte[144];
        int pos = 0;

        data[pos++] = weather;
        data[pos++] = pitchType;
        data[pos++] = difficulty;
        data[pos++] = matchLength;
        data[pos++] = cameraMode;
        data[pos++] = controlMode;
        data[pos++] = language;
        data[pos++] = (byte) (twoPlayer ? 1 : 0);

        System.arraycopy(commentaryFlags[0], 0, data, pos, 8);
        pos += 8;
        System.arraycopy(commentaryFlags[1], 0, data, pos, 4);
        pos += 4;
        System.arraycopy(commentaryFlags[2], 0, data, pos, 2);
        pos += 2;

        for (int i = 0; i < 30; i++) {
            pos = writeShort(data, pos, commentaryIds[i]);
        }

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 8; j++) {
                // Only the eight squad ids are stored per round; other ids' attempt counts are not
                // saved. Every field here must stay in the order loadState reads it.
                pos = writeShort(data, pos, commentaryLines[i][(int) commentaryFlags[0][j]]);
            }
        }

        saveRecord(15, data, data.length);
    }


    // -----------------------------------------------------------------------
    // Resource loading (e.g. unit stats, sprites)
    // -----------------------------------------------------------------------

    private static void loadScreenData() {
        switch (ballX) {
            case 1:
                for (int i = 0; i < 30; i++) {
                    loadUnit(134 + i);
                }
                break;
            case 2:
                for (int i = 0; i < 30; i++) {
                    loadUnit(103 + i);
                }
                break;
            case 3:
                loadUnit(133);
                break;
            case 4:
                textOffsets = new short[30][29];
                menuTexts = new String[30];
                playerNames = new String[30];
                teamNames = new String[30];
                teamStats = new byte[1][8];
                
                for (int i = 0; i < 30; i++) {
                    // 8716288 is 133 << 16, so string ids are resource << 16 plus an entry index.
                    // Descriptions are entries 0 to 29 of resource 133 and hints are entries 30 to
                    // 59.
                    playerNames[i] = getString(8716288 + i);
                    teamNames[i] = getString(8716288 + 30 + i);
                    // Needs images 134 to 163 loaded as byte arrays, which phase 1 does.
                    byte[] raw = (byte[]) resources[134 + i];
                    int off = 36;
                    if (i == 18) {
                        off = 12;
                    }
                    // (103 + i) << 16 plus off / 12 % 20, which is 3, or 1 for unit 18. Unit 0
                    // gives 6750208 + 3 = 6750211.
                    menuTexts[i] = getString((103 + i << 16) + (off / 12 % 20));
                    
                    unpackPlayerRecord(raw, off, i);
                }
                break;
            case 5:
                for (int i = 0; i < 30; i++) {
                    loadHint(103 + i);
                    loadHint(134 + i);
                }
                loadHint(133);
                break;
        }
        finishLoad();
    }


    // -----------------------------------------------------------------------
    // Main game loop
    // -----------------------------------------------------------------------

    public GameCanvas() {
        effectRandom = new Random(System.currentTimeMillis());
        setFullScreenMode(true);
        initAssets();
        // The first frame runs loadResources.
        setScreenType(1, 0);
        Display.getDisplay(GloftBB08.instance).setCurrent(this);
        startFrameLoop();
    }


    public final void startFrameLoop() {
        // Ensure display is set for the main application
        if (GloftBB08.paused) {
            javax.microedition.lcdui.Display.getDisplay(GloftBB08.instance).setCurrent(this);
        }
        
        GloftBB08.paused = false;
        gameOver = true;
        // Request repaint to ensure UI is drawn, then schedule game loop
        repaint();
        // callSerially runs after pending repaints are serviced, so the requested frame is drawn
        // before the loop resumes.
        GloftBB08.display.callSerially(this);
    }


    public final void run() {
        if (gameRunning && GloftBB08.instance != null) {
            if (Device.exitUrl != null) {
                // The player chose the link entry of the main menu. Clearing the flag here ends the
                // loop: the check below destroys the app in this same call.
                gameRunning = false;
            }
            if (keyLocked) {
                onLoad();
                keyLocked = false;
            }
            if (softKeysSwapped) {
                onSave();
                softKeysSwapped = false;
            }
            if (!GloftBB08.paused) {
                this.repaint();
            }
            GloftBB08.display.callSerially(this);
            Thread.yield();
        }
        if (GloftBB08.instance != null && !gameRunning) {
            GloftBB08.instance.destroyApp(true);
        }
    }


    public final void paint(Graphics g) {
        // Keep the backlight on
        if (System.currentTimeMillis() - startTime > 80000) {
            DeviceControl.setLights(0, 100);
            startTime = System.currentTimeMillis();
        }
        screenGraphics = g;
        // painting blocks a nested paint while a frame is in progress.
        if (!threadRunning && !GloftBB08.paused) {
            // Captured before updateFrame, so a flag set during this frame survives one full frame
            // and is cleared after the next.
            boolean heal = hidden;
            threadRunning = true;
            frameEnd = frameStart;
            frameStart = System.currentTimeMillis();
            fps = (int) (frameStart - frameEnd);
            updateFrame();
            // Guards against the clock moving backwards during the update.
            if (System.currentTimeMillis() < frameStart) {
                frameStart = System.currentTimeMillis();
            }
            // Holds each frame to at least 1000 / tickLength ms; 20 gives 50 ms. tickLength must be
            // positive.
            while (System.currentTimeMillis() - frameStart < (long) (1000 / tickLength)) {
                Thread.yield();
            }
            threadRunning = false;
            if (heal) {
                hidden = false;
            }
        }
    }


    private void updateFrame() {
        frameCounter = 0;
        readInput();
        switch (inputMode) {
            case 1:
                loadResources();
                break;
            case 2:
                updateMenuScreens();
                break;
            case 3:
                updateLogic();
                break;
        }
        // shown is one-shot; it clears shooting once per layout pass.
        if (shown) {
            shown = false;
            shooting = false;
        }
    }


    private static void setScreenType(int type, int pending) {
        inputMode = (byte) type;
        inputDelay = (byte) pending;
    }


    /**
     * Mode 1, run by the first frame (the constructor calls setScreenType(1, 0)): sets up what
     * every screen needs, then starts the title/loading screen, mode 2 state 0 (updateTitleScreen).
     * pushGraphics needs the back buffer, every text needs the font (loadFont), string table
     * 231 (the "loading" and shared texts, 15138816..) is read everywhere, and updateTitleScreen reads
     * 15400974 (table 235) before loadMenu loads it. The settings record 2 is the one
     * saveSettings writes. No other code loads layers 7 and 21, flagAnim, crowdAnim (panel rails), the field and sky sprites
     * (cursorAnim, shadowAnim, markerAnim, arrowAnim, iconAnim), the score box sprites
     * (cameraAnim, team palette, glowAnim, selectionAnim) or creates the pathX and pathY meter
     * anim states on layer 21, which every screen uses, nor the minimap's runner marker (cameraPath,
     * on the icon layer 7), nor the ball (thirdObject, kind 0, drawList
     * slot 0, which releaseLevel keeps), its layer 5 and its trail layer 22, nor the five crowd
     * banners of drawBanners (tacticTables, on layer 20), nor cardCounts, the state drawSprites
     * draws over the batter in step with him (on layer 18, which refreshBatter loads for each
     * batter): their resource slots are the generator's choice, and they are made here once and
     * never released.
     */
    private static void loadResources() {
        createBackBuffer(176, 220);
        loadFont();
        crowdAnim = loadLayer(2, 0, false);
        flagAnim = loadLayer(8, 0, false);
        animations[7] = loadLayer(9, 0, false);
        cameraPath = createAnimState(9, 7, false);
        cursorAnim = loadLayer(13, 0, false);
        shadowAnim = loadLayer(15, 0, false);
        markerAnim = loadLayer(17, 0, false);
        arrowAnim = loadLayer(18, 0, false);
        iconAnim = loadLayer(19, 0, false);
        cameraAnim = loadLayer(34, 0, false);
        glowAnim = loadLayer(26, 0, false);
        selectionAnim = loadLayer(30, 0, false);
        pathX = createAnimStateAt(10, 21);
        pathY = createAnimState(10, 21, false);
        animations[5] = loadLayer(12, 0, true);
        animations[22] = loadLayer(31, 0, true);
        for (int k = 0; k < tacticTables.length; k++) {
            tacticTables[k] = createAnimState(32, 20, k == 0);
        }
        thirdObject = new Sprite2(0, 80640, 57600, 0, 0, false, false);
        cardCounts = createAnimState(11, 18, false);
        loadDeviceState();
        loadUnit(231);
        loadUnit(235);
        finishLoad();
        if (!recordStoreExists()) {
            createRecords();
        }
        if (hasRecord(2)) {
            byte[] data = readRecord(2);
            // Same order as saveSettings.
            activeTrack = data[0];
            gameState = data[1];
            zooming = data[2] != 0;
            pathDirection = data[3];
            screenDirty = data[4] != 0;
            hasSave = data[5] != 0;
            barIndex = data[6];
            hudDirty = data[7] != 0;
            hudMode = data[8];
        }
        System.gc();
        setScreenType(2, 0);
    }


    /**
     * Mode 2: the title, the main menu and the screens reached from it, one state per inputDelay.
     * Each init sets the state of its update; exits go back with setScreenType(2, 1).
     * State 5 (main menu entry 4, listed only when Device.supported) has no handler here. It
     * belongs to the Device link service, and the stand-in never lists that entry.
     */
    private void updateMenuScreens() {
        switch (inputDelay) {
            case 0:
                updateTitleScreen();
                break;
            case 1:
                loadMenu();
                break;
            case 2:
                updateMenu(5);
                break;
            case 3:
                initOptions();
                break;
            case 4:
                updateOptions();
                break;
            case 7:
            case 9:
            case 55:
            case 62:
                // Saved progress found: the continue / new game list (initPrompt moves each to
                // the next state).
                initPrompt();
                break;
            case 8:
            case 10:
            case 56:
            case 63:
                updateMenu(2);
                break;
            case 14:
            case 15:
            case 17:
            case 57:
            case 64:
                updateOverwritePrompt();
                break;
            case 18:
                initHelp();
                break;
            case 19:
                updateAbout();
                break;
            case 20:
                initAbout();
                break;
            case 21:
                updateGuide();
                break;
            case 22:
                // One loading step per frame; step 6 moves on to state 21.
                loadGuide();
                break;
            case 23:
                updateHelp();
                break;
            case 71:
                updateExitPrompt();
                break;
            default:
                break;
        }
    }


    /**
     * Mode 3: the game modes' menus, their loading screens and the match itself. States 17
     * (exhibition, season and tournament games, after runLoadingStep) and 81 (home run derby,
     * after the derby load) run the match loop tick(), which keeps its own state in ballSpeedX.
     */
    private void updateLogic() {
        switch (inputDelay) {
            // Exhibition: options, two teams, uniforms, match menu.
            case 8:
                initOptionsMenu();
                break;
            case 9:
                updateOptionsMenu();
                break;
            case 10:
                initTeamSelect();
                break;
            case 11:
                updateTeamSelect();
                break;
            case 76:
                updateUniformSelect();
                break;
            case 72:
                openMatchMenu();
                break;
            case 73:
                updateMatchMenu();
                break;
            case 74:
                // The bench list of the match menu, outside the game (-1).
                updateSubstitutionScreen(-1);
                break;
            // Loading a new (13) or saved (14) game, then the match.
            case 13:
            case 14:
                runLoadingStep();
                break;
            case 17:
            case 81:
                tick();
                break;
            // Season and tournament: options, one team, the new schedule.
            case 18:
                initMenuData();
                break;
            case 19:
                handleMenuInput();
                break;
            case 20:
                // initTeamSelect for one team (it tests state 20), then state 21.
                initSeasonTeamSelect();
                break;
            case 21:
                updateSeasonTeamSelect();
                break;
            case 22:
                startNewSeasonSetup();
                break;
            case 23:
                runPhaseStep();
                break;
            case 75:
                runTournamentLoadStep();
                break;
            // The season hub and its pages.
            case 24:
                buildSeasonMenu();
                break;
            case 25:
                updateSeasonMenu();
                break;
            case 35:
                startSeasonMatch();
                break;
            case 37:
                initScheduleView();
                break;
            case 38:
                updateScheduleView();
                break;
            case 39:
                initStandings();
                break;
            case 40:
                updateStandings();
                break;
            case 41:
                initLeadersMenu();
                break;
            case 42:
                updateLeadersMenu();
                break;
            // Leader lists: (pitchers, 8-team lists); both loaders end in 27 or 28.
            case 26:
                advanceLoadStep(false, false);
                break;
            case 29:
                advanceLoadStep(true, false);
                break;
            case 31:
                advanceLoadStep(true, true);
                break;
            case 33:
                advanceLoadStep(false, true);
                break;
            case 27:
                handleInput(false);
                break;
            case 28:
                handleInput(true);
                break;
            // The day's results: the other matches are simulated one by one.
            case 43:
                initRecordList();
                break;
            case 44:
                playDayMatches();
                break;
            case 58:
                confirmSelection();
                break;
            case 59:
                runSimulatedMatch(false);
                break;
            case 60:
                runSimulatedMatch(true);
                break;
            // End of the regular season: load, standings, awards.
            case 61:
                runLoadStep();
                break;
            case 45:
                showSelectTitle();
                break;
            case 46:
                updateSeasonEndScreen();
                break;
            case 47:
                loadAwardScreen(false);
                break;
            case 48:
                updateAwardScreen(false);
                break;
            case 49:
                loadAwardScreen(true);
                break;
            case 50:
                updateAwardScreen(true);
                break;
            case 51:
                initBracketView();
                break;
            case 52:
                updateBracketView();
                break;
            case 53:
                initPlayoffScreen();
                break;
            case 54:
                updatePlayoffScreen();
                break;
            // Lineup and rotation.
            case 65:
                buildRosterMenu();
                break;
            case 66:
                updateRosterMenu();
                break;
            case 67:
                buildLineupMenu(false);
                break;
            case 68:
                handleLineupInput(false);
                break;
            case 69:
                buildLineupMenu(true);
                break;
            case 70:
                handleLineupInput(true);
                break;
            // Home run derby: new (82) or saved (83), batter choice, load.
            case 82:
                runDerbyStartStep(false);
                break;
            case 83:
                runDerbyStartStep(true);
                break;
            case 84:
                initDerbyBatterSelect();
                break;
            case 85:
                updateDerbyBatterSelect();
                break;
            case 80:
                runDerbyLoadStep();
                break;
            default:
                break;
        }
    }


	// Key events feed the input masks that readInput hands to the frame.
	protected void keyPressed(int keyCode) {
		setInputFlag(keyToFlag(keyCode), 1);
	}


	protected void keyReleased(int keyCode) {
		setInputFlag(keyToFlag(keyCode), 0);
	}


	// Covered by another screen: the run loop pauses the game on its next pass.
	protected void hideNotify() {
		keyLocked = true;
	}


	// Shown again: the next frame redraws the whole screen.
	protected void showNotify() {
		hidden = true;
	}


	// The run loop's answer to hideNotify. The sound stops. In a match, the in-game menu opens as
	// its key opens it at the end of tick(), but only if that key works in the current state
	// (showNames is left as the last tick set it).
	private static void onLoad() {
		stopPlayersSafely();
		if (inputMode == 3 && (inputDelay == 17 || inputDelay == 81) && showNames) {
			ballY = ballX;
			setGameState(25);
		}
	}


	// Saves a match when the game is interrupted. It saves in the states and in the same way as
	// quitting from the in-game menu. With the menu open, the state it was opened from counts.
	// It does not swap sides at the end of a half inning: only the quit may do that to a live
	// match, and the half-inning load saves again soon after.
	private static void onSave() {
		if (inputMode != 3 || (inputDelay != 17 && inputDelay != 81) || twoPlayer) {
			return;
		}
		int state = (ballSpeedX == 25 || ballSpeedX == 26) ? ballSpeedY : ballSpeedX;
		if (!(state >= 16 && state <= 22 || state == 7 || state == 1)) {
			return;
		}
		if (dialogX == 5) {
			saveState();
		} else if ((state != 7 && state != 1) || pageIndex != 3) {
			saveGame();
		}
	}


  private static void drawDialog(int x, int y, int width, int height, int type, boolean dismiss) {
    if (leadObject.facing == 0) {
      // Mirrors horizontally on the 176-pixel screen, e.g. x 10 with width 50 becomes 116.
      x = 176 - x - width;
    }
    if (dismiss) {
      // Restores the dialog area plus 3 pixels each side and 8 below before leaving.
      setClipAndRefresh(x - 3, y, width + 6, height + 8);
      setState(1);
      return;
    }
    screenGraphics.setClip(0, 0, 176, 220);
    screenGraphics.setColor(16777215);
    if (dialogX == 5) {
      height -= 11;
    }
    setSpacingDefaults();
    switch (type) {
      case 0: {
        drawPanel(screenGraphics, x, y, width, height, 0, true);
        x += 13;
        int titleId;
        int subtitleId;
        if (dialogX == 5) {
          titleId = 15204386;
          subtitleId = 15204387;
        } else {
          titleId = 15204384;
          subtitleId = 15204385;
        }
        drawTextBlock(getString(titleId), x + 2, y + 6 + 2, 2, 2, false);
        drawTextLine(getString(subtitleId), x + 1 + 2, y + 6 + 2, 2, 0, screenGraphics);
        return;
      }
      case 1: {
        // The heading string is chosen by adding the character id to a base id.
        String format = getString(15138827 + thirdObject.state);
        drawPanelFrame(screenGraphics, x, y, width, height, 0, format, 1, true);
        drawTextBlock(getString(15204388), x + (width + 1 >> 1), y + 20 + 2, 2, 1, false);
        return;
      }
      case 2: {
        String format = getString(15204389);
        drawPanelFrame(screenGraphics, x, y, width, height, 0, format, 1, true);
        y += 24;
        for (int n2 = 1; n2 <= 3; ++n2) {
          if ((spawnIndex & 1 << n2) != 0x0) {
            format = getString(15204389 + n2);
            // 126 and 94 are the marker glyphs drawn before each option
            int n3 = ((spawnTimer & 1 << n2) == 0x0) ? 126 : 94;
            drawTextLine((char) n3 + format, x + (width + 1 >> 1), y, 2, 1, screenGraphics);
            y += 12;
          }
        }
        break;
      }
      default:
        break;
    }
  }


  /**
   * Ids 1 to 9 give consecutive strings from 15138840; any other id gives 15138849.
   */
  private static String getPositionName(int id) {
    switch (id) {
      case 1:
        return getString(15138840);
      case 2:
        return getString(15138841);
      case 3:
        return getString(15138842);
      case 4:
        return getString(15138843);
      case 5:
        return getString(15138844);
      case 6:
        return getString(15138845);
      case 7:
        return getString(15138846);
      case 8:
        return getString(15138847);
      case 9:
        return getString(15138848);
      default:
        return getString(15138849);
    }
  }


  private static void drawFooter(final boolean flag) {
    setSpacingDefaults();
    screenGraphics.setClip(0, 0, 176, 220);
    screenGraphics.setColor(16777215);
    screenGraphics.drawLine(0, 206, 176, 206);
    screenGraphics.setColor(7143424);
    screenGraphics.drawLine(0, 207, 176, 207);
    if (flag) {
      screenGraphics.setColor(10790052);
      screenGraphics.fillRect(0, 208, 176, 12);
      return;
    }
    if (splashImage == null) {
      splashImage = Image.createImage(176, 12);
      splashTimer = 0;
    }
    // The footer text is cached in splashImage and rebuilt only while splashTimer is zero or
    // less; the timer then holds the id of the string drawn. While soundEnabled is set it stays 0, so a
    // blank bar is rebuilt every frame.
    if (splashTimer <= 0) {
      Graphics footerGraphics = splashImage.getGraphics();
      footerGraphics.setColor(10790052);
      footerGraphics.fillRect(0, 0, 176, 12);
      final Sprite2 fielder = findFielderWithBall();
      if (!soundEnabled) {
        splashTimer = ((fielder != null) ? ((fielder.targetBase == 2) ? 15597569 : 15597568) : 15597570);
      }
      if (splashTimer != 0) {
        drawTextLine(getString(splashTimer), 88 + 5, 1, 2, 1, footerGraphics);
      }
    }
    // Anchor 20 is TOP | LEFT.
    screenGraphics.drawImage(splashImage, 0, 208, 20);
  }


  private static void drawFinalScoreRow(final int index, final int y) {
    drawTextLine("\\" + eventTimes[index], 88 + 58, y, 2, 1, screenGraphics);
    drawTextLine("\\" + teamNames[index], 88, y, 2, 1, screenGraphics);
    screenGraphics.setClip(0, 0, 176, 220);
    // The track index doubles as the icon palette.
    whistleAnim.paletteIndex = index;
    whistleAnim.drawFrame(screenGraphics, 1, 4, y - 7, 0, 0, 0);
  }


  private static void drawCursor() {
    if (dialogX == 5) {
      return;
    }
    boolean visible = true;
    int x;
    int y;
    int module;
    if (soundEnabled) {
      x = 32;
      if (leadObject.facing == 1) {
        x = 88 + 42;
      }
      y = 85;
      module = 0;
    } else {
      x = 84;
      if (trainingTimer != 0) {
        x = 79;
      }
      y = 84;
      module = 4;
      visible = secondObject.visible;
    }
    if (visible) {
      // y is offset by the camera so the cursor scrolls with the view.
      animations[6].drawModule(screenGraphics, module, x, y - playerLap, 0);
    }
  }


  /**
   * aimX and aimY carry 7 fractional bits; aimX 11264 is pixel 88. The shadow stays on the ground
   * line at y 206.
   */
  private static void drawBallShadow() {
    // Queued only when not already playing, so the loop is not restarted every frame.
    if (thirdObject.anim[5] != 3) {
      queueAnimLooping(thirdObject.anim, 3);
    }
    screenGraphics.setColor(0);
    screenGraphics.setClip(0, 0, 176, 220);
    screenGraphics.fillArc((passTarget >> 7) - 4, 203 + 3, 8, 4, 0, 360);
    setAnimPosition(thirdObject.anim, passTarget >> 7, passTimer >> 7);
    updateAndDrawSprite(thirdObject.anim, screenGraphics);
  }


  private static void drawBottomBar() {
    screenGraphics.setClip(0, 0, 176, 220);
    animations[7].drawModule(screenGraphics, 7, 1, 219 - animations[7].getModuleHeight(7), 0);
  }


  private static void resetInputFlags() {
    cornerCount = 0;
    wallLeft = 0;
    wallRight = 0;
    wallTop = 0;
    wallBottom = 0;
    wallDepth = 0;
  }


  /**
   * State 1 is a press: recorded as a press edge and as held. State 0 is a release: recorded as a
   * release edge and removed from held. A press and a release within one frame both show up.
   */
  private static void setInputFlag(final int flag, final int state) {
    if (state == 1) {
      wallBottom |= flag;
      wallTop |= flag;
    } else if (state == 0) {
      wallDepth |= flag;
      wallTop &= ~flag;
    }
  }


  /**
   * Copies this frame's press edges, release edges and held state, then clears only the edge
   * accumulators, so held state carries over; the copy must come before the clear or presses are
   * lost.
   */
  private static void readInput() {
    cornerCount = wallBottom;
    wallLeft = wallDepth;
    wallRight = wallTop;
    wallBottom = 0;
    wallDepth = 0;
  }


  // Maps a key code to its bit in the input masks
  private static int keyToFlag(final int keyCode) {
    switch (keyCode) {
      case KEY_NUM0:
        return 1;
      case KEY_NUM1:
        return 4;
      case KEY_NUM2:
        return 8;
      case KEY_NUM3:
        return 16;
      case KEY_NUM4:
        return 32;
      case KEY_NUM5:
        return 64;
      case KEY_NUM6:
        return 128;
      case KEY_NUM7:
        return 256;
      case KEY_NUM8:
        return 512;
      case KEY_NUM9:
        return 1024;
      case KEY_STAR:
        return 4096;
      case KEY_POUND:
        return 2048;
      case -1:
        return 262144;
      case -3:
        return 524288;
      case -4:
        return 1048576;
      case -2:
        return 2097152;
      case 8:
        return 4194304;
      case -5:
        return 4194304;
      case -6:
        return 65536;
      case -7:
        return 32768;
      default:
        return 0;
    }
  }


  private static void drawMeter(int y, final int max, final int strID, final boolean drawBg, final int ch) {
    // Hidden once progress passes max; negative progress draws an empty bar.
    if (ballX > max) {
      return;
    }
    int speed = ballX;
    if (speed < 0) {
      speed = 0;
    }
    screenGraphics.setClip(0, 0, 176, 220);
    if (drawBg) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(88 - 50, y, 100, 5);
    }
    screenGraphics.setColor(8690844);
    screenGraphics.drawRect(88 - 50, y, 100, 5);
    setSpacing(-2, 3, 9);
    final String text = (ch > 0) ? ((char) ch + getString(strID)) : getString(strID);
    drawTextLine(text, 88, y - 11, 2, 1, screenGraphics);
    // 98 / 2 is evaluated first, so half-width = 49 * speed / max; speed 5 of 10 gives 24 pixels
    // each side of x 88.
    final int width = 98 / 2 * speed / max;
    y += 2;
    screenGraphics.setColor(16760179);
    screenGraphics.drawLine(88, y, 88 - width, y);
    screenGraphics.drawLine(88, y, 88 + width, y);
    y++;
    screenGraphics.setColor(16739121);
    screenGraphics.drawLine(88, y, 88 - width, y);
    screenGraphics.drawLine(88, y, 88 + width, y);
  }


  private static void updateTitleScreen() {
    if (!musicEnabled) {
      pushGraphics(15);
      screenGraphics.setClip(0, 0, 176, 220);
      if (keeperAnim == null) {
        keeperAnim = loadLayer(4, 0, true);
        keeperAnim.prepareModules(1, 0, -1, -1);
        keeperAnim.paletteIndex = 1;
        keeperAnim.rebuildPalette(0, 0, -1, true);
        keeperAnim.clearRawData();
      }
      if (refereeAnim == null) {
        refereeAnim = loadLayer(3, 0, true);
        refereeAnim.prepareModules(0, 0, -1, -1);
        refereeAnim.clearRawData();
      }
      keeperAnim.drawFrame(screenGraphics, 1, 0, 0, 0, 0, 0);
      refereeAnim.drawFrame(screenGraphics, 0, 88, 122, 0, 0, 0);
      popGraphics();
      screenGraphics.drawImage(bufferImage, 0, 0, 0x14);
      musicEnabled = true;
    }
    // The meter's maximum is 10, the same count as the loading steps.
    if (ballX < 10) {
      drawMeter(220 - 17, 10, 15138816, false, 92);
      System.gc();
      System.gc();
    }
    // Loading runs one step per frame
    switch (ballX++) {
      case 0:
      case 2:
      case 4:
      case 5:
      case 6:
      case 7:
        return;
      case 1:
        loadTerrainData();
        loadTileSheet();
        loadUnit(225);
        finishLoad();
        teamColors = (byte[]) resources[225];
        return;
      case 3:
        cardAnim = loadLayer(44, 0, false);
        return;
      case 8:
        preloadMenuAssets();
        return;
      // Clearing needsRedraw makes the next frame redraw the background after the unloads.
      case 9:
        kickSpeed = 3000;
        musicEnabled = false;
        pageCount = 0;
        if (!gameOver) {
          setSfxVolume(0);
          setMusicVolume(0);
        }
        playTrack(17, true);
        return;
      default:
        setSpacing(-1, 3, 11);
        String text = getString(15400974);
        drawBlinkingText('~' + text, 88, 95, false);
        setSpacingDefaults();
        // Mask 0x400040 is '5' or codes 8 and -5.
        if ((cornerCount & 0x400040) != 0x0) {
          setState(0);
          ballX = 0;
          pageCount = 0;
          kickSpeed = 0;
          inputDelay = 1;
          keeperAnim.prepareModules(1, 0, -1, -1);
          keeperAnim.paletteIndex = 1;
          keeperAnim.rebuildPalette(0, 0, -1, true);
          keeperAnim.clearRawData();
        }
        return;
    }
  }


  private static void unloadMenu() {
    saveNames = null;
    loadHint(68);
    loadHint(70);
    cardAnim = null;
    loadHint(235);
    loadHint(236);
    animations[19] = null;
    loadHint(4);
    keeperAnim = null;
    loadHint(3);
    refereeAnim = null;
    finishLoad();
  }


  private static void preloadMenuAssets() {
    loadUnit(68);
    loadUnit(70);
    loadUnit(71);
    finishLoad();
  }


  private static void loadMenu() {
    loadUnit(235);
    loadUnit(236);
    loadUnit(230);
    finishLoad();
    if (animations[19] == null) {
      animations[19] = loadLayer(25, 0, true);
    }
    int strIDStart = 15400961;
    final int max = 10;

    int i1 = strIDStart;
    // Ten consecutive string ids, 15400961 to 15400970.
    saveNames = new String[max];
    while (i1 <= strIDStart + max - 1) {
      saveNames[i1 - strIDStart] = getString(i1);
      i1++;
    }
    teamSkills = null;
    teamLineups = null;
    penaltyOrder = null;
    fontHeights[0] = -1;
    fontHeights[1] = -1;
    powerLevel = 0;
    lineHeight = 3;
    homeFouls = 1;
    pathIndex = -1;
    powerTarget = 3;
    squadSize = 29;
    // Restores the cursor, window start and row saved when the menu was last left.
    teamScores[0] = wallFlags[0];
    penaltyPowers[0] = (short) saveNames.length;
    penaltyAngles[0] = wallFlags[1];
    penaltyTaken[0] = wallFlags[2];
    if (!saveLoaded) {
      // With entry 4 hidden the list is one shorter than saveNames.
      --penaltyPowers[0];
    }
    musicEnabled = false;
    inputDelay = 2;
  }


  private static void drawSelection(final int visibleCount, final Sprite layer, final int layerFrame) {
    // The background is repainted only outside state 7 or when hidden asks for it; hidden also
    // pauses half a second once.
    if (viewScroll != 7 || hidden) {
      if (hidden) {
        try {
          Thread.sleep(500L);
        } catch (Exception ex) {
        }
        hidden = false;
      }
      pushGraphics(7);
      screenGraphics.setClip(0, 0, 176, 220);
      System.gc();
      if (keeperAnim == null) {
        keeperAnim = loadLayer(4, 0, true);
        keeperAnim.prepareModules(1, 0, -1, -1);
        keeperAnim.paletteIndex = 1;
        keeperAnim.rebuildPalette(0, 0, -1, true);
        keeperAnim.clearRawData();
      }
      keeperAnim.drawFrame(screenGraphics, 1, 0, 0, 0, 0, 0);
      if (refereeAnim == null) {
        refereeAnim = loadLayer(3, 0, true);
        refereeAnim.prepareModules(0, 0, -1, -1);
        refereeAnim.clearRawData();
      }
      showHeader((inputDelay == 2) ? 131072 : 131073, true);
      if (layer != null) {
        // Panel height is 16 per row plus 16, plus 17 for scroll arrows when items exceed the
        // rows, e.g. 5 rows of 10 items gives 113.
        drawFramedSprite(screenGraphics, 88, 147, 142, 16 * visibleCount + 16 + ((saveNames.length > visibleCount) ? 17 : 0), 3, layer, layerFrame);
      } else {
        drawPanel(screenGraphics, 88, 147, 142, 16 * visibleCount + 16 + ((saveNames.length > visibleCount) ? 17 : 0), 3, false);
      }
      popGraphics();
      screenGraphics.drawImage(bufferImage, 0, 0, 0x14);
    }
  }


  // Moves the menu cursor and acts on the selected entry
  private void updateMenu(int visibleCount) {
    ballX++;
    drawSelection(5, null, 0);
    if (saveNames.length > visibleCount) {
      // Steps 0,0,1,1,2,2 and then 3,3,2,2,1,1 on alternate six-frame periods, so the scroll
      // arrows bob up and down.
      int bounce = ballX % 6 >> 1;
      if ((ballX / 6 & 1) != 0) {
        bounce = 3 - bounce;
      }
      int listHeight = 16 * visibleCount + 16;
      drawScrollArrows(88, 147 - (listHeight >> 1) - 1 + bounce, 147 + (listHeight >> 1) - 1 - bounce, 0, visibleCount, true, true);
    }
    // Snapshot of the first visible row taken before this frame's input changes it.
    short firstVisible = penaltyAngles[0];
    // Restores the right-hand strip from the back buffer, erasing last frame's blinking marker.
    screenGraphics.setClip(154, 99, 30, 16 * visibleCount + 10);
    screenGraphics.drawImage(bufferImage, 0, 0, 20);
    screenGraphics.setClip(0, 0, 176, 220);
    // Input is handled only on frames where a key is held or a redraw is pending.
    if (wallRight != 0 || !musicEnabled) {
      redrawMenu();
      updateCheatCode();
      if (musicEnabled) {
        // Mask 0x40008 is code -1 or '2'. penaltyTaken is the cursor row inside the window; stepping
        // above row 0 scrolls the window up one and pins the row to 0.
        if ((cornerCount & 0x40008) != 0) {
          if (--penaltyTaken[0] < 0) {
            if (teamScores[0] > 0) {
              penaltyAngles[0]--;
            }
            penaltyTaken[0] = 0;
          }
          // Wrapping to the last item shows the final page, e.g. 9 items and 5 visible gives first
          // row 4 and cursor row 4.
          if (--teamScores[0] < 0) {
            teamScores[0] = penaltyPowers[0] - 1;
            penaltyTaken[0] = (byte) (visibleCount - 1);
            penaltyAngles[0] = (short) Math.max(0, penaltyPowers[0] - visibleCount);
          }
          musicEnabled = false;
        } else if ((cornerCount & 0x200200) != 0) {
          if (++penaltyTaken[0] >= visibleCount) {
            if (penaltyAngles[0] < penaltyPowers[0] - visibleCount) {
              penaltyAngles[0]++;
            }
            penaltyTaken[0]--;
          }
          if (++teamScores[0] >= penaltyPowers[0]) {
            teamScores[0] = 0;
            penaltyAngles[0] = 0;
            penaltyTaken[0] = 0;
          }
          musicEnabled = false;
        } else if ((cornerCount & 0x410040) != 0) {
          setState(0);
          // States 8, 56, 63 and 10 show a two-entry continue or new-game list instead of the main
          // menu.
          if (inputDelay != 8 && inputDelay != 56 && inputDelay != 63 && inputDelay != 10) {
            wallFlags[0] = (byte) teamScores[0];
            wallFlags[1] = (byte) penaltyAngles[0];
            wallFlags[2] = penaltyTaken[0];
            int choice = teamScores[0];
            // Entry 4 is hidden from the list when saveLoaded is not set
            if (!saveLoaded && choice >= 4) {
              choice++;
            }
            saveTitle = saveNames[choice];
            // This return keeps the cursor just saved, so the menu reopens on the same entry;
            // every other choice resets it to the top.
            if (interrupted && choice >= 0 && choice <= 2) {
              musicEnabled = false;
              inputDelay = 64;
              return;
            }
            teamScores[0] = 0;
            penaltyAngles[0] = 0;
            penaltyTaken[0] = 0;
            wallFlags[0] = (byte) teamScores[0];
            wallFlags[1] = (byte) penaltyAngles[0];
            wallFlags[2] = penaltyTaken[0];
            switch (choice) {
              case 0:
                dialogX = 1;
                // When saved progress exists, the mode first goes to a continue prompt state;
                // otherwise it starts fresh.
                if (hasRecord(3)) {
                  inputDelay = 9;
                  break;
                }
                setScreenType(3, 8);
                break;
              case 1:
                dialogX = 2;
                if (hasRecord(5)) {
                  inputDelay = 7;
                  break;
                }
                setScreenType(3, 18);
                break;
              case 2:
                dialogX = 4;
                if (hasRecord(11)) {
                  inputDelay = 55;
                  break;
                }
                setScreenType(3, 18);
                break;
              case 3:
                dialogX = 11;
                ballX = 0;
                setScreenType(2, 22);
                resetInputFlags();
                break;
              case 4:
                ballX = 0;
                inputDelay = 5;
                break;
              case 5:
                dialogX = 5;
                if (hasRecord(15)) {
                  inputDelay = 62;
                  break;
                }
                ballX = 0;
                setState(0);
                setScreenType(3, 82);
                break;
              case 6:
                dialogX = 6;
                inputDelay = 3;
                break;
              case 7:
                dialogX = 7;
                ballX = 0;
                setScreenType(2, 20);
                resetInputFlags();
                break;
              case 8:
                dialogX = 8;
                setScreenType(2, 18);
                resetInputFlags();
                break;
              case 9:
                dialogX = 9;
                frameDelay = 0;
                musicEnabled = false;
                inputDelay = 71;
                resetInputFlags();
                break;
              default:
                break;
            }
          } else {
            frameDelay = 0;
            switch (teamScores[0]) {
              case 0:
                if (inputDelay == 10) {
                  ballX = 0;
                  setScreenType(3, 14);
                  break;
                }
                if (inputDelay == 63) {
                  ballX = 0;
                  setState(0);
                  setScreenType(3, 83);
                  break;
                }
                setScreenType(3, 24);
                break;
              case 1: {
                musicEnabled = false;
                frameDelay = 0;
                byte promptState;
                // Each prompt state maps to the confirmation state checked in
                // updateOverwritePrompt.
                if (inputDelay == 10) {
                  promptState = 17;
                } else if (inputDelay == 63) {
                  promptState = 14;
                } else if (inputDelay == 8) {
                  promptState = 15;
                } else {
                  if (inputDelay != 56) {
                    break;
                  }
                  promptState = 57;
                }
                inputDelay = promptState;
                break;
              }
              default:
                break;
            }
          }
          playTrack(14, false);
        } else if ((cornerCount & 0x8000) != 0 && (inputDelay == 8 || inputDelay == 56 || inputDelay == 63 || inputDelay == 10)) {
          playTrack(15, false);
          musicEnabled = false;
          inputDelay = 1;
          setState(0);
        }
      }
    }
    // The marker shows 4 frames of every 8 and only when its row is inside the window; row r is
    // drawn at y = r * 16 + 109.
    if (pathIndex >= 0 && pathIndex - firstVisible < visibleCount && (ballX & 7) < 4) {
      int markerY = (pathIndex - firstVisible) * 16 + 99 + 10;
      screenGraphics.setClip(0, 0, 176, 220);
      // Reloaded on demand because unloadMenu clears it.
      if (cardAnim == null) {
        cardAnim = loadLayer(44, 0, false);
      }
      cardAnim.drawModule(screenGraphics, 3, 154, markerY, 0);
    }
  }


  private static void updateExitPrompt() {
    int answer = showChoiceDialog(getString(15466516), getString(15466510) + getString(15466516) + "?", 121, 2);
    if (answer == -1) {
      inputDelay = 1;
      return;
    }
    if (answer == 1) {
      gameRunning = false;
    }
  }


  private static void updateOverwritePrompt() {
    // Shown when interrupted blocks one of the first three menu entries; any key returns to state 1.
    if (inputDelay == 64) {
      showChoiceDialog(getString(15400996), getString(15401002), 121, 0);
      if (cornerCount != 0) {
        inputDelay = 1;
      }
      return;
    }
    int prefixId = -1;
    int modeNameId = -1;
    switch (inputDelay) {
      case 14:
        prefixId = 15400997;
        modeNameId = 15400966;
        break;
      case 15:
        prefixId = 15400997;
        modeNameId = 15400962;
        break;
      case 17:
        prefixId = 15400997;
        modeNameId = 15400961;
        break;
      case 57:
        prefixId = 15400998;
        modeNameId = 15400963;
        break;
      default:
        break;
    }
    int answer = showChoiceDialog(getString(15400996), getString(prefixId) + getString(modeNameId) + getString(15400999), 121, 2);
    // Answer 0 leaves the dialog open. Answer 1 clears that mode's saved range and starts it; any
    // other answer returns to the state the main menu set on finding saved progress for that mode.
    if (answer != 0) {
      if (answer == 1) {
        if (inputDelay == 15) {
          clearRecords(4, 8);
          setScreenType(3, 18);
          return;
        }
        if (inputDelay == 57) {
          clearRecords(11, 14);
          setScreenType(3, 18);
          return;
        }
        if (inputDelay == 14) {
          clearRecords(15, 15);
          ballX = 0;
          setState(0);
          setScreenType(3, 82);
          return;
        }
        clearRecords(3, 3);
        setScreenType(3, 8);
        return;
      }
      inputDelay = inputDelay == 15 ? (byte) 7 : inputDelay == 57 ? (byte) 55 : inputDelay == 14 ? (byte) 62 : (byte) 9;
    }
  }


  private static void drawMenuList() {
    setSpacingAlt();
    // Centres the list on y 147, e.g. 5 rows gives top = 147 - 40 - 1 = 106.
    int top = 147 - (16 * Math.min(5, saveNames.length) + 1 >> 1) - 1;
    drawImageAt(screenGraphics, 22, top + 2, 132, 16 * Math.min(5, saveNames.length) - 3, 0, 0);
    // Cleared on every redraw and set below to the row of entry 4 while it has not been seen.
    pathIndex = -1;
    int y = top;
    // row counts entries in the shown list and itemIndex indexes saveNames; when entry 4 is hidden
    // they differ by one past it.
    int itemIndex = penaltyAngles[0];
    int row = penaltyAngles[0];
    while (row < penaltyAngles[0] + Math.min(5, saveNames.length)) {
      if (row == teamScores[0]) {
        drawCursorRail(screenGraphics, 22, y + 3, 132);
      }
      // Skip the hidden entry when saveLoaded is not set
      if (!saveLoaded && row == 4 || !saveLoaded && penaltyAngles[0] > 4 && row == penaltyAngles[0]) {
        itemIndex++;
      }
      Sprite font;
      int palette;
      if (saveLoaded && itemIndex == 4) {
        if (!hasSave) {
          pathIndex = row;
        }
        font = animations[19];
        palette = 1;
      } else if (row == teamScores[0]) {
        font = animations[19];
        palette = 2;
      } else {
        font = animations[19];
        palette = 0;
      }
      font.paletteIndex = palette;
      drawTextLine(saveNames[itemIndex], 88, y + 3, 19, 1, screenGraphics);
      // Restores the default palette so later text drawn with this font is not tinted.
      animations[19].paletteIndex = 0;
      row++;
      itemIndex++;
      y += 16;
    }
    setSpacingDefaults();
  }


  private void redrawMenu() {
    drawMenuList();
    musicEnabled = true;
  }
}
