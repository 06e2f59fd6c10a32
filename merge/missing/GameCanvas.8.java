	// Missing method called by GameCanvas.8.java (see merge/calls-decisions.txt).

	/**
	 * The CPU pitcher's pitch. waitForPitch (game state 6, the player batting) calls it right
	 * after secondObject.state = 1 has started the pitcher; part 8 called it resetBattle(), a
	 * name that matched part 19's simulated-match set-up. When the player pitches, states 18 to
	 * 21 choose the pitch type (thirdObject.state, one of the pitcher's pitches 0..7) and the aim
	 * point (passTarget, passTimer), and updateMovement hands them to the ball. Here both are
	 * drawn at random: the type by the pitcher's mix in trainingScores (percent per pitch, set by
	 * loadLevelStats and read nowhere else), the aim inside the range the player's own aim can
	 * reach in updateMovement. BEST GUESS: no part keeps the CPU pitch choice.
	 */
	private static void chooseCpuPitch() {
		int roll = Math.abs(effectRandom.nextInt() % 100);
		int type = 0;
		int most = -1;
		int sum = 0;
		int picked = -1;
		for (int i = 0; i < 8; i++) {
			// The shares are truncated percents and can sum to less than 100; a roll past them
			// takes the pitcher's most used pitch.
			if (trainingScores[i] > most) {
				most = trainingScores[i];
				type = i;
			}
			sum += trainingScores[i];
			if (picked == -1 && trainingScores[i] > 0 && roll < sum) {
				picked = i;
			}
		}
		if (picked != -1) {
			type = picked;
		}
		thirdObject.state = type;

		// Same limits as updateMovement (7 fractional bits): x 55.5..120.5 px, y 116..198 px.
		passTarget = 7104 + Math.abs(effectRandom.nextInt() % (15424 - 7104 + 1));
		passTimer = 14848 + Math.abs(effectRandom.nextInt() % (25344 - 14848 + 1));

		// Handed to the ball as updateMovement does for the player's pitch.
		thirdObject.setAction(2);
		Sprite2.targetX = passTarget;
		Sprite2.targetY = passTimer;
	}
