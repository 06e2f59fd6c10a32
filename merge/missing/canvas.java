	// Key events feed the input masks that readInput hands to the frame.
	protected void keyPressed(int keyCode) {
		setInputFlag(keyToFlag(keyCode), 1);
	}

	protected void keyReleased(int keyCode) {
		setInputFlag(keyToFlag(keyCode), 0);
	}

	// Covered by another screen: the run loop pauses the game on its next pass.
	protected void hideNotify() {
		keyLocked = true;
	}

	// Shown again: the next frame redraws the whole screen.
	protected void showNotify() {
		hidden = true;
	}
