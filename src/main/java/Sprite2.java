import javax.microedition.lcdui.Graphics;

/**
 * A unit of the game world: the ball, a fielder, a runner, the batter or pitcher of the pitching
 * view, or an invisible camera anchor. Positions, velocities and heights are in 1/128 pixel.
 *
 * Kinds (first constructor argument): 0 ball, 1..9 fielders by position number (1 pitcher, 2
 * catcher, 3 first base ... 9 right field), 10 runner, 14 batter, 15 pitcher of the pitching
 * view, 17 camera anchor. Kinds 0..9, 14 and 15 are kept in GameCanvas.drawList at the index of
 * their kind, runners in the first free slot of 10..13; other kinds are not listed.
 *
 * Runners move along the base paths: progress counts 128 per base (0 home, 128 first, 256
 * second, 384 third, 512 home again). A runner's base is the one it stands on or runs to: 1..3,
 * and 4 for home, where the batter-runner starts.
 */
public class Sprite2 {
	private static final int BALL = 0;
	private static final int RUNNER = 10;
	private static final int BATTER = 14;
	private static final int PITCHER = 15;

	/** World position of home, first, second, third and home again, in 1/128 pixel. */
	private static final int[] BASE_X = { 80640, 108288, 80640, 52992, 80640 };
	private static final int[] BASE_Y = { 57600, 48256, 39040, 48256, 57600 };
	/** Length of one base path (home to first), in 1/128 pixel. */
	private static final int BASE_PATH = 29184;
	/** Pull on the ball's vertical velocity per update. */
	private static final int GRAVITY = 128;
	/** A fielder closer than this to a low ball catches it. */
	private static final int CATCH_RANGE = 1536;

	// ---- state shared by all units ----

	/** Landing or aim point of the ball, in 1/128 pixel (the marker and the fielders go there). */
	public static int targetX;
	public static int targetY;
	/** Height of the ball above the ground and its vertical velocity. */
	public static int height;
	public static int velZ;
	/** Ball trail: (size, x, y) triplets in world pixels, written round robin; +3 per point. */
	public static int[] trailPoints = new int[21];
	public static int trailCounter;
	/** Swing window, counted in frames of the pitching view from the pitch. */
	public static int timingCounter;
	public static int timingStart;
	public static int timingEnd;
	/**
	 * Runners on the field: each unit made counts those listed and not scored or out, the play
	 * code counts down the ones it takes off, and GameCanvas.clearFlyers empties the field.
	 */
	public static int runnerCount;
	/** Updates of the ball since the play code last cleared it. */
	public static int frameCount;
	/** Runs scored during the current at bat; credited to the batter when it ends. */
	public static int stepCounter;
	/** Frames the current play waits for; the two fielder waves return at half and at all of it. */
	public static int waitTicks;
	/** Pitch break: added to the ball's velocity for driftTime more updates. */
	public static int driftX;
	public static int driftY;
	public static int driftTime;
	/** Speed given to a thrown ball that has none of its own, and its saved copy. */
	public static int pitchSpeed = 2560;
	public static int savedSpeed;
	/** Where the ball is put back to at the start of a play. */
	public static int startX;
	public static int startY;
	/** The focused fielder, the one GameCanvas.focusUnit gives the ball; null after the pitch. */
	public static Sprite2 target;
	/** Batting team of the current play. */
	public static int team;
	/** Values the play code keeps here between its steps. */
	public static int comboLevel;
	public static boolean turnStarted;
	public static int scrollStep;
	public static int displayCount;
	public static String pendingText;
	public static boolean roundActive;
	public static boolean roundReset;
	/** timingCounter when the batter swung at the current pitch, -1 before a swing. */
	private static int swingAt = -1;
	/** Base (1..4) the ball is thrown to, -1 back to the pitcher (the play is over), 0 neither. */
	private static int throwBase;
	/** The hit ball has just touched the ground for the first time. */
	private static boolean landed;
	/** Height the ball must clear at the fence for a home run. */
	private static final int FENCE_HEIGHT = 1536;

	// ---- one unit ----

	public int kind;
	/** Index in GameCanvas.drawList, -1 when not listed. */
	public int slot = -1;
	public int x;
	public int y;
	public int velX;
	public int velY;
	/** Speed of its own moves, in 1/128 pixel per update. */
	public int speed;
	public int state;
	public int flags;
	public boolean visible;
	public boolean enabled;
	/** Animation state, in the layout GameCanvas's anim functions use; null for kinds with no sprite. */
	public int[] anim;
	/** Frames left before it acts again. */
	public int timer;
	public int action;
	/** 0 faces right (batter on the left side), 1 faces left. */
	public int facing;
	public int playerId;
	/** Place in the batting order. */
	public int order;
	public int base;
	public int targetBase;
	public int progress;
	/** 0 none, 1 forward, 2 back, 3 hold. */
	public int direction;
	/** Base being run to while between bases, 0 while standing on one. */
	public int status;
	public boolean chasing;
	public boolean hasBall;
	public boolean focused;
	public boolean highlighted;
	public boolean controlled;
	public boolean finished;
	public int power;
	/** Pitches thrown. */
	public int actionCount;
	/** Hit distance of the ball, in pixels from home plate. */
	public int distance;
	public int homeX;
	public int homeY;
	/** Occupancy bit of its base (1 << base), sprite id and frame given by the play code. */
	public int maskBit;
	public int spriteId;
	public int spriteFrame;

