import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
  public static final int[] sizeTable = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
  public static Object[] resources;
  public static int gameState;
  public static int[] scoreDigits = new int[4];
  public static int[][] frameTables = new int[15][];
  public static int cursorX;
  public static int cursorY;
  public static int pressedKey = -1;
  public static Image bufferImage;
  public static int viewY;
  public static int viewScroll;
  public static int playerY;
  public static int playerSpeed;
  public static int playerAngle;
  public static int playerLane;
  public static int playerLap;
  public static int playerRank;
  public static int[][] arcPath = {{1536, 29696}, {53760, 12288}, {107520, 12288}, {159744, 29696}};
  public static int[][] lowArcPathSlopes = computeSlopeCoefs(lowArcPath);
  public static int[][] valleyPath = {{1536, 31232}, {80640, 57600}, {159744, 31232}};
  public static int ballX;
  public static int ballSpeedX;
  public static int ballSpeedY;
  public static int[] teamScores = new int[2];
  public static int matchTime;
  public static Sprite2 leadObject;
  public static Sprite2 secondObject;
  public static Sprite2 thirdObject;
  public static Sprite[] animations = new Sprite[38];
  public static int dialogX;
  public static boolean soundEnabled;
  /**
   * False means the current screen must be redrawn; drawing code sets it true once the frame is
   * drawn, and input handlers set it false to force a redraw.
   */
  public static boolean musicEnabled;
  public static int pendingState = -1;
  public static String[] playerNames;
  public static String[] teamNames;
  public static byte[] teamColors;
  public static byte[][] teamSkills;
  public static byte[][] teamLineups;
  public static int homeFouls;
  public static Sprite flagAnim;
  public static byte[] fontHeights = {18, 25};
  public static int pathIndex;
  public static int powerLevel;
  public static int powerTarget;
  public static int passTarget;
  public static int passTimer;
  public static int kickSpeed;
  public static Sprite keeperAnim;
  public static Sprite refereeAnim;
  public static Sprite cardAnim;
  public static Sprite whistleAnim;
  public static int lastScreen = -1;
  public static int spawnIndex;
  public static int spawnTimer;
  public static int pageCount;
  public static int lineHeight;
  public static short[] eventTimes;
  public static Image splashImage;
  public static int splashTimer;
  public static int cornerCount;
  public static int wallLeft;
  public static int wallRight;
  public static int wallTop;
  public static int wallBottom;
  public static int wallDepth;
  public static byte[] wallFlags = new byte[4];
  private static int frameDelay;
  public static boolean hasSave;
  public static boolean saveLoaded;
  public static String[] saveNames;
  public static String saveTitle;
  public static int squadSize;
  public static byte[] penaltyOrder;
  public static byte[] penaltyTaken;
  public static short[] penaltyAngles;
  public static short[] penaltyPowers;
  public static int trainingTimer;
  public static boolean gameRunning;
  public static boolean gameOver;
  public static Graphics screenGraphics;
  public static boolean interrupted;
  public static boolean hidden;
  public static byte inputDelay;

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
            drawTextLine(new StringBuffer().append("").append((char) n3).append(format).toString(), x + (width + 1 >> 1), y, 2, 1, screenGraphics);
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
  private static String getStageName(int id) {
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
      splashTimer = 0;
    }
    // The footer text is cached in footerImage and rebuilt only while autoSaveTimer is zero or
    // less; the timer then holds the id of the string drawn. While flagSet is set it stays 0, so a
    // blank bar is rebuilt every frame.
    if (splashTimer <= 0) {
      Graphics footerGraphics = splashImage.getGraphics();
      footerGraphics.setColor(10790052);
      footerGraphics.fillRect(0, 0, 176, 12);
      final Sprite2 findSelectedSprite = findSelectedSprite();
      if (!soundEnabled) {
        splashTimer = ((findSelectedSprite != null) ? ((findSelectedSprite.targetBase == 2) ? 15597569 : 15597568) : 15597570);
      }
      if (splashTimer != 0) {
        drawTextLine(getString(splashTimer), 88 + 5, 1, 0, 1, footerGraphics);
      }
    }
    // Anchor 20 is TOP | LEFT.
    screenGraphics.drawImage(splashImage, 0, 208, 20);
  }

  private static void drawTrackEntry(final int index, final int n2) {
    drawTextLine(new StringBuffer().append("\\").append(eventTimes[index]).toString(), 88 + 58, n2, 2, 1, screenGraphics);
    drawTextLine(new StringBuffer().append("\\").append(teamNames[index]).toString(), 88, n2, 2, 1, screenGraphics);
    screenGraphics.setClip(0, 0, 176, 220);
    // The track index doubles as the icon palette.
    whistleAnim.paletteIndex = index;
    whistleAnim.drawFrame(screenGraphics, 1, 4, n2 - 7, 0, 0, 0);
  }

  private static void drawCursor() {
    if (dialogX == 5) {
      return;
    }
    boolean visible = true;
    int x;
    int y;
    int n2;
    if (soundEnabled) {
      x = 32;
      if (leadObject.facing == 1) {
        x = 88 + 42;
      }
      y = 85;
      n2 = 0;
    } else {
      x = 84;
      if (trainingTimer != 0) {
        x = 79;
      }
      y = 84;
      n2 = 4;
      visible = secondObject.visible;
    }
    if (visible) {
      // y is offset by the camera so the cursor scrolls with the view.
      animations[6].drawModule(screenGraphics, n2, x, y - playerLap, 0);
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
  private static int keyToFlag(final int actionCode) {
    switch (actionCode) {
      case 48:
        return 1;
      case 49:
        return 4;
      case 50:
        return 8;
      case 51:
        return 16;
      case 52:
        return 32;
      case 53:
        return 64;
      case 54:
        return 128;
      case 55:
        return 256;
      case 56:
        return 512;
      case 57:
        return 1024;
      case 42:
        return 4096;
      case 35:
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
    final String text = (ch > 0) ? new StringBuffer().append((char) ch).append(getString(strID)).toString() : getString(strID);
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

  private static void updateIntro2() {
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
        loadUnit(225);
        finishLoad();
        teamColors = (byte[]) resources[225];
        return;
      case 3:
        cardAnim = loadLayer(44, 0, false);
        return;
      case 8:
        unloadMenuAssets();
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
        drawBlinkingText(new StringBuffer().append('~').append(text).toString(), 88, 95, false);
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

  private static void unloadMenuAssets() {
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
    teamSkills = (byte[][]) null;
    teamLineups = (byte[][]) null;
    penaltyOrder = null;
    fontHeights[0] = -1;
    fontHeights[1] = -1;
    powerLevel = 0;
    lineHeight = 3;
    homeFouls = 1;
    pathIndex = -1;
    powerTarget = 0;
    powerTarget = 3;
    squadSize = 29;
    // Restores the cursor, window start and row saved when the menu was last left.
    teamScores[0] = wallFlags[0];
    penaltyPowers[0] = (short) saveNames.length;
    penaltyAngles[0] = wallFlags[1];
    penaltyTaken[0] = wallFlags[2];
    if (!saveLoaded) {
      final short[] itemCount2 = penaltyPowers;
      final int n2 = 0;
      // With entry 4 hidden the list is one shorter than menuItems.
      --itemCount2[n2];
    }
    musicEnabled = false;
    inputDelay = 2;
    musicEnabled = false;
  }

  private static void drawSelection(final int visibleCount, final Sprite layer, final int layerFrame) {
    // The background is repainted only outside state 7 or when flagZ asks for it; flagZ also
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
        // Mask 0x40008 is code -1 or '2'. comboCount is the cursor row inside the window; stepping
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
            // Entry 4 is hidden from the list when flagO is not set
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
    int answer = showChoiceDialog(getString(15466516), new StringBuffer().append(getString(15466510)).append(getString(15466516)).append("?").toString(), 121, 2);
    if (answer == -1) {
      inputDelay = 1;
      return;
    }
    if (answer == 1) {
      gameRunning = false;
    }
  }

  private static void updateOverwritePrompt() {
    // Shown when flagX blocks one of the first three menu entries; any key returns to state 1.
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
    int answer = showChoiceDialog(getString(15400996), new StringBuffer().append(getString(prefixId)).append(getString(modeNameId)).append(getString(15400999)).toString(), 121, 2);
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
    // row counts entries in the shown list and itemIndex indexes menuItems; when entry 4 is hidden
    // they differ by one past it.
    int itemIndex = penaltyAngles[0];
    int row = penaltyAngles[0];
    while (row < penaltyAngles[0] + Math.min(5, saveNames.length)) {
      if (row == teamScores[0]) {
        drawRail12(screenGraphics, 22, y + 3, 132);
      }
      // Skip the hidden entry when flagO is not set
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
