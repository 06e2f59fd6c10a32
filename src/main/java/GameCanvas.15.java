import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding the game's shared static state and its drawing helpers; every helper here draws
 * into a 176x220 screen and resets the clip to that full area before drawing freely.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] sizeTable = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};

    public static Object[] resources;

    public static int activeTrack;
    public static int gameState;
    public static int cursorX;
    public static int cursorY;

    private static int keyState;

    public static int pressedKey = -1;

    public static int releasedKey = 0;

    public static int viewX,
            viewY,
            viewScroll;

    public static byte[] levelBytes = new byte[2491];

    public static int playerLap;

    public static boolean paused = false;

    public static int ballX;

    public static int ballSpeedX;

    public static int ballSpeedY;

    public static Sprite2 leadObject;
    public static Sprite2 thirdObject;
    public static Sprite[] animations = new Sprite[38];

    public static int animationCount;

    public static byte menuCount;

    public static int dialogId = -1;

    public static int dialogX;

    public static boolean soundEnabled;

    public static boolean musicEnabled;

    public static Sprite2 focusObject;

    public static short[][] textOffsets;
    public static short[][] textLengths;
    public static String[] menuTexts;

    public static String[] teamNames;

    public static byte[] teamIds = new byte[2];

    public static byte[][] teamStats;
    public static byte[][] teamLineups;
    public static byte[] lineupOrder;

    public static int homeScore, awayScore, homeFouls, awayFouls;

    public static boolean firstHalf = true;

    public static byte[] pathFlags;

    public static byte[] fontHeights = {18, 25};

    public static int hudHighlight = -1;

    public static short[][] glyphOffsets;
    public static short[][] glyphWidths;
    public static int pageCount;
    public static int lineHeight;
    public static short[] eventTimes;

    public static byte[] eventTypes;

    public static int[] zoomLevels = new int[5];

    public static Sprite2[] cornerObjects = new Sprite2[4];

    public static int[] cornerIndices = null;

    private static int frameDelay;

    public static String[][] saveInfo;

    public static int tableSize;

    public static int trainingIndex;

    public static Graphics screenGraphics;

    public static Sprite2[] drawList;

    public static byte inputDelay;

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

    private static void drawTeamPanel(int offsetX, int offsetY) {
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
        // Labels are grouped 20 per side, so cursorX * 20 selects the side's block.
        drawRankCard(screenGraphics, k, l, homeScore,
                menuTexts[homeScore * 20 + 11 + lineupOrder[homeScore]],
                4);

        drawHeader(screenGraphics, i + 5, j + 21);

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

    private static void drawMoraleBar() {

        int x = leadObject.facing == 0 ? 124 : 13;
        // Percentage of stat 25 against five times stat 6, e.g. 120 * 100 / (40 * 5) = 60, which
        // is not below the 60 cut-off.
        int i = (textLengths[trainingIndex][25] * 100) / (textLengths[trainingIndex][6] * 5);
        drawTextLine(getString(i < 60 ? 15138835 : 15138826), x + 19, 185, 2, 1,
                screenGraphics);
        drawStatBar(x, 180, 39, 4);
        if (i < 60) {
            // selectedIndex is raised only for this one text block and put back to -1 straight
            // after.
            pressedKey = 92;
            drawTextBlock(getString(15138860), x + 19, 198, 2, 1, false);
            pressedKey = -1;
        }
    }

    private static void drawPositionMenu(int x, int y, boolean nodown) {
        setSpacingDefaults();
        // i stays -1 when nodown is false, so no direction matches j and nothing is highlighted.
        int i = -1, k = 0;
        screenGraphics.drawImage(((Image) resources[79]), x, y, 20);
        if (nodown) {
            i = thirdObject.state;
            // Bounce offset for the highlighted arrow: phase2 0, 1, 2 gives 0, 1, 2, then 3 gives
            // 1 and 4 gives 0.
            k = ballX <= 2 ? ballX : 2 - (ballX - 2);
        }
        int j = computeDelta(1, trainingIndex);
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
        j = computeDelta(2, trainingIndex);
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
        j = computeDelta(3, trainingIndex);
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
        j = computeDelta(4, trainingIndex);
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
        int i;
        width = width < n ? width : n;
        i = (startColor & 0x00FF0000) >> 16;
        int j = (startColor & 0x0000FF00) >> 8;
        int k = (startColor & 0x000000FF);
        int l = (endColor & 0x00FF0000) >> 16;
        int o = (endColor & 0x0000FF00) >> 8;
        int p = (endColor & 0x000000FF);
        int qq = (l - i) / n, rr = (o - j) / n, ss = (p - k) / n;
        for (int m = 0; m < width; ++m) {
            screenGraphics.setColor((i << 16) | (j << 8) | k);
            screenGraphics.fillRect(x + m, y, 1, height);
            i += qq;
            j += rr;
            k += ss;
            if (i < 0) i = 0;
            if (j < 0) j = 0;
            if (k < 0) k = 0;
            if (i > 255) i = 255;
            if (j > 255) j = 255;
            if (k > 255) k = 255;
        }
        return width;
    }

    private static void drawUnitDetails(int offsetX, int offsetY, int side) {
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

    private static void drawPageSelector(int sx, int sy) {
        int x, y, w, i, k, n, h, b;
        screenGraphics.setColor(0xffffff);
        keyState = 2;
        h = 24;
        // n is the index of the current column, e.g. bannerTimer 5 gives n = 1; at most ten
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
                            hashName("" + eventTypes[((y - 1) << 1)]),
                            hashName("" + eventTypes[((y - 1) << 1) + 1])
                    ) + 1),
                    12
            );
            if (maxWidth + w > 120) break;
            maxWidth += w;
        }

        // y reaches 0 only if every column fit. The spare width is then filled with empty 12-pixel
        // columns, capped by the columns still to come when exp is not 9. When exp is 9 and n is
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
        x = sx + (((120 - maxWidth) >> 1) - 0);
        sx = x;
        // histogram holds two entries per column, one per side, so column y starts at index 2 * y.
        k = y << 1;
        for (; y <= b; ++y) {

            w = Math.max(
                    (2 + Math.max(
                            hashName("" + eventTypes[(y << 1)]),
                            hashName("" + eventTypes[(y << 1) + 1])
                    ) + 1),
                    12
            );
            i = sx + 1 + ((w - 1) >> 1);
            drawTextLine((y == Math.min(n, 9) ? (">" + (n + 1))
                            : ((y < 9) ? ("\\" + (y + 1))
                    : "")),
                    i,
                    sy - 9 - 1, 2, 1, screenGraphics);
            // Only the first bannerTimer - 1 entries are filled. With bannerTimer 5, column 1
            // shows entries 2 and 3; the second row of the last column appears only when
            // bannerTimer is odd.
            if (k < (pageCount - 1) && k < eventTypes.length) {
                drawTextLine("" + eventTypes[k],
                        i, sy + 2, 2, 1, screenGraphics);
                if (((y < b && (k + 1) < (pageCount - 1)))
                        || (y == b && (pageCount % 2) == 1))
                    drawTextLine("" + eventTypes[k + 1],
                            i, sy + 12 + 2, 2, 1, screenGraphics);
            }
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.drawRect(sx, sy + 0, w, h);
            k += 2;
            sx +=
                    w;
        }
        screenGraphics.drawLine(x, sy + 12 + 0, x + maxWidth, sy + 12 + 0);
        String ss = teamNames[awayFouls];
        String ss2 = teamNames[homeFouls];
        // Normally the first listed side gets the marker. For states 0x3b and 0x3c it goes to the
        // side whose choice2 value equals bestRank.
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
            // Two banner ticks share one number, e.g. bannerTimer 3 and 4 both give 2; parity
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
            drawPageSelector(30, 40);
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
                                          int x, int y, int hp) {

        return drawUnitSprite(graphics2, x, y, hp, null);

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
    private static boolean drawUnitSprite(Graphics g2, int x, int y, int hp,
                                          Sprite2 sprite) {
        int s2 = 0;
        Sprite2 pp
                = sprite;
        // Without a given sprite the unit is found by type hp, and s2 marks that lookup mode;
        // false is returned only when no unit exists.
        if (pp == null) {
            pp = findRunnerAt(hp, null);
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
        // drawingSprites is raised only around the tile pass and lowered before the units are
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

                    // In lookup mode the unit in slots 1..9 matching hp is given looping animation
                    // 15, 9 or 11 for hp 1, 2 or 3.
                    if (s2 != 0 && findSpriteByValue(hp) == e
                            && 1 <= e && e <= 9) {
                        switch (hp) {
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
        // The label is skipped when flagSet is set or on screen state 3; its suffix depends on hp.
        if (!soundEnabled) {
            if (ballSpeedX == 3)
                return true;

            String tt = getString(15204383);

            if (hp == 1) {
                tt += " ^#";
            } else if (hp == 2) {
                tt += " ^0";
            } else {
                tt += " ^*";
            }
            drawTextLine(tt, x + 18, y + 36 - 9, 2,
                    1, g2);
        }

        return true;

    }

    private static void drawMenuBox(boolean anim) {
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


}