	private int destX;
	private int destY;
	private boolean moving;
	/** The batter-runner has reached a base: its at bat is over. */
	private boolean batted;

	/**
	 * @param kind see the class comment
	 * @param x start position; with both 0 and a base, the unit stands on that base
	 * @param y start position
	 * @param base base a runner starts on (0 for home or for other kinds)
	 * @param speed speed of its moves, 1/128 pixel per update
	 * @param enabled whether it is updated
	 * @param visible whether it is drawn
	 */
	public Sprite2(int kind, int x, int y, int base, int speed, boolean enabled, boolean visible) {
		this.kind = kind;
		this.x = homeX = destX = x;
		this.y = homeY = destY = y;
		this.speed = speed;
		this.enabled = enabled;
		this.visible = visible;
		// Sprite layer by kind: ball 5, fielders 3, runner 4, batter 1, pitcher 0. Other kinds,
		// such as the camera anchor, get no animation array, so every use of anim checks for null.
		int layer = kind == BALL ? 5 : kind < RUNNER ? 3 : kind == RUNNER ? 4 : kind == BATTER ? 1 : kind == PITCHER ? 0 : -1;
		if (layer >= 0) {
			anim = new int[14];
			anim[1] = layer;
			anim[9] = anim[10] = anim[11] = anim[12] = anim[13] = 1;
		}
		spawn();
		// Both coordinates 0 means "no position given". Only then does a positive base put the
		// unit on that base.
		if (base > 0 && x == 0 && y == 0) {
			placeAt(base);
		} else if (kind == RUNNER) {
			// Made at home plate: the batter becomes a runner, with the batter's player and speed.
			this.base = targetBase = 4;
			if (GameCanvas.leadObject != null && GameCanvas.textOffsets != null) {
				playerId = GameCanvas.leadObject.playerId;
				order = GameCanvas.leadObject.order;
				setStat(GameCanvas.textOffsets[playerId][13]);
			}
		}
	}

	/** Lists it in GameCanvas.drawList if it is not yet; a new runner is counted. */
	public void spawn() {
		if (GameCanvas.drawList == null) {
			GameCanvas.drawList = new Sprite2[16];
		}
		if (slot < 0) {
			if (kind == RUNNER) {
				// A free slot, else one of a runner who has scored or is out.
				for (int i = 10; i < 14 && slot < 0; i++) {
					if (GameCanvas.drawList[i] == null) {
						slot = i;
					}
				}
				for (int i = 10; i < 14 && slot < 0; i++) {
					// 0x2000 marks a runner who has scored or is out. His slot is taken over and
					// he is unlisted (slot -1). If no slot qualifies, the new runner stays
					// unlisted.
					if ((GameCanvas.drawList[i].flags & 0x2000) != 0) {
						GameCanvas.drawList[i].slot = -1;
						slot = i;
					}
				}
			} else if (kind < RUNNER || kind == BATTER || kind == PITCHER) {
				slot = kind;
			}
		}
		if (slot >= 0) {
			GameCanvas.addActor(this);
		}
		// Every unit made recounts the runners (the loaders make the fielders after emptying the
		// runners' slots).
		runnerCount = 0;
		for (int i = 10; i < 14; i++) {
			if (GameCanvas.drawList[i] != null && (GameCanvas.drawList[i].flags & 0x2000) == 0) {
				runnerCount++;
			}
		}
		// A runner listed again after moving along the path is put back at the point its progress
		// gives.
		if (kind == RUNNER && progress > 0) {
			placeOnPath();
		}
	}

	/** Takes it out of play: off the list, not updated, not drawn. */
	public void remove() {
		if (slot >= 0 && GameCanvas.drawList != null && GameCanvas.drawList[slot] == this) {
			GameCanvas.drawList[slot] = null;
		}
		slot = -1;
		enabled = false;
		visible = false;
		moving = false;
	}

	/** Stops it where it is and drops its running orders; the ball goes back to its home point. */
	public void reset() {
		velX = velY = 0;
		moving = false;
		chasing = false;
		hasBall = false;
		timer = 0;
		action = 0;
		direction = 0;
		state = 0;
		status = 0;
		if (kind == BALL) {
			distance = 0;
			velZ = 0;
			height = 0;
			driftTime = 0;
			trailCounter = 0;
			// Clears 0x1 (in the air), 0x100 (hit ball) and 0x400 (dead ball).
			flags &= ~0x501;
			// A home point of 0, 0 means none: the ball stays where it is.
			if (homeX != 0 || homeY != 0) {
				x = homeX;
				y = homeY;
			}
		}
		destX = x;
		destY = y;
	}

	public void clearFlags(int mask) {
		flags &= ~mask;
	}

