    /**
     * Mode 1, run by the first frame (the constructor calls setScreenType(1, 0)): sets up what
     * every screen needs, then starts the title/loading screen, mode 2 state 0 (updateIntro2).
     * Written from its callers' needs: pushGraphics needs the back buffer, every text needs the
     * font (loadAssets), string table 231 (the "loading" and shared texts, 15138816..) is read
     * everywhere and loaded by no part, and updateIntro2 reads 15400974 (table 235) before
     * loadMenu loads it. The settings record 2 is the one saveSettings writes; loadGame in part 20
     * still ends with a stray piece of this read (hudDirty = data[7], hudMode = data[8]).
     * NOT recoverable from the parts: the loads of layers 7, 18 and 21, flagAnim and the pathX and
     * pathY anim states, which every part uses and none creates.
     */
    private static void loadResources() {
        createBackBuffer(176, 220);
        loadAssets();
        loadDeviceState();
        loadUnit(231);
        loadUnit(235);
        finishLoad();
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
     * State 5 (main menu entry 4, listed only when Device.supported) has no handler in any part.
     */
    private void updateBattle2() {
        switch (inputDelay) {
            case 0:
                updateIntro2();
                break;
            case 1:
                loadMenu();
                break;
            case 2:
                // The cheat sequence is typed on the main menu; its keys are not menu keys.
                updateCheatCode();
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
                update();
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
                popupMenu(-1);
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
                enterNextState();
                break;
            case 21:
                leaveState();
                break;
            case 22:
                requestExit();
                break;
            case 23:
                runPhaseStep();
                break;
            case 75:
                runTournamentLoadStep();
                break;
            // The season hub and its pages.
            case 24:
                buildMainMenu();
                break;
            case 25:
                handleGameInput();
                break;
            case 35:
                startGame();
                break;
            case 37:
                initSelection();
                break;
            case 38:
                updateLevelSelection();
                break;
            case 39:
                initStandings();
                break;
            case 40:
                updateSelection();
                break;
            case 41:
                initModeMenu();
                break;
            case 42:
                updateModeMenu();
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
                tickSelectMenu();
                break;
            case 58:
                confirmSelection();
                break;
            case 59:
                runCountdown(false);
                break;
            case 60:
                runCountdown(true);
                break;
            // End of the regular season: load, standings, awards.
            case 61:
                runLoadStep();
                break;
            case 45:
                showSelectTitle();
                break;
            case 46:
                drawCountScreen();
                break;
            case 47:
                runIntro(false);
                break;
            case 48:
                runSelectScreen(false);
                break;
            case 49:
                runIntro(true);
                break;
            case 50:
                runSelectScreen(true);
                break;
            case 51:
                loadBonusStage();
                break;
            case 52:
                drawStageSelect();
                break;
            case 53:
                initPlayoffScreen();
                break;
            case 54:
                updateSettingsScreen();
                break;
            // Lineup and rotation.
            case 65:
                buildOptionsMenu();
                break;
            case 66:
                handleMenuConfirm();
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
                startNewGame(false);
                break;
            case 83:
                startNewGame(true);
                break;
            case 84:
                resetToStart();
                break;
            case 85:
                handleTitleInput();
                break;
            case 80:
                runDerbyLoadStep();
                break;
            default:
                break;
        }
    }
