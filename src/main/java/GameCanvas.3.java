import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] sizeTable;
	public static int counter;
	public static Object[] resources;
	public static Object[] cachedObjects;
	public static int cacheSize;
	public static int cacheKey;
	public static int[][] animTables = new int[15][];
	public static byte[] glyphMap;
	public static byte charSpacing;
	public static int frameIndex;
	public static int frameCount;
	public static int selectedIndex;
	public static Graphics backBufferGraphics;
	public static Image backBuffer;
	public static int bufferWidth;
	public static int bufferHeight;
	public static int screenState;
	public static byte[] dataBlob;
	public static Image backgroundImage;
	public static int bonusTimer2;
	public static int lastDrawY;
	public static int aimX2;
	public static int outcome;
	public static int cameraX;
	public static int cameraY;
	public static int actionCode;
	public static int[][] levelBounds;
	public static int[][] fontTable;
	public static int[][] frameTable2;
	public static int[][] levelBounds2;
	public static int[][] colorTable;
	public static int[][] valleyBoundsA;
	public static int[][] menuLayouts;
	public static int[][] layoutTable;
	public static int[][] baseBounds;
	public static int[][] baseCoef;
	public static boolean drawingSprites = false;
	public static int phase2;
	public static int gameState;
	public static int stateTimer;
	public static int jumbotronFrame;
	public static int[] paletteBuffer;
	public static Sprite2 player;
	public static Sprite2 aircraft;
	public static int cursorX;
	public static int cursorY;
	public static Sprite[] layers;
	public static int levelIndex;
	public static byte stateFrameD;
	public static int gameMode;
	public static boolean partialRedraw;
	public static short[][] info;
	public static String[] tips;
	public static byte[] randomBytes = new byte[2];
	public static Sprite clock;
	public static Sprite hudBottom;
	public static Sprite worldMapSprite;
	public static Sprite worldMap;
	public static Sprite gunTurret;
	public static int turretRotateAerial = 88;
	public static int turretHeight = 20;
	public static boolean needsRedraw2 = true;
	public static int animType2;
	public static int cachedFrame;
	public static boolean introDone;
	public static Sprite activeLayer;
	public static Sprite menuBox;
	public static boolean inputEnabled = true;
	public static boolean busy = false;
	public static int jumbotronType;
	public static String menuTitle;
	public static int sideIndex;
	public static Graphics graphics;

	static {
		// 2491 bytes = 47 rows of 53 tile ids.
		dataBlob = new byte[2491];
		sizeTable = new int[]{6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
		layers = new Sprite[38];
		selectedIndex = -1;
		paletteBuffer = new int[132];
		cachedObjects = new Object[31];
		levelBounds = new int[][]{new int[]{1536, 29696}, new int[]{53760, 12288},
				new int[]{107520, 12288}, new int[]{159744, 29696}};
		fontTable = computeSlopeCoefs(levelBounds);
		frameTable2 = computeCurveCoefs(levelBounds);
		levelBounds2 = new int[][]{new int[]{1536, 26624}, new int[]{53760, 9216},
				new int[]{107520, 9216}, new int[]{159744, 26624}};
		colorTable = computeSlopeCoefs(levelBounds2);
		valleyBoundsA = new int[][]{new int[]{1536, 43008}, new int[]{79872, 69120},
				new int[]{81408, 69120}, new int[]{159744, 43008}};
		menuLayouts = computeSlopeCoefs(valleyBoundsA);
		layoutTable = computeCurveCoefs(valleyBoundsA);
		baseBounds = new int[][]{new int[]{1536, 31232}, new int[]{80640, 57600},
				new int[]{159744, 31232}};
		baseCoef = computeSlopeCoefs(baseBounds);

	}

	private static void drawSkyLayer(boolean clip) {
		if (screenState != 1 && screenState != 2 && screenState != 3 && screenState != 4) {
			setState(1);
		}

		if (clip) {
			backBufferGraphics.setClip(0, 0, 176, 220);
		}

		drawBackground(backBufferGraphics, 0, -60);

		worldMap.paletteIndex = animType2;
		worldMap.drawFrame(backBufferGraphics, 0, 0, 0, 0, 0, 0);
		worldMap.drawFrame(backBufferGraphics, 1, 176, 0, 0, 0, 0);
		gunTurret.drawFrame(backBufferGraphics, 0, turretRotateAerial, turretHeight, 0, 0, 0);
		clock.drawFrame(backBufferGraphics, 1, 0, 32, 0, 0, 0);
		hudBottom.drawFrame(backBufferGraphics, 0, 0, 0, 0, 0, 0);

		if (gameMode != 5) {
			drawBackgroundOverlay(backBufferGraphics);
		}

		if (animType2 == 2) {
			if (worldMapSprite == null) {
				worldMapSprite = loadLayer(102, 0, false);
			}
			worldMapSprite.drawFrame(backBufferGraphics, 0, 42, 16, 0, 0, 0);
			worldMapSprite.drawFrame(backBufferGraphics, 1, 134, 16, 0, 0, 0);
			worldMapSprite.drawFrame(backBufferGraphics, 2, 0, 36, 0, 0, 0);
			worldMapSprite.drawFrame(backBufferGraphics, 3, 176, 36, 0, 0, 0);
		}
	}

	private static void drawSceneAt(int dstX, int dstY, boolean isUserAnimScreen) {
		if (screenState != 1 && screenState != 2 && screenState != 4 && screenState != 3) {
			drawSkyLayer(isUserAnimScreen);
		}
		// dstY - 220 aligns the buffer's bottom edge with dstY.
		graphics.drawImage(backBuffer, dstX, dstY - 220, 20);
	}

	private static void drawMenuLayer() {
		int state1;
		int resId;

		if (menuTitle == null) {
			state1 = 8;
			resId = 1;
		} else {
			state1 = 9;
			resId = 0;
		}
		// The buffer is rebuilt only on a state change; otherwise it is just blitted.
		if (screenState != state1) {
			if (menuBox == null) {
				menuBox = loadLayer(44, 0, false);
			}
			fillScreen(0x000000);
			setState(state1);
			activeLayer.drawFrame(backBufferGraphics, 1, 0, 0, 0, 0, 0);
			menuBox.drawFrame(backBufferGraphics, resId, 0, 29, 0, 0, 0);
		}

		graphics.drawImage(backBuffer, 0, 0, 20);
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
	 * readFully needs all 2491 bytes. A failed read returns, possibly leaving dataBlob partly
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
			dataInputStream.readFully(dataBlob);
			dataInputStream.close();
		} catch (final IOException ioexception) {
			return;
		}
	}

	/**
	 * (cameraX + 88) << 7 is the horizontal screen centre in fixed point, since + binds tighter
	 * than <<. If the point 165 px down is below ground and past the valley line, cameraY moves so
	 * that point sits on the first valley segment ending beyond it.
	 */
	private static void setCameraPosition(int px, int py) {
		cameraX = px;
		cameraY = py;
		final int scaledX = cameraX + 88 << 7;
		int scaledY;
		if ((scaledY = cameraY + 165 << 7) > groundLevel()
				&& valleyDistance(scaledX, scaledY) < 0) {
			for (int i = 0; i < menuLayouts.length; i++) {
				if (scaledX < valleyBoundsA[i + 1][0]) {
					cameraY = menuLayouts[i][0] * scaledX >> 7;
					cameraY += menuLayouts[i][1];
					cameraY >>= 7;
					cameraY -= 165;
					break;
				}
			}
		}

		// The clamp runs last and overrides the valley fit: 1084 = 1260 - 176 and 344 = 564 - 220.
		cameraX = Math.max(cameraX, 0);
		cameraY = Math.max(cameraY, 0);
		cameraX = Math.min(cameraX, 1084);
		cameraY = Math.min(cameraY, 344);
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
		return findSegmentDistance(x, y, levelBounds, fontTable, false);
	}

	public static int ridgeDistance(int x, int y) {
		return findSegmentDistance(x, y, levelBounds2, colorTable, false);
	}

	public static int valleyDistance(int x, int y) {
		return -findSegmentDistance(x, y, valleyBoundsA, menuLayouts, true);
	}

	private static int baseDistance(int x, int y) {
		// baseBounds has three points, so the middle x picks one of two lines. The result is
		// negated so a smaller y than the line is positive.
		return x < baseBounds[1][0] ? -(y - (x * baseCoef[0][0] >> 7) - baseCoef[0][1])
				: -(y - (x * baseCoef[1][0] >> 7) - baseCoef[1][1]);
	}

	/**
	 * A result of i means x lies on the segment from point i-1 to point i. Results 0 and length
	 * (left of the first or right of the last point) are returned only when y lies between
	 * groundLevel and the first point's y. Otherwise the loop returns at most length - 1. For
	 * levelBounds, x = 60000 gives 2.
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
			frameTable = frameTable2;
			bounds = levelBounds;
		} else {
			frameTable = layoutTable;
			bounds = valleyBoundsA;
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
		return baseBounds[0][1];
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
		bufferWidth = screenWidth + PADDING * 0;
		bufferHeight = screenHeight + PADDING * 0;
		backBuffer = Image.createImage(bufferWidth, bufferHeight);
		backBufferGraphics = backBuffer.getGraphics();
		bonusTimer2 = -1;
		lastDrawY = -1;
	}

	/**
	 * The back buffer is a wrap-around tile cache. bonusTimer2, lastDrawY, aimX2 and outcome hold
	 * the left, top, right and bottom of the tile area it holds, in map pixels.
	 */
	private static void drawTerrainView(Graphics graphics, int screenWidth, int screenHeight) {
		if (screenState != 6) {
			setState(6);
			fillScreen(0xFF0000FF);
			bonusTimer2 = -1;
			lastDrawY = -1;
		}

		int newLeft = cameraX / 12 * 12;
		int newTop = cameraY / 12 * 12;
		int newRight = newLeft + (bufferWidth - 0) - 12;
		int newBottom = newTop + (bufferHeight - 0) - 12;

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
		if (bonusTimer2 >= 0
				&& Math.abs(newLeft - bonusTimer2) <= bufferWidth - 0
				&& Math.abs(newTop - lastDrawY) <= bufferHeight - 0) {
			if (bonusTimer2 != newLeft) {
				int drawStartX;
				int drawEndX;

				if (bonusTimer2 < newLeft) {
					drawStartX = aimX2 + 12;
					drawEndX = newRight;
				} else {
					drawStartX = newLeft;
					drawEndX = bonusTimer2 - 12;
				}

				drawTileRange(drawStartX, newTop, drawEndX, newBottom);
				bonusTimer2 = newLeft;
				aimX2 = newRight;
			}

			// This runs after the column update, so new rows span the already updated
			// left-to-right range.
			if (lastDrawY != newTop) {
				int drawStartY;
				int drawEndY;

				if (lastDrawY < newTop) {
					drawStartY = outcome + 12;
					drawEndY = newBottom;
				} else {
					drawStartY = newTop;
					drawEndY = lastDrawY - 12;
				}

				drawTileRange(newLeft, drawStartY, newRight, drawEndY);
				lastDrawY = newTop;
				outcome = newBottom;
			}
		} else {
			drawTileRange(newLeft, newTop, newRight, newBottom);
			bonusTimer2 = newLeft;
			lastDrawY = newTop;
			aimX2 = newRight;
			outcome = newBottom;
		}

		// With a 192 px buffer and cameraX 100, the start is 100 and the end is 276 % 192 = 84.
		// The end is below the start, so the view is copied as 92 px from 100 and then 84 px from
		// 0.
		final int srcX1 = cameraX % (bufferWidth - 0);
		final int srcY1 = cameraY % (bufferHeight - 0);
		final int destX2 = (cameraX + screenWidth) % (bufferWidth - 0);
		final int destY2 = (cameraY + screenHeight) % (bufferHeight - 0);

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
		GameCanvas.graphics.setClip(0, 0, 176, 220);
	}

	/**
	 * Offsetting the buffer by destX - srcX puts buffer point (srcX, srcY) at (destX, destY).
	 * Anchor 20 is TOP | LEFT.
	 */
	private static void drawClippedTile(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
		graphics.setClip(destX, destY, width, height);

		if (gameState == 8) {
			graphics.clipRect(0, 88, 176, 132);
		}
		graphics.drawImage(backBuffer, destX - srcX, destY - srcY, 20);
	}

	private static void drawTileRange(int minX, int minY, int maxX, int maxY) {
		int bufY = minY % (bufferHeight - 0);
		int bufXStart = minX % (bufferWidth - 0);
		int tileRow = minY / 12;

		for (int y = minY; y <= maxY; y += 12) {
			int bufX = bufXStart;
			int tileCol = minX / 12;

			for (int x = minX; x <= maxX; x += 12) {
				drawTile(tileCol, tileRow, backBufferGraphics, bufX, bufY);
				++tileCol;
				bufX += 12;
				if (bufX >= bufferWidth - 0) {
					bufX = 0;
				}
			}

			++tileRow;
			bufY += 12;
			if (bufY >= bufferHeight - 0) {
				bufY = 0;
			}
		}
	}

	/**
	 * actionCode is tiles per sheet row, so id 25 on a sheet 12 tiles wide is at column 1, row 2.
	 */
	private static void drawTile(int tileIndex, int stride, Graphics backBufferGraphics, int x, int y) {
		final int offset = 0;
		final int tileHeight = 12;
		final int tileWidth = tileHeight;
		final int index = computeRank(stride, tileIndex);
		final int groundId = dataBlob[index] & 255;
		// While sprites are drawn, the tile clip is intersected with the current clip instead of
		// replacing it.
		if (!drawingSprites) {
			backBufferGraphics.setClip(offset + x, offset + y, tileWidth, tileHeight);
		} else {
			backBufferGraphics.clipRect(offset + x, offset + y, tileWidth, tileHeight);
		}
		// Columns below 53 are drawn mirrored (transform 2 is TRANS_MIRROR in MIDP). Later columns
		// read folded ids and are drawn unmirrored.
		if (tileIndex < 53) {
			backBufferGraphics.drawRegion(backgroundImage,
					groundId % actionCode * tileWidth,
					groundId / actionCode * 12, tileWidth, tileHeight,
					2, offset + x, y + offset, 20);
		} else {
			backBufferGraphics.drawImage(backgroundImage,
					offset + x - groundId % actionCode * tileWidth,
					offset + y - groundId / actionCode * 12, 20);
		}
	}

	/**
	 * Failures are ignored, leaving backgroundImage and actionCode unchanged.
	 */
	private static void loadTileSheet() {
		try {
			loadUnit(74);
			finishLoad();

			backgroundImage = (Image) resources[74];
			actionCode = backgroundImage.getWidth() / 12;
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
		existIds[0] = 165 + randomBytes[0];
		existIds[1] = 165 + randomBytes[1];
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
				paletteBuffer[index + (w >> 2)] = k;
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
		final short icons = info[groupId][16];
		// Each slot spans 66 entries. icBuf has five colours per slot, so argLayer must be 0 or 1,
		// and entries 34 to 38 are swapped.
		final int estart = argLayer * 66;
		if (icons > 0) {
			// Swap five palette entries in while the frames are built, then restore them.
			saveBuf = new int[66];
			final int[] icBuf = {-10932204, -7187416, -7376821, -10141923, -11982575, -732488, -2449530, -7378338, -9811385,
					-11784406};
			System.arraycopy(paletteBuffer, estart, saveBuf, 0, 66);
			System.arraycopy(icBuf, argLayer * 5, paletteBuffer, estart + 34, 5);
		}
		layers[animId].buildFrames(argLayer, 0, -1, -1);
		if (icons > 0) {
			System.arraycopy(saveBuf, 0, paletteBuffer, estart, 66);
		}
		layers[animId].clearRawData();
	}

	private static void reloadSprite(int argUnit, int groupId, int animId, int frameId) {
		if (!needsRedraw(argUnit, groupId, animId)) {
			return;
		}
		// The old layer is dropped before loading, so it is not held alongside the new one.
		layers[animId] = null;
		layers[animId] = loadLayer(frameId, argUnit, true);
		drawSprite(argUnit, groupId, animId);
		System.gc();
	}

	private static boolean needsRedraw(int argUnit, int groupId, int animId) {
		if (((animId == 1) || (animId == 18))
				&& (cachedFrame == argUnit + info[groupId][16])) {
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
			if (Sprite2.topY > 14080) {
				final int off = 55;
				final int topTile = Sprite2.topY >> 7;
				yOff = 0 + (topTile - 110 + off) / 5;
				cameraY = -yOff;
			} else if (!introDone) {
				final int introY = 60;
				// The intro slides in from 60 px, 2 px per step; the check below zeroes it once it
				// passes zero.
				yOff = 0 + (introY - phase2 * 2);
				cameraY = -yOff;
			} else if (phase2 < 6 && (phase2 & 1) == 0) {
				int shake;
				shake = 4;
				cameraY = -shake;
				yOff += shake;
			} else {
				cameraY = 0;
			}
			if (cameraY > 0) {
				cameraY = 0;
				yOff = 0;
			}
			if (yOff > 0) {
				graphics.setClip(0, 0, 176, yOff);
				drawBackground(graphics, 0, -60 + yOff);
			}
		}
		if ((gameState != 26)
				&& (gameState != 31)
				&& (gameState != 60)
				&& (gameState != 48)
				&& (gameState != 9)
				&& (gameState != 7)
				&& (gameState != 1)) {
			tickRedraw();
		}
		if ((screenState == 1) || (screenState == 2) || (screenState == 3)
				|| (screenState == 4)) {
			if (needsRedraw2
					&& ((turretRotateAerial < 176) || (turretRotateAerial
					+ 52 > 0))) {
				final int w1 = 52;
				final int h1 = 19;
				final int sx = turretRotateAerial - 1;
				final int stackDrawX = sx;
				final int stackDrawY = turretHeight + yOff;
				setClipAndRefresh(sx, turretHeight, w1, h1);
				drawImageAt(graphics, stackDrawX, stackDrawY, w1, h1, 0, 0);
				needsRedraw2 = false;
			}
		} else {
			drawSkyLayer(true);
		}
		needsRedraw2 = false;
		if (!(drawSky || partialRedraw)) {
			pushGraphics(screenState);
			clipTopBar(graphics);
			if (gameMode == 5) {
				drawStatusRow(graphics);
			} else {
				drawTopBar(graphics);
			}
			popGraphics();
		}
		if (!partialRedraw) {
			fillBackgroundBand(true, 220 + yOff);
		} else if ((gameState == 1) || (gameState == 7)
				|| (gameState == 22)) {
			drawImageAt(graphics, 0, 69, 176, 151, 0, yOff);
		} else {
			if (player.visible) {
				int leftStart;
				if (player.facing == 0) {
					leftStart = 0;
				} else {
					leftStart = 85;
				}
				final int topStart = 69;
				final int leftW = 91;
				final int topH = 151;
				drawImageAt(graphics, leftStart, topStart, leftW, topH, 0, yOff);
			}
			if (aircraft.visible) {
				int rightStart;
				if (sideIndex == 0) {
					rightStart = 56;
				} else {
					rightStart = 75;
				}
				final int directX = rightStart;
				final int directY = 83;
				final int directW = 45;
				final int directH = 58;
				drawImageAt(graphics, directX, directY, directW, directH, 0, yOff);
			}
		}
		if (((aircraft != null) && inputEnabled && (aircraft.state != 2)
				&& (gameState != 48) && (gameState != 1))
				|| (gameState == 22)) {
			drawJumbotron(yOff);
		}
		if ((gameState != 9)
				&& ((gameState < 25) || (gameState > 31))) {
			drawPortraitAt(graphics, 128, 19, 1);
			drawPortraitAt(graphics, 72, 19, 2);
			drawPortraitAt(graphics, 16, 19, 3);
		}
		if ((busy) || (gameState == 18) || (gameState == 19)
				|| (gameState == 21) || (gameState == 9)
				|| (gameState == 7)) {
			int bannerCount = 2;
			if (gameState == 9) {
				bannerCount = 5;
			}
			drawBanners(bannerCount, yOff);
		}
		if (gameMode != 5) {
			drawLabelPanels(yOff);
		}
		return yOff;
	}

	private static void resetGame3() {
		System.gc();

		partialRedraw = false;
		setState(0);

		jumbotronType = 0;
		setSpacing(aircraft.data, aircraft.x >> 7, aircraft.y >> 7);

		cameraX = 0;
		cameraY = 0;
		applyState(player.data, 1);
	}

}