	/** Walks (or flies) to x, y at its speed; update stops it there. */
	public void moveTo(int x, int y) {
		// A unit with no speed of its own, such as the thrown ball with speed 0, moves at
		// pitchSpeed.
		moveAt(x, y, speed > 0 ? speed : pitchSpeed);
	}

	/** moveTo at speed s. */
	private void moveAt(int x, int y, int s) {
		destX = x;
		destY = y;
		int dx = x - this.x;
		int dy = y - this.y;
		// Squares are taken in double because dx * dx of world coordinates can pass the int range.
		double d = Math.sqrt((double) dx * dx + (double) dy * dy);
		if (d < 1) {
			velX = velY = 0;
			moving = false;
			return;
		}
		velX = (int) ((double) dx * s / d);
		velY = (int) ((double) dy * s / d);
		moving = true;
		if (kind == BALL) {
			// The swing window closes on the frames around the ball's arrival.
			int frames = (int) (d / s);
			timingCounter = 0;
			timingStart = frames - 2;
			timingEnd = frames + 1;
		}
	}

	/** Puts it at x, y at once, standing, shown and updated. */
	public void spawnAt(int x, int y) {
		this.x = destX = x;
		this.y = destY = y;
		velX = velY = 0;
		moving = false;
		visible = true;
		enabled = true;
	}

	/** Puts it at x, y for a play with batting team t. */
	public void setStart(int x, int y, int t) {
		spawnAt(x, y);
		team = t;
	}

	/** Sends it to x, y for a play with batting team t. */
	public void setEnd(int x, int y, int t) {
		moveTo(x, y);
		team = t;
	}

	/** Sets the action and queues its animation (animation number = action). */
	public void setAction(int action) {
		this.action = action;
		if (anim != null) {
			GameCanvas.queueAnim(anim, action, false);
		}
	}

	/** Sets the state and queues the animation of that number. */
	public void setState(int state, boolean looping) {
		this.state = state;
		if (anim != null) {
			GameCanvas.queueAnim(anim, state, looping);
		}
	}

	/** Ends the current animation: back to the looping stance, animation 1. */
	public void stopAnim() {
		if (anim != null) {
			GameCanvas.queueAnim(anim, 1, true);
		}
	}

	/** Whether its animation has played out; a unit whose sprite layer is released (as the batter's and pitcher's are at the end of a match) has none. */
	public boolean isFinished() {
		return hasSprite() && GameCanvas.isAnimFinished(anim);
	}

	/** Whether it has an animation on a loaded sprite layer. */
	private boolean hasSprite() {
		return anim != null && GameCanvas.animations[anim[1]] != null;
	}

	/** Mirrors the sprite to face the way it moves. */
	public void turnFlag() {
		if (velX < 0) {
			facing = 1;
		} else if (velX > 0) {
			facing = 0;
		}
		if (anim != null) {
			// Bit 0 of anim[8] is the mirror flag. The other bits are kept.
			anim[8] = (anim[8] & ~1) | facing;
		}
	}

	/** Whether the ball is live: shown, moving on and not called dead. */
	public boolean isInPlay() {
		return enabled && visible && (flags & 0x400) == 0;
	}

	public boolean isOnScreen() {
		int px = (x >> 7) - GameCanvas.playerLane;
		// The ball is drawn up by its height, so its screen test uses y - height. The screen is
		// 176 by 220 pixels.
		int py = ((kind == BALL ? y - height : y) >> 7) - GameCanvas.playerLap;
		return px >= 0 && px < 176 && py >= 0 && py < 220;
	}

	/** Distance from x, y (1/128 pixel) to this unit, in pixels. */
	public int distanceTo(int x, int y) {
		// Shifting to pixels before squaring keeps dx * dx within int.
		int dx = (x - this.x) >> 7;
		int dy = (y - this.y) >> 7;
		return (int) Math.sqrt((double) (dx * dx + dy * dy));
	}

	/** The batter comes up: the batting team's player at the current place in the order. */
	public void advance() {
		int t = GameCanvas.awayScore;
		order = GameCanvas.pathFlags[t];
		// Each team has 20 rows in textOffsets, starting at t * 20.
		playerId = t * 20 + GameCanvas.teamStats[t][order];
		// Column 15 of a player's record is its one-bit batting side.
		facing = GameCanvas.textOffsets[playerId][15] & 1;
	}

	/** Brings its sprite in line with the unit: mirroring by facing, position on screen. */
	public void refresh() {
		if (anim != null) {
			anim[8] = (anim[8] & ~1) | (facing & 1);
			anim[2] = (x >> 7) - GameCanvas.playerLane;
			anim[3] = (y >> 7) - GameCanvas.playerLap;
		}
	}

	/** A fielder takes fielding position pos: the fielding team's player listed for it. */
	public void assignSlot(int pos) {
		int t = GameCanvas.homeScore;
		for (int i = 0; i < 9; i++) {
			// penaltyOrder[9..17] holds the fielding position of batting places 0..8. If no place
			// matches pos, order and playerId are left as they were.
			if (GameCanvas.penaltyOrder[i + 9] == pos) {
				order = i;
				playerId = t * 20 + GameCanvas.teamStats[t][i];
				return;
			}
		}
	}

