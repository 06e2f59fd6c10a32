    /**
     * Sets the ball-holder mark (focused) of fielders 1..9. Callers clear it on all of them and
     * then mark the one fielder that gets the ball, as fireShot does with drawList[1] and beginTurn
     * with drawList[2]. Slots 1..9 must all be filled.
     */
    private static void setFieldersFocused(boolean flag) {
        for (int i = 1; i <= 9; i++) {
            drawList[i].focused = flag;
        }
    }
