import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] sizeTable = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
	public static Object[] resources;
	public static int gameState;
	public static int cursorX;
	public static int cursorY;
	public static int pressedKey = -1;
	public static int releasedKey = 0;
	public static int viewX;
	public static int viewY;
	public static int ballX;
	public static Sprite2 leadObject;
	public static Sprite2 secondObject;
	public static Sprite[] animations = new Sprite[38];
	public static int animationCount;
	public static int dialogX;
	public static boolean scoring;
	public static String[] teamNames;
	public static int homeFouls;
	public static int awayFouls;
	public static int anchorX = 88;
	public static long lastTick = 0L;
	public static boolean redrawAll = true;
	public static Sprite crowdAnim;
	public static Sprite flagAnim;
	public static int[] pathX;
	public static int[] pathZ;
	public static int spinX;
	public static int powerLevel;
	public static int kickX;
	public static int[] replayFrames;
	public static byte hudMode = 0;
	public static int scrollMax;
	public static int scrollSpeed;
	public static int pageIndex;
	public static int pageCount;
	public static short[] eventTimes;
	public static Sprite cameraAnim;
	public static Sprite glowAnim;
	public static Sprite selectionAnim;
	public static byte weather;
	public static byte difficulty;
	public static Graphics screenGraphics;
	public static Random effectRandom;

	private static void drawPage(int y, int code) {
		if (code == 248) {
			setAnimPosition(replayFrames, 88, y + 49);
			// phase2 advances on every call, so this shows frame 0 for two calls and then frame 1
			// for two.
			drawAnim(replayFrames, (ballX++ & 3) < 2 ? 0 : 1, false, screenGraphics);
		} else if (code == 246) {
			animations[6].drawModule(screenGraphics, 0, 80, y + 15, 0);
		} else if (code == 253) {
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
		} else if (code == 243) {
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
		} else if (code == 247) {
			screenGraphics.setClip(0, 0, 176, 220);
			Image gameImage = (Image) resources[77];
			// Anchor 20 is TOP | LEFT. The left 25x50 region is drawn again mirrored (transform 2)
			// at x 88, where the first copy's 25 columns end.
			screenGraphics.drawImage(gameImage, 63, y + 12, 20);
			screenGraphics.drawRegion(gameImage, 0, 0, 25, 50, 2, 88, y + 12, 20);
			drawTextLine(">2", 76, y + 12 + 0, 2, 1, screenGraphics);
			drawTextLine(">8", 100, y + 12 + 40, 2, 1, screenGraphics);
			drawTextLine(">4", 61, y + 12 + 20, 2, 2, screenGraphics);
			drawTextLine(">6", 115, y + 12 + 20, 2, 0, screenGraphics);
		} else if (code == 252) {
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
			// The first request for theme 3 yields theme 0 and sets difficultyLevel to 1, so later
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
			// centerX advances one step per 5 seconds and wraps from 265 to -88, so it stays
			// within -88..264.
			if (anchorX > 264) {
				anchorX = -88;
			}
			redrawAll = true;
		}
	}

	private static void drawPanel(Graphics g, int x, int y, int cols2, int rows2, int anchor, boolean full) {
		paintPanel(g, x, y, cols2, rows2, anchor, null, 0, full);
	}

	private static void drawPlainPanel(Graphics g, int x, int y, int cols2, int rows2, int anchor, boolean hasCorner) {
		drawLabeledPanelBody(g, x, y, cols2, rows2, anchor, null, 0, hasCorner);
	}

	private static void drawLabeledPanel(Graphics g, int x, int y, int cols2, int rows2, int anchor, String label, int style, boolean hasCorner) {
		drawLabeledPanelBody(g, x, y, cols2, rows2, anchor, label, style, hasCorner);
	}

	private static void drawLabeledPanelBody(Graphics g, int x, int y, int cols2, int rows2, int anchor, String label, int style, boolean hasCorner) {
		paintPanel(g, x, y, cols2, rows2, anchor, label, style, hasCorner);
		int innerX = alignX(x, cols2, anchor) + 1;
		// These offsets match the bevel frame tops paintPanel uses: 4 without a label and 18 with
		// one.
		int innerY = alignY(y, rows2, anchor) + (label == null ? 4 : 18);
		int cornerX = innerX - 2 + (cols2 - 2) - (flagAnim.moduleSizes[0] & 0xFF);
		// This works out to py + rows2 - 6, the top row of the bottom rail. The sprite origin
		// bytes, read unsigned, then place the corner sprite on that row.
		int cornerY = innerY + (rows2 + (label == null ? -11 : -25)) + 1;
		flagAnim.drawModule(g, 0, cornerX, cornerY - (flagAnim.moduleSizes[1] & 0xFF), 0);
	}

	private static void drawPanelFrame(Graphics g, int x, int y, int cols2, int rows2, int anchor, String label, int style, boolean hasCorner) {
		paintPanel(g, x, y, cols2, rows2, anchor, label, style, hasCorner);
	}

	private static void drawFramedSprite(Graphics g, int x, int y, int cols2, int rows2, int anchor, Sprite sprite, int frame) {
		int px = alignX(x, cols2, anchor);
		int py = alignY(y, rows2, anchor);
		g.setClip(0, 0, 176, 220);
		// px and py are already aligned, so anchor 0 keeps paintPanel from shifting the panel a
		// second time.
		paintPanel(g, px, py, cols2, rows2, 0, null, 0, false);
		g.setClip(0, 0, 176, 220);
		sprite.drawFrame(g, frame, px, py, 0, 0, 0);
	}

	private static void paintPanel(Graphics g, int x, int y, int cols2, int rows2, int anchor, String label, int style, boolean hasCorner) {
		int bw = cols2;
		int bh = rows2;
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
			drawBevelFrame(g, px + 1, py + 18, bw - 2, bh + -25);
		} else {
			drawBevelFrame(g, px + 1, py + 4, bw - 2, bh + -11);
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
		drawTitleBar(g, x + 2, y, w - 4, h + 1);
	}

	private static void drawTitleBar(Graphics g, int x, int y, int w, int h) {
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

	private static void drawRail12(Graphics g, int x, int y, int w) {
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
		// The variant set here stays on boxSheet for later draws.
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

	private static void drawHeader(Graphics g, int x, int y) {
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

	private static void drawStatValue(Graphics g, int x, int y, int iconIndex) {
		// iconIndex indexes hints, scores and the boxSheet variant, so it must be valid for all
		// three.
		drawStatRow(g, x, y, iconIndex, teamNames[iconIndex], "" + eventTimes[iconIndex]);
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
		// Two bannerTimer steps share one number: 1 and 2 show 1st, and 3 and 4 show 2nd. The
		// parity of bannerTimer also picks the marker offset below.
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
		drawStatRow(g, 28, 1, 0, getString(14942229), "" + getAttempts());
		drawStatRow(g, 65, 1, 0, getString(14942230), "" + weather);
		drawMoneyCell(g, 102, 1);
	}

	private static void drawMoneyCell(Graphics g, int x, int y) {
		selectionAnim.drawFrame(g, 1, x, y, 0, 0, 0);
		drawTextLine(getString(14942228), x + 3, y + 2, 2, 0, screenGraphics);
		drawTextLine("" + difficulty, x + 45 - 4, y + 2, 2, 2, screenGraphics);
	}

	private static void clipTopBar(Graphics g) {
		g.setClip(0, 0, 176, 13);
	}

	private static void drawTooltip(String text, int x, int y, int anchor) {
		// The box is never narrower than the width hashName returns for "999 FEET", so short text
		// does not shrink it.
		int w = hashName("999 FEET");
		if (w < hashName(text)) {
			w = hashName(text);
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
}
