	// Missing methods called by GameCanvas.7.java (see merge/calls-decisions.txt).

	/**
	 * Clears the whole screen Graphics (the back buffer inside pushGraphics) to black. playIntro
	 * calls it once at step 0, before the gradients, the arena image and the banners of the derby
	 * intro are drawn over it.
	 */
	private static void drawBackground() {
		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, 220);
	}

	/**
	 * Queues an animation on the hud inset state objectOrder. updateSelectMenu calls it every
	 * five ticks between pitches: 0, then 1, 4 or 2 by spinY. These are the inset's own
	 * animations: 0 to 2 are the frames updateHudData picks, 4 is the closing one that
	 * updateSelectMenu waits for before clearing objectsReady.
	 */
	private static void setPose(int pose) {
		queueAnim(objectOrder, pose, false);
	}

	/**
	 * One-argument form of setSpritesActive(boolean, boolean): runners in slots 10 to 13 get the
	 * chase flag (active) or lose it when in state 3, without forcing their state.
	 */
	private static void setSpritesActive(boolean active) {
		setSpritesActive(active, false);
	}
