import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
  public static final int[] OFFSET_PAIRS = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
  private static Object sharedObject;
  public static int fxVolume;
  public static int musicVolume;
  public static int[] temp = new int[4];
  public static int frameCounter;
  public static int tickCount;
  public static int selectedSlot = -1;
  public static Image screenImage;
  public static int offsetX;
  public static int offsetY;
  public static int scrollOffset;
  public static int[][] layoutTable = buildTable(layoutSource);
  /**
   * Used as an idle tick counter on the About and Help pages and as the step counter in loadGuide.
   * The exits leave it at 5 for the next state.
   */
  public static int jumpPower;
  public static int timerValue;
  public static int nextState;
  public static int[] menuCursor = new int[2];
  public static Active2 displayActive2;
  public static int baseY;
  public static Active[] sprites = new Active[38];
  public static int gameMode;
  /**
   * False means the current page or menu must be drawn again. Each update sets it true after
   * drawing, so a page is drawn once until input changes it.
   */
  public static boolean needsBackgroundRedraw;
  public static int screenMode;
  public static String[] strings;
  public static int[] basePalette;
  public static int[] altPalette;
  public static int[] pagePalette;
  public static int[] extraData;
  public static Active workMap2;
  public static boolean barState = true;
  public static boolean animationActive = true;
  public static int strikes;
  public static int balls;
  public static int outs;
  public static short[] scores;
  public static int optionCounter;
  public static boolean optionToggle;
  public static int keysPressed;
  /**
   * In About and Help this holds the string id of the shown page. In the guide it is the page
   * index 0..12.
   */
  private static int assetBase;
  public static boolean hardcodeHit = false;
  public static boolean unlimitedOuts = false;
  public static boolean pitchCenter = false;
  public static boolean forcedPitch = false;
  public static int nextPitch = 8;
  public static int ballPower = 0;
  public static int verticalAngle = 0;
  public static int horizontalAngle = 0;
  public static String[] optionLabels;
  public static String[][] updateTimers;
  public static String show;
  public static byte[] readingState;
  public static byte[][] optionActions;
  public static byte[] popupFlags;
  public static short[] popupTimers;
  public static short[] popupModes;
  public static byte derbyOuts;
  public static byte homeRunRow;
  public static byte homeRunColumn;
  public static short[][] homeRuns;
  public static byte extraOption;
  public static Graphics graphics;
  public static byte menuContext;
  public static byte map_state;

  private static void initAbout() {
    loadResource(227);
    finishLoading();
    prepareScreen();
    assetBase = 14876672;
    needsBackgroundRedraw = false;
    jumpPower = 0;
    show = null;
    map_state = 19;
  }

  private static void exitAbout() {
    unloadResource(227);
    finishLoading();
    jumpPower = 5;
    changeState(2, 1);
  }

  // Pages advance on their own after 150 ticks or on a forward key.
  private void updateAbout() {
    // Forward keys or the 150-tick timeout move to the next page, back keys to the previous one.
    // Both clamp to the 8 ids 14876672..14876679 and restart the timer.
    if (++jumpPower > 150 || (keysPressed & 0x5000c0) != 0) {
      assetBase++;
      if (assetBase > 14876679) {
        assetBase = 14876679;
      }

      jumpPower = 0;
      needsBackgroundRedraw = false;
    } else if ((keysPressed & 0x80020) != 0) {
      assetBase--;
      if (assetBase < 14876672) {
        assetBase = 14876672;
      }

      jumpPower = 0;
      needsBackgroundRedraw = false;
    } else if ((keysPressed & 0x10000) != 0) {
      exitAbout();
      return;
    }

    if (!needsBackgroundRedraw) {
      drawBackground(524288);
      // Page number is the id offset plus one, e.g. 14876674 gives page 3 of 8.
      drawPalette(assetBase - 14876672 + 1, 1, 8);
      String s1 = readString(assetBase);
      // Only the first page gets the application version appended.
      if (assetBase == 14876672) {
        s1 = s1
            + ((MIDlet) GloftBB08.instance).getAppProperty("MIDlet-Version");
      }
      
      // Lines are counted before the version is appended. Height is 16 plus 11 per line, e.g. 4
      // lines gives 60.
      int i = countTokens(readString(assetBase));
      int j = 16 + 11 * i;
      
      drawCenteredPanel(graphics, 88, 121, 150, j, 3, true);
      drawText(s1, 88, 121, 2, 1, true);
      needsBackgroundRedraw = true;
    }
  }

  // Loads the illustrated guide one step per call.
  private static void loadGuide() {
    unloadResource(4);
    workMap2 = null;
    // The old map reference is cleared before collecting so its memory can be reclaimed before the
    // next sprite loads.
    System.gc();
    workMap2 = loadSprite(5, 0, true);
    workMap2.setFrame(0, 0, -1, -1);
    workMap2.wrap();
    finishLoading();
    show = null;
    drawBackground(0);
    needsBackgroundRedraw = true;
    // The post-increment runs steps 1 to 6 on successive calls. Step 0 and anything past 6 only
    // redraw the loading bar.
    switch (jumpPower++) {
      case 1:
        for (int idx = 0; idx < 13; idx++) {
          loadResource(242 + idx);
        }

        loadResource(77);
        finishLoading();
        break;

      case 2:
        initPalette(basePalette);
        initPalette(altPalette);
        pagePalette = loadData(27, 37);
        sprites[37].setFrame(0, 0, -1, -1);
        sprites[37].wrap();
        applyPalette(pagePalette, 0);
        applyPalette(basePalette, 3);
        break;

      case 3:
        extraData = loadData(43, 9);
        sprites[6] = loadSprite(1, 0, true);
        break;

      case 4:
        loadExtras();
        break;

      case 5:
        displayActive2 = new Active2(14, 4480, 19840, 0, 0, false, false);
        sprites[1] = loadSprite(7, 0, false);
        applyPalette(displayActive2.palette, 7);
        break;

      case 6:
        prepareScreen();
        assetBase = 0;
        needsBackgroundRedraw = false;
        // Step 6 hands control to the guide page loop.
        map_state = 21;
        break;

      default:
        break;
    }

    drawLoadingBar(110, 6, 15138816, false, 0);
  }

  private static void exitGuide() {
    unloadResource(6);
    workMap2 = null;
    System.gc();
    workMap2 = loadSprite(4, 0, true);
    workMap2.setFrame(1, 0, -1, -1);
    workMap2.flags = 1;
    workMap2.wrap();
    finishLoading();
    sprites[6] = null;
    releaseData(extraData);
    extraData = null;
    // Releases the 13 page resources and resource 77 loaded in step 1 of loadGuide.
    for (int idx = 0; idx < 13; idx++) {
      unloadResource(242 + idx);
    }

    unloadResource(77);
    sprites[1] = null;
    displayActive2 = null;
    sprites[37] = null;
    pagePalette = null;
    finishLoading();
    jumpPower = 5;
    changeState(2, 1);
  }

  private static void initHelp() {
    unloadResource(4);
    workMap2 = null;
    System.gc();
    workMap2 = loadSprite(6, 0, true);
    workMap2.setFrame(0, 0, -1, -1);
    workMap2.wrap();
    finishLoading();
    loadResource(241);
    finishLoading();
    prepareScreen();
    assetBase = 15794176;
    needsBackgroundRedraw = false;
    jumpPower = 0;
    show = null;
    map_state = 23;
  }

  private void updateHelp() {
    // Same paging as About over the 14 ids 15794176..15794189.
    if (++jumpPower > 150 || (keysPressed & 0x5000c0) != 0) {
      assetBase++;
      if (assetBase > 15794189) {
        assetBase = 15794189;
      }

      jumpPower = 0;
      needsBackgroundRedraw = false;
    } else if ((keysPressed & 0x80020) != 0) {
      assetBase--;
      if (assetBase < 15794176) {
        assetBase = 15794176;
      }

      jumpPower = 0;
      needsBackgroundRedraw = false;
    } else if ((keysPressed & 0x10000) != 0) {
      exitHelp();
      return;
    }

    if (!needsBackgroundRedraw) {
      drawBackground(524288);
      drawPalette(assetBase - 15794176 + 1, 1, 14);
      String s1 = readString(assetBase);
      int i = countTokens(s1);
      // The panel is at least 5 lines tall: 16 + 11*5 = 71.
      if (i < 5) {
        i = 5;
      }

      int j = 16 + 11 * i;
      
      drawPanel(graphics, 88, 135, 160, j, 3, true);
      // Text starts 5 pixels below the panel top, e.g. height 71 gives 135 - 35 + 5 = 105.
      drawText(s1, 17, 135 - (j >> 1) + 5, 2, 0, false);
      needsBackgroundRedraw = true;
    }

  }

  private static void exitHelp() {
    unloadResource(6);
    workMap2 = null;
    System.gc();
    workMap2 = loadSprite(4, 0, true);
    workMap2.setFrame(1, 0, -1, -1);
    workMap2.flags = 1;
    workMap2.wrap();
    finishLoading();
    unloadResource(241);
    finishLoading();
    jumpPower = 5;
    changeState(2, 1);
  }

  private void update() {
    // k keeps the page shown before input, so palettes are reapplied only when the page actually
    // changed.
    int k = assetBase;
    if ((keysPressed & 0x5000c0) != 0) {
      assetBase++;
      // 13 guide pages, 0..12. Unlike About and Help, this loop has no timer.
      if (assetBase >= 13) {
        assetBase = 12;
      }

      needsBackgroundRedraw = false;
    } else if ((keysPressed & 0x80020) != 0) {
      assetBase--;
      if (assetBase < 0) {
        assetBase = 0;
      }

      needsBackgroundRedraw = false;
    } else if ((keysPressed & 0x10000) != 0) {
      exitGuide();
      return;
    }

    if (assetBase != k) {
      applyPalette(displayActive2.palette, 7);
      applyPalette(basePalette, 3);
      applyPalette(pagePalette, 0);
    }

    if (!needsBackgroundRedraw) {
      drawBackground(524288);
      drawPalette(assetBase + 1, 1, 13);
    }

    // These pages are animated and are redrawn every frame.
    if (!needsBackgroundRedraw || assetBase == 1 || assetBase == 6 || assetBase == 10 || assetBase == 11) {
      drawGuideAnimation(false);
    }

    needsBackgroundRedraw = true;
  }

  // Draws the page arrows and the "current/total" page counter.
  private static void drawPalette(int i, int j, int k) {
    // The first arrow is skipped on page j and the second on page k.
    if (i != j) {
      sprites[7].paint(graphics, 10, 5, 20, 1);
    }

    if (i != k) {
      sprites[7].paint(graphics, 10, 41, 20, 0);
    }

    drawString("\\" + i + "/" + k, 26, 20, 2, 1, graphics);
  }

  private static void initOptions() {
    show = null;
    optionLabels = new String[6];
    updateTimers = new String[6][];
    readingState = new byte[6];
    optionLabels[0] = readString(15466506);
    // Rows 1 and 2 share row 0's two labels, and rows 4 and 5 share row 3's. readingState holds
    // the chosen label index for each row.
    updateTimers[0] = new String[] {
      readString(15466518),
      readString(15466517)
    };
    readingState[0] = (byte)(optionToggle ? 1 : 0);
    optionLabels[1] = readString(15466515);
    updateTimers[1] = updateTimers[0];
    readingState[1] = (byte)(barState ? 1 : 0);
    optionLabels[2] = readString(15466534);
    updateTimers[2] = updateTimers[1];
    readingState[2] = (byte)(animationActive ? 1 : 0);   
    optionLabels[3] = readString(15466507);
    updateTimers[3] = new String[] {
      readString(15466521),
      readString(15466522)
    };
    // A sound row reads 1 whenever its volume is nonzero.
    readingState[3] = (byte)(fxVolume == 0 ? 0 : 1);
    optionLabels[4] = readString(15466508);
    updateTimers[4] = updateTimers[3];
    readingState[4] = (byte)(musicVolume == 0 ? 0 : 1);
    optionLabels[5] = readString(15466530);
    updateTimers[5] = updateTimers[4];
    readingState[5] = extraOption;
    needsBackgroundRedraw = false;
    menuCursor[0] = 0;
    jumpPower = 0;
    // Only a map_state of 3 advances; other callers keep their state.
    if (map_state == 3) {
      map_state = 4;
    }
  }

  private static void updateOptions() {
    if (!needsBackgroundRedraw) {
      // Context 2 draws a plain background with no title. Other contexts draw the game screen
      // under an overlay and show the title held in show.
      if (menuContext == 2) {
        drawBackground(1);
      } else {
        render(false);
        drawOverlay(1, true);
      }
    }

    String s1;
    if (menuContext == 2) {
      s1 = null;
    } else {
      s1 = show;
    }
    drawMenu(25, 110, 125, 12, true, s1);
    needsBackgroundRedraw = true;
    handleMenuInput();
    if ((keysPressed & 0x1800a0) != 0) {
      if (menuCursor[0] == 3) {
        // Sound rows take effect at once: volume 0 or 100, then a sample plays when the row was
        // turned on.
        setLineVolume(readingState[3] == 0 ? 0 : 100);
        resumeMidi();
        if (readingState[3] != 0) {
          System.out.println("FX volume == " + fxVolume);
          playSound(30, true);
          playSound(3, true);
        }
      }
      if (menuCursor[0] == 4) {
        setAudioVolume(readingState[4] == 0 ? 0 : 100);
        if (musicVolume == 0) {
          resumeMidi();
        } else {
          resumeMidi();
          if (readingState[4] != 0) {
            System.out.println("Music volume == " + musicVolume);
            playSound(30, true);
            playSound(21, true);
          }
        }
      }
      if (menuCursor[0] == 5) {
        extraOption = readingState[5];
        // A nonzero extra option resets Active2 and returns without handling anything else.
        if (extraOption != 0) {
          Active2.reset();
          return;
        } 
      }
    } else if ((keysPressed & 0x8000) != 0) {
      boolean enabled;
      if (readingState[0] == 0) {
        enabled = false;
      } else {
        // optionCounter restarts only when the toggle goes from off to on.
        if (!optionToggle) {
          optionCounter = 0;
        }
        enabled = true;
      }
      optionToggle = enabled;
      barState = readingState[1] == 1;
      animationActive = readingState[2] == 1;
      saveSettings();
      optionLabels = null;
      updateTimers = null;
      readingState = null;
      optionActions = null;
      // Context 2 returns to state 2; any other context moves on to state 25.
      if (menuContext == 2) {
        playSound(15, false);
        changeState(2, 1);
        return;
      }
      menuCursor[0] = 0;
      nextState = 25;
    }
  }

  private static void buildCheatMenu() {
    // 7 rows in mode 5 (3 derby rows plus 4 shared) and 15 otherwise (11 plus 4 shared). The
    // shared rows start at index 3 or 11 and fill the arrays exactly, ending at 6 or 14.
    int count = gameMode == 5 ? 7 : 15;
    show = "CHEAT MENU";
    optionLabels = new String[count];
    updateTimers = new String[count][];
    readingState = new byte[count];
    // Each row holds {action code, own row index}. Single-label numeric rows keep readingState at
    // 0 and show their value in their only label.
    optionActions = new byte[count][2];
    int index;

    if (gameMode == 5) {
      optionLabels[0] = "Unlimited Outs";
      updateTimers[0] = new String[] {readString(15466518), readString(15466517)};
      readingState[0] = (byte)(unlimitedOuts ? 1 : 0);
      optionActions[0][0] = 12;
      optionActions[0][1] = 0;
      optionLabels[1] = "Outs";
      updateTimers[1] = new String[] {"" + derbyOuts};
      readingState[1] = 0;
      optionActions[1][0] = 30;
      optionActions[1][1] = 1;
      optionLabels[2] = "HomeRuns";
      updateTimers[2] = new String[] {
        "" + homeRuns[homeRunRow - 1][homeRunColumn]
      };
      readingState[2] = 0;
      optionActions[2][0] = 31;
      optionActions[2][1] = 2;
      index = 3;
    } else {
      optionLabels[0] = "Runner on first";
      updateTimers[0] = new String[] {
        readString(15466518),
        readString(15466517)
      };
      // A runner toggle starts at 1 only when a unit of that base type exists. The action rewrites
      // the runners from the toggle every frame, not only when it changes.
      readingState[0] = (byte)(findUnitByType(1, null) != null ? 1 : 0);
      optionActions[0][0] = 0;
      optionActions[0][1] = 0;
      optionLabels[1] = "Runner on second";
      updateTimers[1] = new String[] {
        readString(15466518),
        readString(15466517)
      };
      readingState[1] = (byte)(findUnitByType(2, null) != null ? 1 : 0);
      optionActions[1][0] = 1;
      optionActions[1][1] = 1;
      optionLabels[2] = "Runner on third";
      updateTimers[2] = new String[] {
        readString(15466518),
        readString(15466517)
      };
      readingState[2] = (byte)(findUnitByType(3, null) != null ? 1 : 0);
      optionActions[2][0] = 2;
      optionActions[2][1] = 2;
      optionLabels[3] = "Unlimited Outs";
      updateTimers[3] = new String[] {
        readString(15466518),
        readString(15466517)
      };
      readingState[3] = (byte)(unlimitedOuts ? 1 : 0);
      optionActions[3][0] = 12;
      optionActions[3][1] = 3;
      optionLabels[4] = "Outs";
      updateTimers[4] = new String[] {
        "0",
        "1",
        "2"
      };
      readingState[4] = (byte)Math.min(outs, 2);
      optionActions[4][0] = 3;
      optionActions[4][1] = 4;
      optionLabels[5] = "Strikes";
      updateTimers[5] = new String[] {
        "0",
        "1",
        "2"
      };
      readingState[5] = (byte)Math.min(strikes, 2);
      optionActions[5][0] = 4;
      optionActions[5][1] = 5;
      optionLabels[6] = "Balls";
      updateTimers[6] = new String[] {
        "0",
        "1",
        "2",
        "3"
      };
      readingState[6] = (byte)Math.min(balls, 3);
      optionActions[6][0] = 5;
      optionActions[6][1] = 6;
      optionLabels[7] = "Player Score";
      updateTimers[7] = new String[] {
        "" + scores[0]
      };
      readingState[7] = 0;
      optionActions[7][0] = 6;
      optionActions[7][1] = 7;
      optionLabels[8] = "CPU Score";
      updateTimers[8] = new String[] {
        "" + scores[1]
      };
      readingState[8] = 0;
      optionActions[8][0] = 7;
      optionActions[8][1] = 8;
      optionLabels[9] = "Next Pitch";
      updateTimers[9] = new String[] {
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
      // nextPitch indexes the list above, and 8 is its last entry, "Random". Case 13 clears
      // forcedPitch only for that choice.
      readingState[9] = (byte)nextPitch;
      optionActions[9][0] = 13;
      optionActions[9][1] = 9;
      optionLabels[10] = "Pitch Center";
      updateTimers[10] = new String[] {
        readString(15466518),
        readString(15466517)
      };
      readingState[10] = (byte)(pitchCenter ? 1 : 0);
      optionActions[10][0] = 14;
      optionActions[10][1] = 10;
      index = 11;
    }
    optionLabels[index] = "Hardcode Hit";
    updateTimers[index] = new String[] {
      readString(15466518),
      readString(15466517)
    };
    readingState[index] = (byte)(hardcodeHit ? 1 : 0);
    optionActions[index][0] = 8;
    optionActions[index][1] = (byte)index;
    index++;
    optionLabels[index] = "Ball Power";
    updateTimers[index] = new String[] {
      "" + ballPower
    };
    readingState[index] = 0;
    optionActions[index][0] = 9;
    optionActions[index][1] = (byte)index;
    index++;
    optionLabels[index] = "Vertical Angle";
    updateTimers[index] = new String[] {
      "" + verticalAngle
    };
    readingState[index] = 0;
    optionActions[index][0] = 10;
    optionActions[index][1] = (byte)index;
    index++;
    optionLabels[index] = "Horizontal Angle";
    updateTimers[index] = new String[] {
      "" + horizontalAngle
    };
    readingState[index] = 0;
    optionActions[index][0] = 11;
    optionActions[index][1] = (byte)index;
    needsBackgroundRedraw = false;
    menuCursor[0] = 0;
    jumpPower = 0;

  }

  private static void updateCheatMenu() {
    if (!needsBackgroundRedraw) {
      render(false);
      drawOverlay(1, true);
    }
    drawMenu(15, 110, 145, 12, true, show);
    needsBackgroundRedraw = true;
    handleMenuInput();
    if ((keysPressed & 0x8000) != 0) {
      // The arrays are dropped before returning, and the return keeps the code below from indexing
      // them.
      optionLabels = null;
      updateTimers = null;
      readingState = null;
      optionActions = null;
      menuCursor[0] = 0;
      nextState = 25;
      return;
    }

    int i = 0;
    // Runs every frame after input. The row's action is applied even with no key down, so toggles
    // and outs/strikes/balls always mirror readingState.
    byte action = optionActions[menuCursor[0]][0];
    if ((keysPressed & 0x100080) != 0) {
      i = 1;
    } else if ((keysPressed & 0x80020) != 0) {
      i = -1;
    } else if (action == 9 || action == 10 || action == 11) {
      // Numeric cheats also accept larger steps.
      if ((keysPressed & 0x10) != 0) {
        i = 10;
      } else if ((keysPressed & 4) != 0) {
        i = -10;
      } else if ((keysPressed & 0x400) != 0) {
        i = 100;
      } else if ((keysPressed & 0x100) != 0) {
        i = -100;
      }
    }

    int row = optionActions[menuCursor[0]][1];
    switch (action) {
      case 0:
        if (readingState[row] == 1) {
          addRunner(1);
        } else {
          removeRunner(1);
        }
        break;

      case 1:
        if (readingState[row] == 1) {
          addRunner(2);
        } else {
          removeRunner(2);
        }
        break;

      case 2:
        if (readingState[row] == 1) {
          addRunner(3);
        } else {
          removeRunner(3);
        }
        break;

      case 3:
        // The choice index equals the count shown, e.g. index 2 is "2".
        outs = readingState[row];
        break;

      case 4:
        strikes = readingState[row];
        break;

      case 5:
        balls = readingState[row];
        break;

      case 6:
        if (scores[0] < 99) {
          scores[0] += i;
        }
        updateTimers[row][0] = "" + scores[0];
        break;

      case 7:
        if (scores[1] < 99) {
          scores[1] += i;
        }
        updateTimers[row][0] = "" + scores[1];
        break;

      case 8:
        hardcodeHit = readingState[row] == 1;
        break;

      case 9:
        // Clamped to 0..20000 after the step, so a -100 at 30 gives 0.
        ballPower += i;
        if (ballPower < 0) {
          ballPower = 0;
        } else if (ballPower > 20000) {
          ballPower = 20000;
        }
        updateTimers[row][0] = "" + ballPower;
        break;

      case 10:
        verticalAngle += i;
        if (verticalAngle < -180) {
          verticalAngle = -180;
        } else if (verticalAngle > 180) {
          verticalAngle = 180;
        }
        updateTimers[row][0] = "" + verticalAngle;
        break;

      case 11:
        horizontalAngle += i;
        if (horizontalAngle < -255) {
          horizontalAngle = -255;
        } else if (horizontalAngle > 255) {
          horizontalAngle = 255;
        }
        updateTimers[row][0] = "" + horizontalAngle;
        break;

      case 12:
        unlimitedOuts = readingState[row] == 1;
        break;

      case 13:
        nextPitch = readingState[row];
        forcedPitch = nextPitch != 8;
        break;

      case 14:
        pitchCenter = readingState[row] == 1;
        break;

      case 30:
        // Derby outs stay within 0..9.
        derbyOuts += i;
        if (derbyOuts < 0) {
          derbyOuts = 0;
        } else if (derbyOuts > 9) {
          derbyOuts = 9;
        }
        updateTimers[row][0] = "" + derbyOuts;
        break;

      case 31:
        // homeRunRow is 1-based, so it must be at least 1 here; the value is kept within 0..100
        // and the label is rebuilt from it.
        homeRuns[homeRunRow - 1][homeRunColumn] += i;
        if (homeRuns[homeRunRow - 1][homeRunColumn] < 0) {
          homeRuns[homeRunRow - 1][homeRunColumn] = 0;
        } else if (homeRuns[homeRunRow - 1][homeRunColumn] > 100) {
          homeRuns[homeRunRow - 1][homeRunColumn] = 100;
        }
        updateTimers[row][0] = "" + homeRuns[homeRunRow - 1][homeRunColumn];
        break;

      default:
        break;
    }
  }

  private static void initPrompt() {
    optionLabels = new String[2];
    optionLabels[0] = readString(15400972);
    optionLabels[1] = readString(15400971);
    menuCursor[0] = 0;
    popupTimers[0] = 0;
    popupFlags[0] = 0;
    popupModes[0] = 2;
    setPromptSprite(2, (Active) null, 0);
    needsBackgroundRedraw = false;
    // Move each calling state on to its prompt state.
    if (map_state == 9) {
      map_state = 10;
    } else if (map_state == 62) {
      map_state = 63;
    } else if (map_state == 55) {
      map_state = 56;
    } else if (map_state == 7) {
      map_state = 8;
    }
    // Anchor 20 is TOP|LEFT, so the saved screen image is copied back over the whole display
    // before the prompt draws.
    graphics.drawImage(screenImage, 0, 0, 20);
  }

}
