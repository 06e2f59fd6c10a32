import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] sizeTable;
	public static int cacheKey;
	public static Object[] resources;
	public static Object[] cachedObjects;
	public static int activeTrack;
	public static int gameState;
	public static int[][] frameTables = new int[15][];
	public static byte[] mapData;
	public static byte mapWidth;
	public static int cursorX;
	public static int cursorY;
	public static int pressedKey;
	public static Graphics bufferGraphics;
	public static Image bufferImage;
	public static int viewX;
	public static int viewY;
	public static int viewScroll;
	public static byte[] levelBytes;
	public static Image backgroundImage;
	public static int playerX;
	public static int playerY;
	public static int playerSpeed;
	public static int playerAngle;
	public static int playerLane;
	public static int playerLap;
	public static int playerRank;
	public static int[][] arcPath;
	public static int[][] arcPathSlopes;
	public static int[][] arcPathCurves;
	public static int[][] lowArcPath;
	public static int[][] lowArcPathSlopes;
	public static int[][] dipPath;
	public static int[][] dipPathSlopes;
	public static int[][] dipPathCurves;
	public static int[][] valleyPath;
	public static int[][] valleyPathSlopes;
	public static boolean paused = false;
	public static int ballX;
	public static int ballSpeedX;
	public static int ballSpeedY;
	public static int matchTime;
	public static int[] stateBuffer;
	public static Sprite2 leadObject;
	public static Sprite2 secondObject;
	public static int objectCount;
	public static int selectedObject;
	public static Sprite[] animations;
	public static int animationCount;
	public static byte menuIndex;
	public static int dialogX;
	public static boolean musicEnabled;
	public static short[][] textOffsets;
	public static String[] teamNames;
	public static byte[] teamIds = new byte[2];
	public static Sprite arrowAnim;
	public static Sprite iconAnim;
	public static Sprite popupAnim;
	public static Sprite shadowAnim;
	public static Sprite markerAnim;
	public static int anchorX = 88;
	public static int anchorY = 20;
	public static boolean redrawAll = true;
	public static int spinX;
	public static int replayCount;
	public static boolean tacticsChanged;
	public static Sprite keeperAnim;
	public static Sprite cardAnim;
	public static boolean showRadar = true;
	public static boolean showNames = false;
	public static int radarCount;
	public static String saveTitle;
	public static int trainingTimer;
	public static Graphics screenGraphics;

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
			fillScreen(0x000000);
			setState(state1);
			keeperAnim.drawFrame(bufferGraphics, 1, 0, 0, 0, 0, 0);
			cardAnim.drawFrame(bufferGraphics, resId, 0, 29, 0, 0, 0);
		}

		screenGraphics.drawImage(bufferImage, 0, 0, 20);
	}

	// Fixed-point square root (7 fractional bits) by Newton iteration.
	private static int distanceFromSquared(int sqrt) {
		// Zero and negative inputs give 0, which also keeps the first divisor positive.
		if (sqrt < 0 || sqrt == 0)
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
		v1 = (sqrt + 128) >> 1;
		v2 = (int) (((long) sqrt << 14) / v1 >> 7) + v1 >> 1;
		v3 = v2 + (int) (((long) sqrt << 14) / v2 >> 7) >> 1;
		v4 = v3 + (int) (((long) sqrt << 14) / v3 >> 7) >> 1;
		v5 = v4 + (int) (((long) sqrt << 14) / v4 >> 7) >> 1;
		v6 = v5 + (int) (((long) sqrt << 14) / v5 >> 7) >> 1;
		v7 = v6 + (int) (((long) sqrt << 14) / v6 >> 7) >> 1;
		v8 = v7 + (int) (((long) sqrt << 14) / v7 >> 7) >> 1;
		v9 = v8 + (int) (((long) sqrt << 14) / v8 >> 7) >> 1;
		return v9;
	}

	private static int vectorLength(int[] vector) {
		int i;

		// Each square is shifted right by 7 to keep 7 fractional bits. For (384, 512), i.e. (3,
		// 4): 1152 + 2048 = 3200 (25.0), root 640 (5.0). Axis-aligned vectors skip the root.
		if (vector[0] == 0) {
			i = Math.abs(vector[1]);
		} else if (vector[1] == 0) {
			i = Math.abs(vector[0]);
		} else {
			i = distanceFromSquared(((int) (((long) vector[0] * vector[0]) >> 7) + (int) (((long) vector[1] * vector[1]) >> 7)));
		}
		return i;
	}

	private static void normalizeVector(int[] vec) {
		int i;
		// (v << 14) / len >> 7 equals v * 128 / len, so (384, 512) becomes (76, 102). A zero
		// vector stays (0, 0).
		if ((i = vectorLength(vec)) != 0) {
			vec[0] = (int) (((long) vec[0] << 14) / i >> 7);
			vec[1] = (int) (((long) vec[1] << 14) / i >> 7);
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
		final Object midlet = GloftBB08.instance;
		final Class midletClass = midlet.getClass();
		final InputStream resourceAsStream = midletClass
				.getResourceAsStream("/terrain.mda");
		final DataInputStream dataInputStream = new DataInputStream(
				resourceAsStream);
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
		int segment = 0;
		segment = findSegmentIndex(x, y, segments);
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
		final int PADDING = 0;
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
		viewX = screenWidth + PADDING * 0;
		viewY = screenHeight + PADDING * 0;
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
		int newRight = newLeft + (viewX - 0) - 12;
		int newBottom = newTop + (viewY - 0) - 12;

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
				&& Math.abs(newLeft - playerX) <= viewX - 0
				&& Math.abs(newTop - playerY) <= viewY - 0) {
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
		final int srcX1 = playerLane % (viewX - 0);
		final int srcY1 = playerLap % (viewY - 0);
		final int destX2 = (playerLane + screenWidth) % (viewX - 0);
		final int destY2 = (playerLap + screenHeight) % (viewY - 0);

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
		int bufY = minY % (viewY - 0);
		int bufXStart = minX % (viewX - 0);
		int tileRow = minY / 12;

		for (int y = minY; y <= maxY; y += 12) {
			int bufX = bufXStart;
			int tileCol = minX / 12;

			for (int x = minX; x <= maxX; x += 12) {
				drawTile(tileCol, tileRow, bufferGraphics, bufX, bufY);
				++tileCol;
				bufX += 12;
				if (bufX >= viewX - 0) {
					bufX = 0;
				}
			}

			++tileRow;
			bufY += 12;
			if (bufY >= viewY - 0) {
				bufY = 0;
			}
		}
	}

	/**
	 * playerRank is tiles per sheet row, so id 25 on a sheet 12 tiles wide is at column 1, row 2.
	 */
	private static void drawTile(int tileIndex, int stride, Graphics backBufferGraphics, int x, int y) {
		final int offset = 0;
		final int tileHeight = 12;
		final int tileWidth = tileHeight;
		final int index = computeRank(stride, tileIndex);
		final int groundId = levelBytes[index] & 255;
		// While sprites are drawn, the tile clip is intersected with the current clip instead of
		// replacing it.
		if (!paused) {
			backBufferGraphics.setClip(offset + x, offset + y, tileWidth, tileHeight);
		} else {
			backBufferGraphics.clipRect(offset + x, offset + y, tileWidth, tileHeight);
		}
		// Columns below 53 are drawn mirrored (transform 2 is TRANS_MIRROR in MIDP). Later columns
		// read folded ids and are drawn unmirrored.
		if (tileIndex < 53) {
			backBufferGraphics.drawRegion(backgroundImage,
					groundId % playerRank * tileWidth,
					groundId / playerRank * 12, tileWidth, tileHeight,
					2, offset + x, y + offset, 20);
		} else {
			backBufferGraphics.drawImage(backgroundImage,
					offset + x - groundId % playerRank * tileWidth,
					offset + y - groundId / playerRank * 12, 20);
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
	private static int computeRank(int col, int row) {
		// Columns 53 to 104 fold to 104 minus the column: 53 gives 51, 104 gives 0, and 52 is the
		// shared middle. The index is the first argument * 53 plus the folded one.
		if (row >= 53) {
			row = 53 - (row - 51);
		}

		return col * 53 + row;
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
				int k = 0;
				k = readBigEndianInt(resource, w);
				stateBuffer[index + (w >> 2)] = k;
				w += 4;
			}

			loadHint(existId);
			idx++;
			index += colorSize;
		}
	}

	private static void drawSprite(int argLayer, int groupId, int animId) {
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
		drawSprite(argUnit, groupId, animId);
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
			// Above 110 px (14080), the view drops a fifth of the distance past 55 px: topY 20480
			// (160 px) gives 21.
			if (Sprite2.height > 14080) {
				final int off = 55;
				final int topTile = Sprite2.height >> 7;
				yOff = 0 + (topTile - 110 + off) / 5;
				playerLap = -yOff;
			} else if (!tacticsChanged) {
				final int introY = 60;
				// The intro slides in from 60 px, 2 px per step; the check below zeroes it once it
				// passes zero.
				yOff = 0 + (introY - ballX * 2);
				playerLap = -yOff;
			} else if (ballX < 6 && (ballX & 1) == 0) {
				int shake;
				shake = 4;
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
			drawLabelPanels(yOff);
		}
		return yOff;
	}

	private static void resetGame3() {
		System.gc();

		musicEnabled = false;
		setState(0);

		radarCount = 0;
		setAnimPosition(secondObject.anim, secondObject.x >> 7, secondObject.y >> 7);

		playerLane = 0;
		playerLap = 0;
		queueAnimLooping(leadObject.anim, 1);
	}

}