	/** Running speed from a player's speed rating (0..31). */
	public void setStat(int rating) {
		speed = ratingSpeed(rating);
	}

	private static int ratingSpeed(int rating) {
		// Rating 0 gives 768 and rating 31 gives 1760.
		return 768 + (rating << 5);
	}

	/** A runner stands on base b (1..3, 4 home) with no orders. */
	public void placeAt(int b) {
		base = targetBase = b;
		// placeAt(4) sets progress 512, which is home again. The batter-runner made at home keeps
		// progress 0 with base 4.
		progress = b << 7;
		state = 0;
		status = 0;
		direction = 0;
		velX = velY = 0;
		moving = false;
		placeOnPath();
	}

	/**
	 * A runner's base while it runs; standing, the base it is forced to (the batter at home is
	 * forced to first, and each runner whose bases behind are all taken while he is; a runner
	 * come home is not the batter), else 0.
	 */
	public int getStatus() {
		if (kind != RUNNER || status != 0 || (flags & 0x2000) != 0) {
			return status;
		}
		// Progress 0..127 gives 0 (home), 128..255 gives 1, and so on. A runner is forced only
		// when every base behind him holds another runner.
		int b = progress >> 7;
		for (int i = b - 1; i > 0; i--) {
			if (GameCanvas.findRunnerAt(i, this) == null) {
				return 0;
			}
		}
		// At home (b 0) this gives 1, the batter's force to first. On a base, the force holds only
		// while the batter has not yet left home.
		return b > 0 && (GameCanvas.eventObject == null || GameCanvas.eventObject.progress > 0) ? 0 : b + 1;
	}

	public int getDirection() {
		return direction;
	}

	/** Orders a runner: 1 runs to the next base, 2 back to the last one, 3 holds where it is. */
	public void setDirection(int d) {
		direction = d;
		if (d == 1) {
			// Running forward goes to the base after the last one passed, never past home (4).
			targetBase = Math.min((progress >> 7) + 1, 4);
		} else if (d == 2) {
			// Between bases, progress >> 7 is the base behind. Standing on a base, it is that base
			// itself, so the runner stays.
			targetBase = Math.max(progress >> 7, 1);
		} else {
			targetBase = base;
		}
		// State 1 is turned into a run (state 2) on the runner's next update.
		state = 1;
		enabled = true;
	}

	/** Base a fielder covers or throws to. */
	public int getTargetId() {
		return targetBase;
	}

	/** A runner crosses the plate: the run counts for the at bat and the runner leaves play. */
	public void onScored() {
		stepCounter++;
		base = targetBase = 4;
		progress = 512;
		state = 0;
		status = 0;
		chasing = false;
		flags |= 0x2000;
		placeOnPath();
	}

	/** The first wave of fielders (1..6) goes back at this frame of the play, the second (7..9) at the next. */
	public static int firstWaveFrame() {
		return waitTicks >> 1;
	}

	public static int secondWaveFrame() {
		return waitTicks;
	}

