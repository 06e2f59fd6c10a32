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

public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] sizeTable = { 6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12 };
	
	// Resource loader state: 0 = not set up, 1 = idle, 2 = changes pending, 3 = unloading, 4 = loading.
	public static int cacheKey;
	/**
	 * Indexed by slot: a String[] for type 3 entries, an Image for type 4 and a byte[] for any
	 * other type; null while the slot is not loaded.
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
	public static int[][] arcPathSlopes = computeSlopeCoefs(arcPath);
	public static int[][] arcPathCurves = computeCurveCoefs(arcPath);
	public static int[][] lowArcPath = { { 1536, 26624 }, { 53760, 9216 }, { 107520, 9216 }, { 159744, 26624 } };
	public static int[][] lowArcPathSlopes = computeSlopeCoefs(lowArcPath);
	public static int[][] dipPath = { { 1536, 43008 }, { 79872, 69120 }, { 81408, 69120 }, { 159744, 43008 } };
	public static int[][] dipPathSlopes = computeSlopeCoefs(dipPath);
	public static int[][] dipPathCurves = computeCurveCoefs(dipPath);
	public static int[][] valleyPath = { { 1536, 31232 }, { 80640, 57600 }, { 159744, 31232 } };
	public static int[][] valleyPathSlopes = computeSlopeCoefs(valleyPath);
	public static boolean paused = false;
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
	public static short[] particleData = new short[6000];
	public static byte[][] particleFlags = new byte[11][200];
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
					int k;
					byte strBytes[] = new byte[k = readPackedInt(stream)];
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

		// Only types 17..30 are cleared; 0..16 keep their cached objects.
		for (int i = 17; i < 31; i++) {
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
		Player player = null;
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		// Types 13 and above are MIDI, lower types WAV.
		player = Manager.createPlayer(stream, type >= 13 ? "audio/midi" : "audio/x-wav");
		// Closing a ByteArrayInputStream has no effect, so the player can still read the data.
		stream.close();
		return player;
	}

	/**
	 * Type -1 asks whether either player is running. Any other type asks whether its own player is
	 * running that same type: pendingArg for 13 and above, busyFlag below 13.
	 */
	private static boolean isTrackPlaying(int type) {
		boolean flag = false;

		if ((type >= 13) || (type == -1)) {
			// 400 is Player.STARTED.
			flag = (secondaryPlayer != null) && (secondaryPlayer.getState() == 400);
			if (flag && (type != -1)) {
				flag = pendingArg == type;
			}
		}

		boolean flag2 = false;

		if ((type < 13) || (type == -1)) {
			flag2 = (musicPlayer != null) && (musicPlayer.getState() == 400);
			if (flag2 && (type != -1)) {
				flag2 = busyFlag == type;
			}
		}

		if (flag || flag2) {
			return true;
		}

		return false;
	}
}
