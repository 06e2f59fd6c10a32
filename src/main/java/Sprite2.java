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
 * second, 384 third, 512 home again).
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
	private static final int GRAVITY = 64;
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
	/** Runners created and not yet taken off by the play code (which counts them down). */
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
		int layer = kind == BALL ? 5 : kind < RUNNER ? 3 : kind == RUNNER ? 4 : kind == BATTER ? 1 : kind == PITCHER ? 0 : -1;
		if (layer >= 0) {
			anim = new int[14];
			anim[1] = layer;
			anim[9] = anim[10] = anim[11] = anim[12] = anim[13] = 1;
		}
		spawn();
		if (base > 0 && x == 0 && y == 0) {
			placeAt(base);
		}
	}

	/** Lists it in GameCanvas.drawList if it is not yet; a new runner is counted. */
	public void spawn() {
		if (GameCanvas.drawList == null) {
			GameCanvas.drawList = new Sprite2[16];
		}
		if (slot < 0) {
			if (kind == RUNNER) {
				for (int i = 10; i < 14; i++) {
					if (GameCanvas.drawList[i] == null) {
						slot = i;
						runnerCount++;
						break;
					}
				}
			} else if (kind < RUNNER || kind == BATTER || kind == PITCHER) {
				slot = kind;
			}
		}
		if (slot >= 0) {
			GameCanvas.drawList[slot] = this;
		}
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
			flags &= ~0x501;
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
		destX = x;
		destY = y;
		int s = speed > 0 ? speed : pitchSpeed;
		int dx = x - this.x;
		int dy = y - this.y;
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

	public boolean isFinished() {
		return anim != null && GameCanvas.isAnimFinished(anim);
	}

	/** Mirrors the sprite to face the way it moves. */
	public void turnFlag() {
		if (velX < 0) {
			facing = 1;
		} else if (velX > 0) {
			facing = 0;
		}
		if (anim != null) {
			anim[8] = (anim[8] & ~1) | facing;
		}
	}

	/** Whether the ball is live: shown, moving on and not called dead. */
	public boolean isInPlay() {
		return enabled && visible && (flags & 0x400) == 0;
	}

	public boolean isOnScreen() {
		int px = (x >> 7) - GameCanvas.playerLane;
		int py = ((kind == BALL ? y - height : y) >> 7) - GameCanvas.playerLap;
		return px >= 0 && px < 176 && py >= 0 && py < 220;
	}

	/** Distance from x, y (1/128 pixel) to this unit, in pixels. */
	public int distanceTo(int x, int y) {
		int dx = (x - this.x) >> 7;
		int dy = (y - this.y) >> 7;
		return (int) Math.sqrt((double) (dx * dx + dy * dy));
	}

	/** The batter comes up: the batting team's player at the current place in the order. */
	public void advance() {
		int t = GameCanvas.awayScore;
		order = GameCanvas.pathFlags[t];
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
			if (GameCanvas.penaltyOrder[i + 9] == pos) {
				order = i;
				playerId = t * 20 + GameCanvas.teamStats[t][i];
				return;
			}
		}
	}

	/** Running speed from a player's speed rating (0..31). */
	public void setStat(int rating) {
		speed = 768 + (rating << 5);
	}

	/** A runner stands on base b (1..3, 4 home) with no orders. */
	public void placeAt(int b) {
		base = targetBase = b;
		progress = b << 7;
		state = 0;
		status = 0;
		direction = 0;
		velX = velY = 0;
		moving = false;
		placeOnPath();
	}

	public int getStatus() {
		return status;
	}

	public int getDirection() {
		return direction;
	}

	/** Orders a runner: 1 runs to the next base, 2 back to the last one, 3 holds where it is. */
	public void setDirection(int d) {
		direction = d;
		if (d == 1) {
			targetBase = Math.min(base + 1, 4);
		} else if (d == 2) {
			targetBase = progress >> 7;
		} else {
			targetBase = base;
		}
		state = 1;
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
		if (timer > 0) {
			timer--;
			return;
		}
		if (kind == RUNNER) {
			runBases();
		} else {
			if (chasing && kind < RUNNER && kind != BALL) {
				chaseBall();
			}
			if (moving) {
				step();
			}
			if (kind == BALL) {
				fly();
				// GameCanvas.startBattle sets state 9 on a hit ball and updates it once: it leaves
				// home plate, pulled or pushed by how early or late the swing was.
				if (state == 9) {
					state = 10;
					enabled = true;
					flags |= 0x101;
					double a = (swingAt - (timingStart + timingEnd) / 2) * 0.3 + (GameCanvas.effectRandom.nextInt() % 10) / 40.0;
					velX = (int) (scrollStep * Math.sin(a));
					velY = (int) (-scrollStep * Math.cos(a));
					velZ = 640 + Math.abs(GameCanvas.effectRandom.nextInt() % 640);
				}
			}
			if (kind == PITCHER) {
				pitch();
			}
			// The player's batter swings (animation 4) at the pitch in flight on the confirm keys.
			if (kind == BATTER && GameCanvas.soundEnabled && GameCanvas.secondObject.state == 2 && swingAt < 0
					&& (GameCanvas.cornerCount & 0x400040) != 0) {
				swingAt = timingCounter;
				GameCanvas.queueAnim(anim, 4, false);
			}
			// The batter's walk to the plate (animation 0, played once) ends in the stance, which
			// GameCanvas.updateTurn waits for.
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
	 * pitch is settled: a swing inside the window is a hit (GameCanvas.beginRound), anything else
	 * a strike (team 1: in the zone or swung at) or a ball for GameCanvas.beginTurn.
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
				ball.spawnAt(x, y - 3072);
				ball.speed = 320;
				ball.moveTo(targetX, targetY);
			}
		} else if (state == 2 && !ball.moving && timingCounter > timingEnd) {
			// The computer batter swings at about half the pitches, inside the window.
			if (!GameCanvas.soundEnabled && Math.abs(GameCanvas.effectRandom.nextInt() % 2) == 0) {
				swingAt = timingStart + Math.abs(GameCanvas.effectRandom.nextInt() % 6);
			}
			state = 4;
			finished = true;
			ball.speed = 0;
			if (swingAt >= timingStart && swingAt <= timingEnd) {
				GameCanvas.beginRound(true);
			} else {
				team = swingAt >= 0 || targetX >= 8640 && targetX <= 13888 && targetY >= 15872 && targetY <= 22528 ? 1 : 0;
				ball.visible = false;
				GameCanvas.beginTurn();
			}
		}
	}

	/** Shows it this frame: its animation goes on the draw list at its screen position. */
	public void draw(Graphics g) {
		if (anim == null || GameCanvas.animations[anim[1]] == null) {
			return;
		}
		boolean flying = kind == BALL && (flags & 1) != 0;
		anim[2] = (x >> 7) - GameCanvas.playerLane;
		anim[3] = ((kind == BALL ? y - height : y) >> 7) - GameCanvas.playerLap;
		// Lower units are drawn over higher ones; a ball in the air over everything.
		GameCanvas.insertSprite(anim, flying ? 0x7fff : y >> 7);
	}

	private void step() {
		int dx = destX - x;
		int dy = destY - y;
		if (Math.abs(dx) <= Math.abs(velX) && Math.abs(dy) <= Math.abs(velY)) {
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
		if (state == 1) {
			state = 2;
		}
		if (state != 2) {
			return;
		}
		int goal = targetBase << 7;
		int stepSize = Math.max(1, (speed << 7) / BASE_PATH);
		int oldX = x;
		int oldY = y;
		if (progress < goal) {
			progress = Math.min(progress + stepSize, goal);
			base = progress >> 7;
		} else if (progress > goal) {
			progress = Math.max(progress - stepSize, goal);
		}
		placeOnPath();
		velX = x - oldX;
		velY = y - oldY;
		if (progress == goal) {
			base = targetBase;
			state = 0;
			direction = 0;
			status = 0;
		} else {
			status = targetBase;
		}
	}

	private void placeOnPath() {
		int p = Math.max(0, Math.min(progress, 512));
		int i = Math.min(p >> 7, 3);
		int f = p - (i << 7);
		x = destX = BASE_X[i] + ((BASE_X[i + 1] - BASE_X[i]) * f >> 7);
		y = destY = BASE_Y[i] + ((BASE_Y[i + 1] - BASE_Y[i]) * f >> 7);
	}

	private void chaseBall() {
		Sprite2 ball = GameCanvas.thirdObject;
		if (ball == null) {
			return;
		}
		boolean air = (ball.flags & 1) != 0;
		int tx = air ? targetX : ball.x;
		int ty = air ? targetY : ball.y;
		if (Math.abs(tx - destX) > 256 || Math.abs(ty - destY) > 256 || !moving) {
			moveTo(tx, ty);
		}
		if (height < 2560 && Math.abs(ball.x - x) < CATCH_RANGE && Math.abs(ball.y - y) < CATCH_RANGE) {
			hasBall = true;
			chasing = false;
			velX = velY = 0;
			moving = false;
			ball.velX = ball.velY = 0;
			ball.flags &= ~1;
			height = velZ = 0;
		}
	}

	private void fly() {
		frameCount++;
		if (driftTime > 0) {
			driftTime--;
			velX += driftX;
			velY += driftY;
		}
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
		}
		int size = Math.min(12, 6 + (height >> 10));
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
		while (h > 0 && t < 512) {
			h += v;
			v -= GRAVITY;
			t++;
		}
		targetX = x + velX * t;
		targetY = y + velY * t;
	}
}