	/** One frame: waits out its timer, then moves, runs the bases, flies or chases the ball. */
	public void update() {
		// The flag is static, so the first unit updated after a walk releases the forced runners
		// and clears it.
		if (roundReset) {
			// A walk (GameCanvas.awardWalk): the runners it forces on take their base.
			roundReset = false;
			for (int i = 10; i < 14; i++) {
				Sprite2 r = GameCanvas.drawList[i];
				if (r != null && (r.flags & 0x1000) != 0) {
					r.enabled = true;
				}
			}
		}
		// A pickoff (GameCanvas.startPickoff): the pitcher given the ball throws it to the base he
		// is sent toward (the player's key) or else to the one his action names (the
		// computer's, the base the lead runner makes for). On a steal (GameCanvas.settleTakenPitch) the
		// catcher with the ball throws it to the base the runner steals.
		if (focused && (kind == 1 || hasBall)) {
			int b = hasBall ? targetBase : action;
			for (int i = 1; i < 5; i++) {
				// A unit already walking to a base throws to that base instead.
				if (moving && destX == BASE_X[i] && destY == BASE_Y[i]) {
					b = i;
				}
			}
			focused = chasing = moving = false;
			GameCanvas.thirdObject.reset();
			GameCanvas.thirdObject.state = 10;
			throwTo(this, b);
			// Keeps the play alive until the throw arrives.
			GameCanvas.kickSpeed = 2000;
		}
		if (timer > 0) {
			timer--;
			return;
		}
		if (kind == RUNNER) {
			runBases();
			// GameCanvas ends the play once its idle timer (kickSpeed) runs out: a running
			// runner, a hit ball still moving and a throw to a base hold it.
			if (state == 2) {
				GameCanvas.kickSpeed = 2000;
			}
		} else {
			if (chasing && kind < RUNNER && kind != BALL) {
				chaseBall();
			}
			if (moving) {
				step();
			}
			if (kind == BALL) {
				fly();
				// GameCanvas.updateHitTransition sets state 9 on a hit ball and updates it once: it leaves
				// home plate, pulled or pushed by how early or late the swing was. Its lift grows
				// with the batter's ratings 11 and 12 (the derby's batter is its matchLength) and
				// halves for each frame the swing was off the middle of the window.
				if (state == 9) {
					state = 10;
					enabled = true;
					flags |= 0x101;
					roundActive = false;
					comboLevel = 0;
					throwBase = 0;
					landed = false;
					startRunners();
					// Frames between the swing and the middle of the window. With window 46..49
					// the middle is 47, so a swing at 46 is off by -1.
					int off = swingAt - (timingStart + timingEnd) / 2;
					short[] bat = GameCanvas.textOffsets[GameCanvas.dialogX == 5 ? GameCanvas.matchLength : GameCanvas.leadObject.playerId];
					// The angle is in radians: 0.3 per frame off, plus a random -0.225..0.225
					// (nextInt() % 10 runs -9..9). Angle 0 sends the ball straight up the screen.
					double a = off * 0.3 + (GameCanvas.effectRandom.nextInt() % 10) / 40.0;
					velX = (int) (scrollStep * Math.sin(a));
					velY = (int) (-scrollStep * Math.cos(a));
					// + binds tighter than << and >>, so the ratings sum is shifted by 5 and the
					// whole lift is shifted by |off|. For example, 512 + 300 + (10 + 12) * 32 =
					// 1516 when on time, and 758 one frame off.
					velZ = 512 + Math.abs(GameCanvas.effectRandom.nextInt() % 1024) + (bat[11] + bat[12] << 5) >> Math.abs(off);
				}
				if (state == 10 && (flags & 0x400) == 0) {
					playBall();
				}
				// The idle timer is held for a live hit ball still in the air or moving, or while
				// a throw to a base is under way.
				if ((flags & 0x500) == 0x100 && ((flags & 1) != 0 || velX != 0 || velY != 0 || moving) || throwBase > 0) {
					GameCanvas.kickSpeed = 2000;
				}
			}
			// The pitching view's pair plays only while it is set up: GameCanvas.startGameEndScene drops
			// it (leadObject, secondObject) when a match ends.
			boolean pitching = GameCanvas.secondObject != null && GameCanvas.leadObject != null;
			if (kind == PITCHER && pitching) {
				pitch();
			}
			// The player's batter swings (animation 4) at the pitch in flight on the confirm keys.
			if (kind == BATTER && pitching && GameCanvas.soundEnabled && GameCanvas.secondObject.state == 2 && swingAt < 0
					&& (GameCanvas.cornerCount & 0x400040) != 0) {
				swingAt = timingCounter;
				GameCanvas.queueAnim(anim, 4, false);
			}
			// The batter's walk to the plate (animation 0, played once) ends in the stance, which
			// GameCanvas.updatePitcherIntro waits for.
			if (kind == BATTER && anim[5] == 0 && anim[10] == 0 && isFinished()) {
				stopAnim();
			}
		}
		turnFlag();
	}

	/**
	 * The pitcher of the pitching view. State 1 (set by GameCanvas when the pitch is chosen) winds
	 * up with animation 4 and lets the ball go on its frame 5 toward the aim point Sprite2.targetX,
	 * targetY: state 2, the swing window opens. Once the ball is home and the window has closed the
	 * pitch is settled: a swing inside the window is a hit (GameCanvas.startHitTransition), anything else
	 * a strike (team 1: in the zone or swung at) or a ball for GameCanvas.settleTakenPitch.
	 */
	private void pitch() {
		Sprite2 ball = GameCanvas.thirdObject;
		if (state == 1) {
			if (anim[5] != 4 && anim[6] != 4) {
				GameCanvas.queueAnim(anim, 4, false);
			} else if (anim[5] == 4 && anim[7] == 5) {
				state = 2;
				finished = false;
				swingAt = -1;
				ball.reset();
				// The ball appears 3072 (24 pixels) above the pitcher.
				ball.spawnAt(x, y - 3072);
				ball.speed = 320;
				ball.moveTo(targetX, targetY);
			}
		} else if (state == 2 && !ball.moving && timingCounter > timingEnd) {
			// The computer batter swings at about half the pitches, inside the window.
			if (!GameCanvas.soundEnabled && Math.abs(GameCanvas.effectRandom.nextInt() % 2) == 0) {
				// The swing frame is timingStart plus 0..5. The window spans 4 frames, so 4 of
				// these 6 values are hits.
				swingAt = timingStart + Math.abs(GameCanvas.effectRandom.nextInt() % 6);
			}
			state = 4;
			finished = true;
			ball.speed = 0;
			if (swingAt >= timingStart && swingAt <= timingEnd) {
				GameCanvas.startHitTransition(true);
			} else {
				// The box 8640..13888 by 15872..22528 is the strike zone. A swing outside the
				// window is a strike wherever the pitch was.
				team = swingAt >= 0 || targetX >= 8640 && targetX <= 13888 && targetY >= 15872 && targetY <= 22528 ? 1 : 0;
				ball.visible = false;
				// A runner still running for a base steals (GameCanvas.findStealingRunner): the catcher
				// has the pitch, the fielder GameCanvas.findFielderWithBall gives settleTakenPitch, and
				// that base to throw to; he is in the play, as a fielder sent for the ball is.
				Sprite2 thief = GameCanvas.findStealingRunner();
				Sprite2 catcher = GameCanvas.drawList[2];
				// Without a steal, the catcher's hasBall is cleared so no throw follows.
				catcher.hasBall = thief != null;
				if (thief != null) {
					catcher.targetBase = thief.targetBase;
					catcher.enabled = true;
				}
				GameCanvas.settleTakenPitch();
			}
		}
	}

