import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
  public static final int[] sizeTable = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
  public static Object[] resources;
  public static int frameCounter;
  public static int[] slotValues = new int[4];
  public static int[][] rowData = new int[15][];
  public static int loadStep;
  public static int loadTotal;
  public static int pendingScreen = -1;
  public static Image backBuffer;
  public static int previousGameState;
  public static int gameState;
  public static int viewLeft;
  public static int viewTop;
  public static int scrollX;
  public static int scrollY;
  public static int cameraY3;
  public static int cameraX;
  public static int[][] levelBounds = {{1536, 29696}, {53760, 12288}, {107520, 12288}, {159744, 29696}};
  public static int[][] colorTable = computeSlopeCoefs(((MainCanvas) null).levelBounds2);
  public static int[][] waypoints = {{1536, 31232}, {80640, 57600}, {159744, 31232}};
  public static int phase2;
  public static int timerTicks;
  public static int waitTicks;
  public static int[] cursorPos = new int[2];
  public static int roundCount;
  public static Sprite2 player;
  public static Sprite2 enemyUnit;
  public static Sprite2 playerSprite;
  public static Sprite[] layers = new Sprite[38];
  public static int gameMode;
  public static boolean flagSet;
  /**
   * False means the current screen must be redrawn; drawing code sets it true once the frame is
   * drawn, and input handlers set it false to force a redraw.
   */
  public static boolean needsRedraw;
  public static int selectedTrack = -1;
  public static String[] texts;
  public static String[] descriptions;
  public static byte[] colorNames;
  public static byte[][] dataBlocks;
  public static byte[][] craftItems;
  public static int heightK;
  public static Sprite cursorSprite;
  public static byte[] choice2 = {18, 25};
  public static int difficulty;
  public static int difficulty2;
  public static int cooldown;
  public static int aimX;
  public static int aimY;
  public static int idleTimer;
  public static Sprite activeLayer;
  public static Sprite endScreen;
  public static Sprite menuBox;
  public static Sprite hudLayer;
  public static int lastSelection = -1;
  public static int optionBits;
  public static int cooldown2;
  public static int jumbotronTicks;
  public static int exp;
  public static short[] scores;
  public static Image footerImage;
  public static int autoSaveTimer;
  public static int keyMask;
  public static int inputDownPrev;
  public static int heldKeys;
  public static int idleTicks;
  public static int bonusTimer;
  public static int inputReleased;
  public static byte[] savedCursor = new byte[4];
  private static int confirmStep;
  public static boolean newItemSeen;
  public static boolean flagO;
  public static String[] menuItems;
  public static String menuTitle;
  public static int bitmapCount;
  public static byte[] byteTable;
  public static byte[] comboCount;
  public static short[] cursorLimit;
  public static short[] itemCount;
  public static int playerSkin;
  public static boolean exitPending;
  public static boolean flagV;
  public static Graphics graphics;
  public static boolean flagX;
  public static boolean flagZ;
  public static byte nextState;

  private static void drawDialog(int x, int y, int width, int height, int type, boolean dismiss) {
    if (player.boardLayer == 0) {
      // Mirrors horizontally on the 176-pixel screen, e.g. x 10 with width 50 becomes 116.
      x = 176 - x - width;
    }
    if (dismiss) {
      // Restores the dialog area plus 3 pixels each side and 8 below before leaving.
      setClipAndRefresh(x - 3, y, width + 6, height + 8);
      setState(1);
      return;
    }
    graphics.setClip(0, 0, 176, 220);
    graphics.setColor(16777215);
    if (gameMode == 5) {
      height -= 11;
    }
    setSpacingDefaults();
    switch (type) {
      case 0: {
        drawPanel(graphics, x, y, width, height, 0, true);
        x += 13;
        int titleId;
        int subtitleId;
        if (gameMode == 5) {
          titleId = 15204386;
          subtitleId = 15204387;
        } else {
          titleId = 15204384;
          subtitleId = 15204385;
        }
        drawTextBlock(readString(titleId), x + 2, y + 6 + 2, 2, 2, false);
        drawTextLine(readString(subtitleId), x + 1 + 2, y + 6 + 2, 2, 0, graphics);
        return;
      }
      case 1: {
        // The heading string is chosen by adding the character id to a base id.
        String format = readString(15138827 + playerSprite.characterId);
        drawPanelFrame(graphics, x, y, width, height, 0, format, 1, true);
        drawTextBlock(readString(15204388), x + (width + 1 >> 1), y + 20 + 2, 2, 1, false);
        return;
      }
      case 2: {
        String format = readString(15204389);
        drawPanelFrame(graphics, x, y, width, height, 0, format, 1, true);
        y += 24;
        for (int n2 = 1; n2 <= 3; ++n2) {
          if ((optionBits & 1 << n2) != 0x0) {
            format = readString(15204389 + n2);
            // 126 and 94 are the marker glyphs drawn before each option
            int n3 = ((cooldown2 & 1 << n2) == 0x0) ? 126 : 94;
            drawTextLine(new StringBuffer().append("").append((char) n3).append(format).toString(), x + (width + 1 >> 1), y, 2, 1, graphics);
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
        return readString(15138840);
      case 2:
        return readString(15138841);
      case 3:
        return readString(15138842);
      case 4:
        return readString(15138843);
      case 5:
        return readString(15138844);
      case 6:
        return readString(15138845);
      case 7:
        return readString(15138846);
      case 8:
        return readString(15138847);
      case 9:
        return readString(15138848);
      default:
        return readString(15138849);
    }
  }

  private static void drawFooter(final boolean flag) {
    setSpacingDefaults();
    graphics.setClip(0, 0, 176, 220);
    graphics.setColor(16777215);
    graphics.drawLine(0, 206, 176, 206);
    graphics.setColor(7143424);
    graphics.drawLine(0, 207, 176, 207);
    if (flag) {
      graphics.setColor(10790052);
      graphics.fillRect(0, 208, 176, 12);
      return;
    }
    if (footerImage == null) {
      autoSaveTimer = 0;
    }
    // The footer text is cached in footerImage and rebuilt only while autoSaveTimer is zero or
    // less; the timer then holds the id of the string drawn. While flagSet is set it stays 0, so a
    // blank bar is rebuilt every frame.
    if (autoSaveTimer <= 0) {
      Graphics footerGraphics = footerImage.getGraphics();
      footerGraphics.setColor(10790052);
      footerGraphics.fillRect(0, 0, 176, 12);
      final Sprite2 findSelectedSprite = findSelectedSprite();
      if (!flagSet) {
        autoSaveTimer = ((findSelectedSprite != null) ? ((findSelectedSprite.bonus == 2) ? 15597569 : 15597568) : 15597570);
      }
      if (autoSaveTimer != 0) {
        drawTextLine(readString(autoSaveTimer), 88 + 5, 1, 0, 1, footerGraphics);
      }
    }
    // Anchor 20 is TOP | LEFT.
    graphics.drawImage(footerImage, 0, 208, 20);
  }

  private static void drawTrackEntry(final int index, final int n2) {
    drawTextLine(new StringBuffer().append("\\").append(scores[index]).toString(), 88 + 58, n2, 2, 1, graphics);
    drawTextLine(new StringBuffer().append("\\").append(descriptions[index]).toString(), 88, n2, 2, 1, graphics);
    graphics.setClip(0, 0, 176, 220);
    // The track index doubles as the icon palette.
    hudLayer.palette = index;
    hudLayer.drawAnimation(graphics, 1, 4, n2 - 7, 0, 0, 0);
  }

  private static void drawCursor() {
    if (gameMode == 5) {
      return;
    }
    boolean visible = true;
    int x;
    int y;
    int n2;
    if (flagSet) {
      x = 32;
      if (player.boardLayer == 1) {
        x = 88 + 42;
      }
      y = 85;
      n2 = 0;
    } else {
      x = 84;
      if (playerSkin != 0) {
        x = 79;
      }
      y = 84;
      n2 = 4;
      visible = enemyUnit.visible;
    }
    if (visible) {
      // y is offset by the camera so the cursor scrolls with the view.
      layers[6].drawFrame(graphics, n2, x, y - cameraY3, 0);
    }
  }

  /**
   * aimX and aimY carry 7 fractional bits; aimX 11264 is pixel 88. The shadow stays on the ground
   * line at y 206.
   */
  private static void drawBallShadow() {
    // Queued only when not already playing, so the loop is not restarted every frame.
    if (playerSprite.animState[5] != 3) {
      queueAnimLooping(playerSprite.animState, 3);
    }
    graphics.setColor(0);
    graphics.setClip(0, 0, 176, 220);
    graphics.fillArc((aimX >> 7) - 4, 203 + 3, 8, 4, 0, 360);
    setAnimPosition(playerSprite.animState, aimX >> 7, aimY >> 7);
    updateAndDrawSprite(playerSprite.animState, graphics);
  }

  private static void drawBottomBar() {
    graphics.setClip(0, 0, 176, 220);
    layers[7].drawFrame(graphics, 7, 1, 219 - layers[7].getFrameHeight(7), 0);
  }

  private static void resetInputFlags() {
    keyMask = 0;
    inputDownPrev = 0;
    heldKeys = 0;
    idleTicks = 0;
    bonusTimer = 0;
    inputReleased = 0;
  }

  /**
   * State 1 is a press: recorded as a press edge and as held. State 0 is a release: recorded as a
   * release edge and removed from held. A press and a release within one frame both show up.
   */
  private static void setInputFlag(final int flag, final int state) {
    if (state == 1) {
      bonusTimer |= flag;
      idleTicks |= flag;
    } else if (state == 0) {
      inputReleased |= flag;
      idleTicks &= ~flag;
    }
  }

  /**
   * Copies this frame's press edges, release edges and held state, then clears only the edge
   * accumulators, so held state carries over; the copy must come before the clear or presses are
   * lost.
   */
  private static void readInput() {
    keyMask = bonusTimer;
    inputDownPrev = inputReleased;
    heldKeys = idleTicks;
    bonusTimer = 0;
    inputReleased = 0;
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
    if (phase2 > max) {
      return;
    }
    int speed = phase2;
    if (speed < 0) {
      speed = 0;
    }
    graphics.setClip(0, 0, 176, 220);
    if (drawBg) {
      graphics.setColor(0);
      graphics.fillRect(88 - 50, y, 100, 5);
    }
    graphics.setColor(8690844);
    graphics.drawRect(88 - 50, y, 100, 5);
    setSpacing(-2, 3, 9);
    final String text = (ch > 0) ? new StringBuffer().append((char) ch).append(readString(strID)).toString() : readString(strID);
    drawTextLine(text, 88, y - 11, 2, 1, graphics);
    // 98 / 2 is evaluated first, so half-width = 49 * speed / max; speed 5 of 10 gives 24 pixels
    // each side of x 88.
    final int width = 98 / 2 * speed / max;
    y += 2;
    graphics.setColor(16760179);
    graphics.drawLine(88, y, 88 - width, y);
    graphics.drawLine(88, y, 88 + width, y);
    y++;
    graphics.setColor(16739121);
    graphics.drawLine(88, y, 88 - width, y);
    graphics.drawLine(88, y, 88 + width, y);
  }

  private static void updateIntro2() {
    if (!needsRedraw) {
      pushGraphics(15);
      graphics.setClip(0, 0, 176, 220);
      if (activeLayer == null) {
        activeLayer = loadLayer(4, 0, true);
        activeLayer.setAnimation(1, 0, -1, -1);
        activeLayer.palette = 1;
        activeLayer.setLayerAnimation(0, 0, -1, true);
        activeLayer.resetAnimation();
      }
      if (endScreen == null) {
        endScreen = loadLayer(3, 0, true);
        endScreen.setAnimation(0, 0, -1, -1);
        endScreen.resetAnimation();
      }
      activeLayer.drawAnimation(graphics, 1, 0, 0, 0, 0, 0);
      endScreen.drawAnimation(graphics, 0, 88, 122, 0, 0, 0);
      popGraphics();
      graphics.drawImage(backBuffer, 0, 0, 0x14);
      needsRedraw = true;
    }
    // The meter's maximum is 10, the same count as the loading steps.
    if (phase2 < 10) {
      drawMeter(220 - 17, 10, 15138816, false, 92);
      System.gc();
      System.gc();
    }
    // Loading runs one step per frame
    switch (phase2++) {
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
        colorNames = (byte[]) resources[225];
        return;
      case 3:
        menuBox = loadLayer(44, 0, false);
        return;
      case 8:
        unloadMenuAssets();
        return;
      // Clearing needsRedraw makes the next frame redraw the background after the unloads.
      case 9:
        idleTimer = 3000;
        needsRedraw = false;
        jumbotronTicks = 0;
        if (!flagV) {
          setSfxVolume(0);
          setMusicVolume(0);
        }
        playTrack(17, true);
        return;
      default:
        setSpacing(-1, 3, 11);
        String text = readString(15400974);
        showText(new StringBuffer().append('~').append(text).toString(), 88, 95, false);
        setSpacingDefaults();
        // Mask 0x400040 is '5' or codes 8 and -5.
        if ((keyMask & 0x400040) != 0x0) {
          setState(0);
          phase2 = 0;
          jumbotronTicks = 0;
          idleTimer = 0;
          nextState = 1;
          activeLayer.setAnimation(1, 0, -1, -1);
          activeLayer.palette = 1;
          activeLayer.setLayerAnimation(0, 0, -1, true);
          activeLayer.resetAnimation();
        }
        return;
    }
  }

  private static void unloadMenu() {
    menuItems = null;
    loadHint(68);
    loadHint(70);
    menuBox = null;
    loadHint(235);
    loadHint(236);
    layers[19] = null;
    loadHint(4);
    activeLayer = null;
    loadHint(3);
    endScreen = null;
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
    if (layers[19] == null) {
      layers[19] = loadLayer(25, 0, true);
    }
    int strIDStart = 15400961;
    final int max = 10;

    int i1 = strIDStart;
    // Ten consecutive string ids, 15400961 to 15400970.
    menuItems = new String[max];
    while (i1 <= strIDStart + max - 1) {
      menuItems[i1 - strIDStart] = readString(i1);
      i1++;
    }
    dataBlocks = (byte[][]) null;
    craftItems = (byte[][]) null;
    byteTable = null;
    choice2[0] = -1;
    choice2[1] = -1;
    difficulty2 = 0;
    exp = 3;
    heightK = 1;
    difficulty = -1;
    cooldown = 0;
    cooldown = 3;
    bitmapCount = 29;
    // Restores the cursor, window start and row saved when the menu was last left.
    cursorPos[0] = savedCursor[0];
    itemCount[0] = (short) menuItems.length;
    cursorLimit[0] = savedCursor[1];
    comboCount[0] = savedCursor[2];
    if (!flagO) {
      final short[] itemCount2 = itemCount;
      final int n2 = 0;
      // With entry 4 hidden the list is one shorter than menuItems.
      --itemCount2[n2];
    }
    needsRedraw = false;
    nextState = 2;
    needsRedraw = false;
  }

  private static void drawSelection(final int visibleCount, final Sprite layer, final int layerFrame) {
    // The background is repainted only outside state 7 or when flagZ asks for it; flagZ also
    // pauses half a second once.
    if (gameState != 7 || flagZ) {
      if (flagZ) {
        try {
          Thread.sleep(500L);
        } catch (Exception ex) {
        }
        flagZ = false;
      }
      pushGraphics(7);
      graphics.setClip(0, 0, 176, 220);
      System.gc();
      if (activeLayer == null) {
        activeLayer = loadLayer(4, 0, true);
        activeLayer.setAnimation(1, 0, -1, -1);
        activeLayer.palette = 1;
        activeLayer.setLayerAnimation(0, 0, -1, true);
        activeLayer.resetAnimation();
      }
      activeLayer.drawAnimation(graphics, 1, 0, 0, 0, 0, 0);
      if (endScreen == null) {
        endScreen = loadLayer(3, 0, true);
        endScreen.setAnimation(0, 0, -1, -1);
        endScreen.resetAnimation();
      }
      showHeader((nextState == 2) ? 131072 : 131073, true);
      if (layer != null) {
        // Panel height is 16 per row plus 16, plus 17 for scroll arrows when items exceed the
        // rows, e.g. 5 rows of 10 items gives 113.
        drawFramedSprite(graphics, 88, 147, 142, 16 * visibleCount + 16 + ((menuItems.length > visibleCount) ? 17 : 0), 3, layer, layerFrame);
      } else {
        drawPanel(graphics, 88, 147, 142, 16 * visibleCount + 16 + ((menuItems.length > visibleCount) ? 17 : 0), 3, false);
      }
      popGraphics();
      graphics.drawImage(backBuffer, 0, 0, 0x14);
    }
  }

  // Moves the menu cursor and acts on the selected entry
  private void updateMenu(int visibleCount) {
    phase2++;
    drawSelection(5, null, 0);
    if (menuItems.length > visibleCount) {
      // Steps 0,0,1,1,2,2 and then 3,3,2,2,1,1 on alternate six-frame periods, so the scroll
      // arrows bob up and down.
      int bounce = phase2 % 6 >> 1;
      if ((phase2 / 6 & 1) != 0) {
        bounce = 3 - bounce;
      }
      int listHeight = 16 * visibleCount + 16;
      drawScrollArrows(88, 147 - (listHeight >> 1) - 1 + bounce, 147 + (listHeight >> 1) - 1 - bounce, 0, visibleCount, true, true);
    }
    // Snapshot of the first visible row taken before this frame's input changes it.
    short firstVisible = cursorLimit[0];
    // Restores the right-hand strip from the back buffer, erasing last frame's blinking marker.
    graphics.setClip(154, 99, 30, 16 * visibleCount + 10);
    graphics.drawImage(backBuffer, 0, 0, 20);
    graphics.setClip(0, 0, 176, 220);
    // Input is handled only on frames where a key is held or a redraw is pending.
    if (heldKeys != 0 || !needsRedraw) {
      redrawMenu();
      refreshMenuFrame();
      if (needsRedraw) {
        // Mask 0x40008 is code -1 or '2'. comboCount is the cursor row inside the window; stepping
        // above row 0 scrolls the window up one and pins the row to 0.
        if ((keyMask & 0x40008) != 0) {
          if (--comboCount[0] < 0) {
            if (cursorPos[0] > 0) {
              cursorLimit[0]--;
            }
            comboCount[0] = 0;
          }
          // Wrapping to the last item shows the final page, e.g. 9 items and 5 visible gives first
          // row 4 and cursor row 4.
          if (--cursorPos[0] < 0) {
            cursorPos[0] = itemCount[0] - 1;
            comboCount[0] = (byte) (visibleCount - 1);
            cursorLimit[0] = (short) Math.max(0, itemCount[0] - visibleCount);
          }
          needsRedraw = false;
        } else if ((keyMask & 0x200200) != 0) {
          if (++comboCount[0] >= visibleCount) {
            if (cursorLimit[0] < itemCount[0] - visibleCount) {
              cursorLimit[0]++;
            }
            comboCount[0]--;
          }
          if (++cursorPos[0] >= itemCount[0]) {
            cursorPos[0] = 0;
            cursorLimit[0] = 0;
            comboCount[0] = 0;
          }
          needsRedraw = false;
        } else if ((keyMask & 0x410040) != 0) {
          setState(0);
          // States 8, 56, 63 and 10 show a two-entry continue or new-game list instead of the main
          // menu.
          if (nextState != 8 && nextState != 56 && nextState != 63 && nextState != 10) {
            savedCursor[0] = (byte) cursorPos[0];
            savedCursor[1] = (byte) cursorLimit[0];
            savedCursor[2] = comboCount[0];
            int choice = cursorPos[0];
            // Entry 4 is hidden from the list when flagO is not set
            if (!flagO && choice >= 4) {
              choice++;
            }
            menuTitle = menuItems[choice];
            // This return keeps the cursor just saved, so the menu reopens on the same entry;
            // every other choice resets it to the top.
            if (flagX && choice >= 0 && choice <= 2) {
              needsRedraw = false;
              nextState = 64;
              return;
            }
            cursorPos[0] = 0;
            cursorLimit[0] = 0;
            comboCount[0] = 0;
            savedCursor[0] = (byte) cursorPos[0];
            savedCursor[1] = (byte) cursorLimit[0];
            savedCursor[2] = comboCount[0];
            switch (choice) {
              case 0:
                gameMode = 1;
                // When saved progress exists, the mode first goes to a continue prompt state;
                // otherwise it starts fresh.
                if (hasSavedProgress(3)) {
                  nextState = 9;
                  break;
                }
                startTransition(3, 8);
                break;
              case 1:
                gameMode = 2;
                if (hasSavedProgress(5)) {
                  nextState = 7;
                  break;
                }
                startTransition(3, 18);
                break;
              case 2:
                gameMode = 4;
                if (hasSavedProgress(11)) {
                  nextState = 55;
                  break;
                }
                startTransition(3, 18);
                break;
              case 3:
                gameMode = 11;
                phase2 = 0;
                startTransition(2, 22);
                prepareScreen();
                break;
              case 4:
                phase2 = 0;
                nextState = 5;
                break;
              case 5:
                gameMode = 5;
                if (hasSavedProgress(15)) {
                  nextState = 62;
                  break;
                }
                phase2 = 0;
                setState(0);
                startTransition(3, 82);
                break;
              case 6:
                gameMode = 6;
                nextState = 3;
                break;
              case 7:
                gameMode = 7;
                phase2 = 0;
                startTransition(2, 20);
                prepareScreen();
                break;
              case 8:
                gameMode = 8;
                startTransition(2, 18);
                prepareScreen();
                break;
              case 9:
                gameMode = 9;
                confirmStep = 0;
                needsRedraw = false;
                nextState = 71;
                prepareScreen();
                break;
              default:
                break;
            }
          } else {
            confirmStep = 0;
            switch (cursorPos[0]) {
              case 0:
                if (nextState == 10) {
                  phase2 = 0;
                  startTransition(3, 14);
                  break;
                }
                if (nextState == 63) {
                  phase2 = 0;
                  setState(0);
                  startTransition(3, 83);
                  break;
                }
                startTransition(3, 24);
                break;
              case 1: {
                needsRedraw = false;
                confirmStep = 0;
                byte promptState;
                // Each prompt state maps to the confirmation state checked in
                // updateOverwritePrompt.
                if (nextState == 10) {
                  promptState = 17;
                } else if (nextState == 63) {
                  promptState = 14;
                } else if (nextState == 8) {
                  promptState = 15;
                } else {
                  if (nextState != 56) {
                    break;
                  }
                  promptState = 57;
                }
                nextState = promptState;
                break;
              }
              default:
                break;
            }
          }
          playTrack(14, false);
        } else if ((keyMask & 0x8000) != 0 && (nextState == 8 || nextState == 56 || nextState == 63 || nextState == 10)) {
          playTrack(15, false);
          needsRedraw = false;
          nextState = 1;
          setState(0);
        }
      }
    }
    // The marker shows 4 frames of every 8 and only when its row is inside the window; row r is
    // drawn at y = r * 16 + 109.
    if (difficulty >= 0 && difficulty - firstVisible < visibleCount && (phase2 & 7) < 4) {
      int markerY = (difficulty - firstVisible) * 16 + 99 + 10;
      graphics.setClip(0, 0, 176, 220);
      // Reloaded on demand because unloadMenu clears it.
      if (menuBox == null) {
        menuBox = loadLayer(44, 0, false);
      }
      menuBox.drawFrame(graphics, 3, 154, markerY, 0);
    }
  }

  private static void updateExitPrompt() {
    int answer = showConfirmDialog(readString(15466516), new StringBuffer().append(readString(15466510)).append(readString(15466516)).append("?").toString(), 121, 2);
    if (answer == -1) {
      nextState = 1;
      return;
    }
    if (answer == 1) {
      exitPending = false;
    }
  }

  private static void updateOverwritePrompt() {
    // Shown when flagX blocks one of the first three menu entries; any key returns to state 1.
    if (nextState == 64) {
      showConfirmDialog(readString(15400996), readString(15401002), 121, 0);
      if (keyMask != 0) {
        nextState = 1;
      }
      return;
    }
    int prefixId = -1;
    int modeNameId = -1;
    switch (nextState) {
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
    int answer = showConfirmDialog(readString(15400996), new StringBuffer().append(readString(prefixId)).append(readString(modeNameId)).append(readString(15400999)).toString(), 121, 2);
    // Answer 0 leaves the dialog open. Answer 1 clears that mode's saved range and starts it; any
    // other answer returns to the state the main menu set on finding saved progress for that mode.
    if (answer != 0) {
      if (answer == 1) {
        if (nextState == 15) {
          clearSavedGame(4, 8);
          startTransition(3, 18);
          return;
        }
        if (nextState == 57) {
          clearSavedGame(11, 14);
          startTransition(3, 18);
          return;
        }
        if (nextState == 14) {
          clearSavedGame(15, 15);
          phase2 = 0;
          setState(0);
          startTransition(3, 82);
          return;
        }
        clearSavedGame(3, 3);
        startTransition(3, 8);
        return;
      }
      nextState = nextState == 15 ? (byte) 7 : nextState == 57 ? (byte) 55 : nextState == 14 ? (byte) 62 : (byte) 9;
    }
  }

  private static void drawMenuList() {
    setMenuSpacing();
    // Centres the list on y 147, e.g. 5 rows gives top = 147 - 40 - 1 = 106.
    int top = 147 - (16 * Math.min(5, menuItems.length) + 1 >> 1) - 1;
    fillMenuBackground(graphics, 22, top + 2, 132, 16 * Math.min(5, menuItems.length) - 3, 0, 0);
    // Cleared on every redraw and set below to the row of entry 4 while it has not been seen.
    difficulty = -1;
    int y = top;
    // row counts entries in the shown list and itemIndex indexes menuItems; when entry 4 is hidden
    // they differ by one past it.
    int itemIndex = cursorLimit[0];
    int row = cursorLimit[0];
    while (row < cursorLimit[0] + Math.min(5, menuItems.length)) {
      if (row == cursorPos[0]) {
        drawHighlightBar(graphics, 22, y + 3, 132);
      }
      // Skip the hidden entry when flagO is not set
      if (!flagO && row == 4 || !flagO && cursorLimit[0] > 4 && row == cursorLimit[0]) {
        itemIndex++;
      }
      Sprite font;
      int palette;
      if (flagO && itemIndex == 4) {
        if (!newItemSeen) {
          difficulty = row;
        }
        font = layers[19];
        palette = 1;
      } else if (row == cursorPos[0]) {
        font = layers[19];
        palette = 2;
      } else {
        font = layers[19];
        palette = 0;
      }
      font.palette = palette;
      drawTextLine(menuItems[itemIndex], 88, y + 3, 19, 1, graphics);
      // Restores the default palette so later text drawn with this font is not tinted.
      layers[19].palette = 0;
      row++;
      itemIndex++;
      y += 16;
    }
    setSpacingDefaults();
  }

  private void redrawMenu() {
    drawMenuList();
    needsRedraw = true;
  }
}
