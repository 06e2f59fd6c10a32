import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
  public static final int[] sizeTable = {6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12};
  private static Object currentPlayer;
  public static int activeTrack;
  public static int gameState;
  public static int[] scoreDigits = new int[4];
  public static int cursorX;
  public static int cursorY;
  public static int pressedKey = -1;
  public static Image bufferImage;
  public static int playerX;
  public static int playerY;
  public static int playerSpeed;
  public static int[][] dipPathCurves = computeCurveCoefs(dipPath);
  /**
   * Used as an idle tick counter on the About and Help pages and as the step counter in loadGuide.
   * The exits leave it at 5 for the next state.
   */
  public static int ballX;
  public static int ballSpeedX;
  public static int ballSpeedY;
  public static int[] teamScores = new int[2];
  public static Sprite2 leadObject;
  public static int selectedObject;
  public static Sprite[] animations = new Sprite[38];
  public static int dialogX;
  /**
   * False means the current page or menu must be drawn again. Each update sets it true after
   * drawing, so a page is drawn once until input changes it.
   */
  public static boolean musicEnabled;
  public static int aimY;
  public static String[] teamNames;
  public static int[] pathX;
  public static int[] pathY;
  public static int[] pathZ;
  public static int[] replayFrames;
  public static Sprite keeperAnim;
  public static boolean screenDirty = true;
  public static boolean hudDirty = true;
  public static int scrollMax;
  public static int scrollSpeed;
  public static int pageIndex;
  public static short[] eventTimes;
  public static int zoomIndex;
  public static boolean zooming;
  public static int cornerCount;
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
  public static String[] saveNames;
  public static String[][] saveInfo;
  public static String saveTitle;
  public static byte[] saveData;
  public static byte[][] seasonResults;
  public static byte[] penaltyTaken;
  public static short[] penaltyAngles;
  public static short[] penaltyPowers;
  public static byte weather;
  public static byte difficulty;
  public static byte matchLength;
  public static short[][] commentaryLines;
  public static byte barIndex;
  public static Graphics screenGraphics;
  public static byte inputMode;
  public static byte inputDelay;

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
      drawPalette(frameDelay - 14876672 + 1, 1, 8);
      String s1 = getString(frameDelay);
      // Only the first page gets the application version appended.
      if (frameDelay == 14876672) {
        s1 = s1
            + ((MIDlet) GloftBB08.instance).getAppProperty("MIDlet-Version");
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
      drawPalette(frameDelay - 15794176 + 1, 1, 14);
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

  private void update() {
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
      drawPalette(frameDelay + 1, 1, 13);
    }

    // These pages are animated and are redrawn every frame.
    if (!musicEnabled || frameDelay == 1 || frameDelay == 6 || frameDelay == 10 || frameDelay == 11) {
      drawMenuBox(false);
    }

    musicEnabled = true;
  }

  // Draws the page arrows and the "current/total" page counter.
  private static void drawPalette(int i, int j, int k) {
    // The first arrow is skipped on page j and the second on page k.
    if (i != j) {
      animations[7].drawModule(screenGraphics, 10, 5, 20, 1);
    }

    if (i != k) {
      animations[7].drawModule(screenGraphics, 10, 41, 20, 0);
    }

    drawTextLine("\\" + i + "/" + k, 26, 20, 2, 1, screenGraphics);
  }

  private static void initOptions() {
    saveTitle = null;
    saveNames = new String[6];
    saveInfo = new String[6][];
    saveData = new byte[6];
    saveNames[0] = getString(15466506);
    // Rows 1 and 2 share row 0's two labels, and rows 4 and 5 share row 3's. readingState holds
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
    // Only a map_state of 3 advances; other callers keep their state.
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
        // optionCounter restarts only when the toggle goes from off to on.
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
      ballSpeedY = 25;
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
    // Each row holds {action code, own row index}. Single-label numeric rows keep readingState at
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
      // nextPitch indexes the list above, and 8 is its last entry, "Random". Case 13 clears
      // forcedPitch only for that choice.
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
      ballSpeedY = 25;
      return;
    }

    int i = 0;
    // Runs every frame after input. The row's action is applied even with no key down, so toggles
    // and outs/strikes/balls always mirror readingState.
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
        // homeRunRow is 1-based, so it must be at least 1 here; the value is kept within 0..100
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
    drawSelection(2, (Sprite) null, 0);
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

}