	/** Shows it this frame: its animation goes on the draw list at its screen position. */
	public void draw(Graphics g) {
		if (!hasSprite()) {
			return;
		}
		boolean flying = kind == BALL && (flags & 1) != 0;
		anim[2] = (x >> 7) - GameCanvas.playerLane;
		anim[3] = ((kind == BALL ? y - height : y) >> 7) - GameCanvas.playerLap;
		// Lower units are drawn over higher ones; a ball in the air over everything.
		GameCanvas.insertSprite(anim, flying ? 0x7fff : y >> 7);
	}

	private void step() {
		long dx = destX - x;
		long dy = destY - y;
		// There within one step, or the step would go past it.
		if (dx * dx + dy * dy <= (long) velX * velX + (long) velY * velY || dx * velX + dy * velY <= 0) {
			x = destX;
			y = destY;
			velX = velY = 0;
			moving = false;
		} else {
			x += velX;
			y += velY;
		}
	}

	private void runBases() {
		if (state == 1 && (flags & 0x1000) != 0) {
			// Forced on by a walk (GameCanvas.resetSprites): one base; the batter's turn is
			// already over.
			flags &= ~0x1000;
			targetBase = Math.min((progress >> 7) + 1, 4);
			batted = true;
		}
		if (state == 1) {
			state = 2;
			// Clears 0x4, the standing-on-base mark that arrive sets.
			flags &= ~4;
		}
		if (state != 2) {
			// At home, a run GameCanvas.scoreRun holds (the ball not yet down or caught, or
			// runners still running who could make the third out) counts once it lets it.
			if (state == 0 && progress == 512 && (flags & 0x2000) == 0) {
				GameCanvas.scoreRun(this, false);
			}
			return;
		}
		int goal = targetBase << 7;
		// Progress per update is the share of a base path that speed covers, at least 1. For
		// example, speed 1280 gives 5, so about 26 updates per base; speed 768 gives 3, so about
		// 43.
		int stepSize = Math.max(1, (speed << 7) / BASE_PATH);
		int oldX = x;
		int oldY = y;
		// base already names the base being run to while still on the way.
		base = targetBase;
		if (progress < goal) {
			progress = Math.min(progress + stepSize, goal);
		} else if (progress > goal) {
			progress = Math.max(progress - stepSize, goal);
		}
		placeOnPath();
		// The step is kept as velocity so that turnFlag faces the runner the way it runs.
		velX = x - oldX;
		velY = y - oldY;
		if (progress == goal) {
			state = 0;
			direction = 0;
			status = 0;
			arrive();
		} else {
			status = targetBase;
		}
	}

	/**
	 * A runner reaches its base: home scores (GameCanvas.scoreRun), the batter's first base
	 * ends his at bat, and the computer's runners go on while the ball is loose in the outfield.
	 */
	private void arrive() {
		// Standing on its base (GameCanvas.waitForWalk waits for the walked batter's).
		flags |= 4;
		if (this == GameCanvas.eventObject) {
			// comboLevel keeps the farthest base the batter-runner has reached in this play.
			comboLevel = Math.max(comboLevel, base);
			if (!batted) {
				batted = true;
				GameCanvas.nextBatter();
			}
		}
		if (progress == 512) {
			GameCanvas.scoreRun(this, false);
			return;
		}
		Sprite2 ball = GameCanvas.thirdObject;
		if (!GameCanvas.soundEnabled && base < 4 && ball.state == 10 && throwBase <= 0 && !ball.moving && GameCanvas.findFielderWithBall() == null
				&& ball.distanceTo(BASE_X[0], BASE_Y[0]) > 400) {
			setDirection(1);
		}
	}

	private void placeOnPath() {
		int p = Math.max(0, Math.min(progress, 512));
		int i = Math.min(p >> 7, 3);
		int f = p - (i << 7);
		// Linear step between the two bases. For example, progress 192 gives i 1 and f 64, so x =
		// 108288 + (-27648 * 64 >> 7) = 94464. Capping i at 3 puts progress 512 on home.
		x = destX = BASE_X[i] + ((BASE_X[i + 1] - BASE_X[i]) * f >> 7);
		y = destY = BASE_Y[i] + ((BASE_Y[i + 1] - BASE_Y[i]) * f >> 7);
	}

