    /**
     * Last step of the new-season set-up (runPhaseStep phase 35, then state 24). Stores the
     * round-robin schedule built at phase 33 in record 4, which buildMainMenu reads back with
     * loadFrameTable, and the options with the positions reset at phase 34 (possessionTeam,
     * penaltyRound, penaltyShooter, resetPosition) in record 6, which buildMainMenu reads back
     * with loadOptions. tableOrder and penaltyResults were allocated at phase -1.
     */
    private static void finishSetup() {
        saveMaps();
        saveOptions();
    }