	private void chaseBall() {
		Sprite2 ball = GameCanvas.thirdObject;
		if (ball == null) {
			return;
		}
		// Fielders hold while the ball is thrown (moving) or dead.
		if (ball.moving || (ball.flags & 0x400) != 0) {
			return;
		}
		boolean air = (ball.flags & 1) != 0;
		int tx = air ? targetX : ball.x;
		int ty = air ? targetY : ball.y;
		// The path is worked out again only when the target has shifted more than 256 (2 pixels)
		// or the fielder has stopped.
		if (Math.abs(tx - destX) > 256 || Math.abs(ty - destY) > 256 || !moving) {
			// A fielder runs at the speed of his player's rating, as a runner does.
			moveAt(tx, ty, ratingSpeed(GameCanvas.textOffsets[playerId][13]));
		}
		// height is the ball's height (static). A catch needs it below 2560 (20 pixels) and the
		// ball within 12 pixels on each axis.
		if (height < 2560 && Math.abs(ball.x - x) < CATCH_RANGE && Math.abs(ball.y - y) < CATCH_RANGE) {
			// Caught before it touched the ground: the batter is out and the runners go back.
			boolean fly = air && ball.distance == 0 && (ball.flags & 0x100) != 0;
			hasBall = true;
			chasing = false;
			velX = velY = 0;
			moving = false;
			ball.velX = ball.velY = 0;
			ball.flags &= ~1;
			height = velZ = 0;
			roundActive = true;
			if (fly && GameCanvas.dialogX != 5 && GameCanvas.eventObject != null) {
				GameCanvas.putOutBatter();
				for (int i = 10; i < 14; i++) {
					Sprite2 r = GameCanvas.drawList[i];
					if (r != null && r.state == 2 && (r.flags & 0x2000) == 0) {
						r.setDirection(2);
					}
				}
			}
			// In the derby a caught ball is not thrown on.
			if (GameCanvas.dialogX != 5) {
				throwBall(this);
			}
		}
	}

	/**
	 * At the hit the batter runs for first, and so does every runner he forces on (all the bases
	 * behind it taken); the computer's runners all go.
	 */
	private static void startRunners() {
		boolean forced = true;
		for (int b = 1; b < 4; b++) {
			Sprite2 r = GameCanvas.findRunnerAt(b, GameCanvas.eventObject);
			forced &= r != null;
			if (r != null && r.speed > 0 && (forced || !GameCanvas.soundEnabled)) {
				r.setDirection(1);
			}
		}
		Sprite2 batter = GameCanvas.eventObject;
		if (batter != null && batter.slot > 0 && batter.speed > 0) {
			batter.setDirection(1);
		}
	}

	/** The fielder nearest to where the ball comes down goes for it. */
	private static void sendFielder() {
		Sprite2 best = GameCanvas.findNearestInRange(targetX, targetY, 1, 9);
		best.chasing = true;
		best.enabled = true;
	}

	/**
	 * A fielder with the ball throws it to the base the lead runner still running makes for; with
	 * no runner running it goes back to the pitcher.
	 */
	private static void throwBall(Sprite2 from) {
		Sprite2 lead = null;
		for (int i = 10; i < 14; i++) {
			Sprite2 r = GameCanvas.drawList[i];
			if (r != null && r.state == 2 && r.direction == 1 && (r.flags & 0x2000) == 0
					&& (lead == null || r.targetBase > lead.targetBase)) {
				lead = r;
			}
		}
		throwTo(from, lead != null ? lead.targetBase : -1);
	}

	/** A fielder with the ball throws it to base b (1..4), or with -1 back to the pitcher. */
	private static void throwTo(Sprite2 from, int b) {
		Sprite2 ball = GameCanvas.thirdObject;
		Sprite2 pitcher = GameCanvas.drawList[1];
		from.hasBall = false;
		ball.spawnAt(from.x, from.y);
		// Speed 0 makes moveTo use pitchSpeed.
		ball.speed = 0;
		height = velZ = 0;
		throwBase = b;
		ball.moveTo(b > 0 ? BASE_X[b] : pitcher.x, b > 0 ? BASE_Y[b] : pitcher.y);
	}

	/**
	 * The hit ball in play. GameCanvas.scaleValue tells where it is: 127 fair inside the fence,
	 * 3 and 0 beyond it, 2 foul territory, 4 and 1 the foul walls and beyond. It clears the fence
	 * in the air for a home run, bounces back off the fence and the walls, lands fair or foul, and
	 * a throw that reaches its base puts out the runner still running there.
	 */
	private void playBall() {
		int r = GameCanvas.scaleValue(x, y);
		// A free ball outside fair (127) and foul (2) ground has met the fence or a wall.
		if (!moving && r != 127 && r != 2) {
			if ((flags & 1) != 0 && distance == 0 && height > FENCE_HEIGHT && (r == 3 || r == 0)) {
				GameCanvas.startHomeRun();
				return;
			}
			// The last step is undone so that the ball leaves the wall from outside it.
			x -= velX;
			y -= velY;
			int[] n = GameCanvas.surfaceNormal(x, y);
			// With n of length 128 this is v - 2(v·n̂)n̂, a mirror off the surface, and the result
			// is halved.
			int dot = (velX * n[0] + velY * n[1]) >> 7;
			velX = (velX - (dot * n[0] >> 6)) / 2;
			velY = (velY - (dot * n[1] >> 6)) / 2;
		}
		if (landed) {
			landed = false;
			// Foul; in the derby any ball that comes down in the park is an out as well.
			if (r == 2 || r == 4 || r == 1 || GameCanvas.dialogX == 5) {
				foul();
				return;
			}
			roundActive = true;
		}
		// The computer fields for the player's batter, and for the player with the fielding option
		// at 1 (pathDirection; at 0 updateFieldPlay leaves it to a key): the nearest fielder goes
		// for a loose ball. The derby has no fielders.
		if ((GameCanvas.soundEnabled || GameCanvas.pathDirection == 1) && GameCanvas.dialogX != 5 && throwBase == 0 && GameCanvas.findChasingFielder() == 0
				&& GameCanvas.findFielderWithBall() == null) {
			sendFielder();
		}
		if (throwBase > 0 && !moving) {
			int b = throwBase;
			throwBase = 0;
			// The call at the base: out for a runner the throw beats there, else safe for one
			// standing on it.
			int call = GameCanvas.isRunnerHeldAt(b, null) ? 1 : 0;
			for (int i = 10; i < 14; i++) {
				Sprite2 runner = GameCanvas.drawList[i];
				if (runner != null && runner.state == 2 && runner.direction == 1 && runner.targetBase == b
						&& (runner.flags & 0x2000) == 0) {
					runner.out();
					call = 2;
				}
			}
			if (call > 0) {
				GameCanvas.showBaseCall(call);
			}
			// The ball then goes on to the next lead runner's base, or with -1 back to the
			// pitcher, after which no further call is made.
			throwBall(this);
		}
	}

	/**
	 * The ball lands foul (or short in the derby): the batter-runner leaves (GameCanvas counts him
	 * off when the play ends) and GameCanvas calls the strike.
	 */
	private void foul() {
		Sprite2 batter = GameCanvas.eventObject;
		if (batter != null && batter.slot > 0) {
			GameCanvas.heldSlot = batter.slot;
		}
		velX = velY = velZ = 0;
		GameCanvas.registerFoul(true);
	}

	/**
	 * A runner is put out: the batter before reaching base ends the at bat (GameCanvas.putOutBatter).
	 * Once the third out is made no one is.
	 */
	private void out() {
		// pageIndex above 2 means three outs.
		if (GameCanvas.pageIndex > 2) {
			return;
		}
		if (this == GameCanvas.eventObject && !batted) {
			GameCanvas.putOutBatter();
			return;
		}
		flags |= 0x2000;
		state = status = 0;
		visible = false;
		enabled = false;
		// The count never goes below 0, since clearFlyers may already have emptied it.
		if (runnerCount > 0) {
			runnerCount--;
		}
		GameCanvas.advanceRound(false);
	}

	private void fly() {
		frameCount++;
		if (driftTime > 0) {
			driftTime--;
			velX += driftX;
			velY += driftY;
		}
		// A ball moving to a point is moved by step(). Only a free ball is moved here.
		if (!moving) {
			x += velX;
			y += velY;
		}
		if ((flags & 1) != 0) {
			height += velZ;
			velZ -= GRAVITY;
			if (height <= 0) {
				height = 0;
				if ((flags & 0x100) != 0 && distance == 0) {
					distance = distanceTo(BASE_X[0], BASE_Y[0]);
					landed = true;
				}
				// Each bounce keeps a third of the fall; a small one ends the flight.
				velZ = -velZ / 3;
				velX -= velX >> 2;
				velY -= velY >> 2;
				if (velZ < GRAVITY * 4) {
					velZ = 0;
					flags &= ~1;
				}
			} else {
				predictLanding();
			}
		} else if ((flags & 0x100) != 0 && !moving) {
			// A hit ball rolling slows down and stops.
			velX -= velX >> 4;
			velY -= velY >> 4;
			if (Math.abs(velX) < 16 && Math.abs(velY) < 16) {
				velX = velY = 0;
			}
		}
		// A higher ball has a bigger dot: 6 plus 1 per 1024 of height, up to 12. For example,
		// height 3072 gives 9.
		int size = Math.min(12, 6 + (height >> 10));
		// trailCounter always steps by 3, so i is 0, 3, ..., 18 and i + 2 stays inside the 21
		// entries (7 points).
		int i = trailCounter % trailPoints.length;
		trailPoints[i] = size;
		trailPoints[i + 1] = x >> 7;
		trailPoints[i + 2] = (y - height) >> 7;
		trailCounter += 3;
	}

	/** Where the ball comes down if nothing stops it: the marker and the chasing fielders aim there. */
	private void predictLanding() {
		int h = height;
		int v = velZ;
		int t = 0;
		// Steps height the same way fly() does, for at most 512 updates. Drift and bounces are not
		// counted.
		while (h > 0 && t < 512) {
			h += v;
			v -= GRAVITY;
			t++;
		}
		targetX = x + velX * t;
		targetY = y + velY * t;
	}
}
