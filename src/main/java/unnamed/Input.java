package unnamed;

import portinglib.Framework;

public final class Input implements Scene {

	public static final int STATE_LOAD_LEVEL = 2;
	public static final int STATE_INIT_LEVEL = 3;
	public static final int STATE_RUNNING = 5;
	public static final int STATE_MENU = 7;
	public static final int STATE_COUNTDOWN = 8;
	private int state = -1;
	private int prevState;
	public int trackType;
	public int gameMode;
	/** Active vehicle array. */
	public Vehicle[] cars;
	public Level track;
	public int trackCode;
	public int playMode;
	/** One pit stop controller per AI car. */
	private PitStop[] pitStops;
	private Timer damageTimer;
	private Timer raceTimer;
	private Timer pitStopTimer;
	private Timer trafficTimer;
	private Timer finishTimer;
	private int damageLevel;
	private int damagedPart;
	public static final int[] levelTracks = {0, 1, 4, 2, 6, 3, 5};
	public static final int[] levelTrackNames = {160, 159, 161, 158, 162, 157, 163};
	public static final int[] arenaCarCounts = {5, 6, 7, 8};
	public static final int[] raceCarCounts = {5, 6, 7};
	public static final int[] levelCarCounts = {5, 5, 6, 6, 7, 7, 8, 8};
	/** Races per championship level (7 levels). */
	public static final int[] racesPerLevel = {2, 2, 3, 3, 4, 4, 4};
	public int carCount;
	private int playerRankUnused;
	/** Number of opponents not yet wrecked. */
	public int rivalsLeft;
	/** Number of opponents neither wrecked nor finished. */
	private int rivalsRacing;
	private Effect stallWidget;
	private Effect winnerWidget;
	private Effect countdownWidget;
	private Effect winWidget;
	private Effect loseWidget;
	private Effect startWidget;
	private int restartPresses;
	public boolean stalled;
	public boolean raceOver;
	private Timer effectTimer;
	public int[] checkpoints = new int[Tables.maxCars];
	public int[] lapCounts = new int[Tables.maxCars];
	public int[] positions = new int[Tables.maxCars];
	public int[] carsByPosition = new int[Tables.maxCars];
	private OptionsScreen menu;
	private int wrongWayGrace;
	private int wrongWayTime;
	public static boolean slowMotion;
	/** Dynamic draw order by depth. */
	private int[] drawOrder;
	/** Number of on-screen cars at the front of drawOrder. */
	private int drawCount;
	private byte countdown;
	/** Width of the current path segment. */
	public int hitWidth;
	/** Height of the current path segment. */
	public int hitHeight;
	/** Rank-swap temp slot A. */
	public int tmpIndexA;
	/** Rank-swap temp slot B. */
	public int tmpIndexB;
	/** Set when the race ended in the player's favour. */
	public boolean playerWon;
	private int pendingMillis;
	/** Fixed-point time step of one logic tick. */
	public static int frameStep;
	private int tickStep;
	private int freeSlots;
	private boolean[] slotDone = new boolean[Tables.maxCars];
	public static final int[] damageColors = {0x39ba00, 0xffea00, 0xf97b00, 0xff0000, 0x000000};
	public static final int[] damageLabels = {1, 112, 113, 114, 115};
	public static final int[] partLabels = {95, 100, 101, 102, 97, 98, 99, 96};
	private boolean blinkFlag;
	public String lapLabel;
	public String positionLabel;
	public StringBuffer timeBuffer;
	public StringBuffer rivalsText;
	public StringBuffer lapText;
	public StringBuffer positionText;
	public StringBuffer damageText;
	public static int[] keyCodeSeqA = {49, 50, 51};
	public int seqAIndex;
	public static int[] keyCodeSeqB = {51, 50, 49};
	public int seqBIndex;
	public static int[] keyCodeSeqC = {52, 53, 54};
	public int seqCIndex;
	public static boolean cheatEnabled;

	public Input() {
		damageTimer = new Timer();
		raceTimer = new Timer();
		pitStopTimer = new Timer();
		effectTimer = new Timer();
		trafficTimer = new Timer();
		finishTimer = new Timer();
		lapLabel = StringTable.getString(247);
		positionLabel = StringTable.getString(246);
		timeBuffer = new StringBuffer();
		rivalsText = new StringBuffer();
		lapText = new StringBuffer(lapLabel);
		positionText = new StringBuffer(positionLabel);
		damageText = new StringBuffer(100);
		menu = new OptionsScreen(this, null);
		drawOrder = new int[Tables.maxCars];
	}

	/** Initialize level configuration. */
	public final void configure(int trackType, int gameMode, int trackId, int numCars) {
		this.trackType = trackType;
		this.gameMode = gameMode;
		trackCode = trackId;
		playMode = Level.isSpecialTile(trackCode);
		carCount = numCars;
		// Counts opponents only, since the player is car 0.
		rivalsLeft = carCount - 1;
		rivalsRacing = rivalsLeft;
		freeSlots = carCount;
		drawCount = carCount;
		raceOver = false;
		stalled = false;
		damageTimer.stop();
		damageTimer.setElapsed(0);
		raceTimer.stop();
		raceTimer.setElapsed(0);
		pitStopTimer.stop();
		pitStopTimer.setElapsed(0);
		trafficTimer.stop();
		trafficTimer.setElapsed(0);
		finishTimer.stop();
		finishTimer.setElapsed(0);
		damageLevel = -1;
		prevState = -1;
		state = -1;
		damagedPart = -1;

		// Clears all maxCars entries, so carCount must not exceed maxCars. lapCounts starts
		// at 1, so 4 means three laps done.
		for (int i = 0; i < Tables.maxCars; ++i) {
			checkpoints[i] = 0;
			lapCounts[i] = 1;
			positions[i] = i;
			slotDone[i] = false;
			carsByPosition[i] = i;
			drawOrder[i] = i;
		}

		slowMotion = false;
		// 30720 is 30 << 10, the 30 ms tick of tick(), put over 1000 << 10 in the same 10-bit
		// scale.
		tickStep = MathUtil.fixedDiv(30720, 1000 << 10);
		wrongWayGrace = 1024;
		wrongWayTime = 0;
		setState(STATE_LOAD_LEVEL);
	}

	/** Advances the race logic in 30 ms steps. */
	private void tick(int dt) {
		if (Game.isTrialMode()) {
			return;
		}

		// Time left over from the last call (under 30 ms) is added back, so logic advances in
		// whole 30 ms steps whatever the frame rate. Example: 75 ms gives two steps and carries 15
		// ms, and updateCheckpoints runs three times because the do-while also runs it on the partial pass.
		int totalElapsed = dt + pendingMillis;
		pendingMillis = 0;
		updatePitStops();
		assignCars();
		finishLaps();
		if (!stalled && !raceOver) {
			cars[0].readInput();
		}

		int remaining = totalElapsed;
		do {
			if (remaining < 30) {
				pendingMillis = remaining;
				remaining = 0;
			} else {
				remaining -= 30;
				frameStep = tickStep;
				updateCars();

				if (track != null) {
					track.centerOn(cars[0].centerX(), cars[0].centerY(), frameStep);
				}
			}

			updateCheckpoints();

		} while (remaining > 0);

		updateRanks();
		if (!raceOver) {
			sortPositions();
			checkCollisions();
			checkRaceEnd();
			if (raceOver) {
				finishTimer.start();
				finishRound();
			} else if (playMode == 1) {
				updateTraffic();
			}
		}

		processDamage();
	}

	public final void endRace() {
		if (raceOver) {
			if (gameMode == 1) {
				// Progress.points holds maxCars entries per level, and row 7 accumulates totals across
				// levels. Points go by finishing position to the car at that position.
				int stageOffset = Tables.maxCars * Progress.currentLevel;

				for (int position = 0; position < carCount; ++position) {
					if (Progress.currentLevel >= 4 &&
							Progress.stage == racesPerLevel[Progress.currentLevel] - 1) {
						Progress.points[stageOffset + carsByPosition[position]] += Tables.longRacePoints[position];
						Progress.points[7 * Tables.maxCars + carsByPosition[position]] += Tables.longRacePoints[position];
					} else {
						Progress.points[stageOffset + carsByPosition[position]] += Tables.racePoints[position];
						Progress.points[7 * Tables.maxCars + carsByPosition[position]] += Tables.racePoints[position];
					}
				}

				// After racesPerLevel races the level advances and stage returns to 0.
				++Progress.stage;
				if (Progress.stage == racesPerLevel[Progress.currentLevel]) {
					++Progress.currentLevel;
					Progress.stage = 0;
					Progress.credits = 120;
				}

				// Player bonus for finishing first, second or third.
				if (carsByPosition[0] == 0) {
					Progress.money += 500;
				}

				if (carsByPosition[1] == 0) {
					Progress.money += 250;
				}

				if (carsByPosition[2] == 0) {
					Progress.money += 100;
				}

				for (int part = 0; part < 8; ++part) {
					// A level that just rolled over starts with cleared damage levels. Otherwise
					// the player's damage levels carry on.
					if (Progress.stage == 0) {
						Progress.partDamage[part] = 0;
					} else {
						Progress.partDamage[part] = cars[0].getEnergyLevel(part);
					}
				}

				Progress.save();
			}

			for (int i = 0; i < carCount; ++i) {
				cars[i].startBraking();
			}
		}

		if (Framework.h) {
			Framework.h = false;
			Framework.g = false;
		}
		// Link mode (set by Quit race with a link, OptionsScreen.setState) ends with the race.
		Framework.linkMode = false;

		// Always reached, whether or not the race is over.
		Game.setNextScreen(new TutorialScene(3));
	}

	/** Set game state, reset timers if needed. */
	public final void setState(int state) {
		switch (state) {
			case STATE_COUNTDOWN:
				countdown = 5;
				break;
			case STATE_MENU:
				raceTimer.stop();
				effectTimer.stop();
				MediaManager.stopAll();
				menu.reset();
				break;
			case STATE_RUNNING:
				if (!raceOver) {
					// Framework.b_4 is scaled by 1000 here and compared against raceTimer
					// milliseconds in drawStats.
					if (this.state == STATE_COUNTDOWN && Framework.timeLimited) {
						System.currentTimeMillis();
						Framework.c_4 = Framework.b_4 * 1000;
						Framework.g = false;
					}

					raceTimer.start();
				}

				break;
		}

		// The side effects above run even when the state is unchanged. prevState changes only on a
		// real transition.
		if (state != this.state) {
			this.prevState = this.state;
			this.state = state;
		}
	}

	public final void reset() {
		effectTimer = new Timer();
		stallWidget = new Effect(8);
		winnerWidget = new Effect(7);
		countdownWidget = new Effect(14);
		winWidget = new Effect(15, 1);
		loseWidget = new Effect(16, 0);
		// step and render use these widgets in countdown and running, so after dispose this must
		// run again before those states.
		startWidget = new Effect(17);
	}

	public final void dispose() {
		effectTimer = null;
		stallWidget = null;
		winnerWidget = null;
		countdownWidget = null;
		winWidget = null;
		loseWidget = null;
		startWidget = null;
	}

	public final void onPause() {
		if (isRunning()) {
			setState(STATE_MENU);
		}
	}

	public final void step(int keys, int dt) {
		switch (state) {
			case STATE_LOAD_LEVEL:
				track = new Level(trackCode, this);
				setState(STATE_INIT_LEVEL);
				break;
			case STATE_INIT_LEVEL:
				cars = new Vehicle[carCount];
				cars[0] = new Vehicle(0, 0, this, Tables.playerEnergy);

				for (int i = 1; i < carCount; ++i) {
					// Opponents cycle through 1..modelCount-1 and never get 0, which the player
					// uses. With modelCount 4, cars 1..5 get 1, 2, 3, 1, 2.
					cars[i] = new Vehicle((i - 1) % (Tables.modelCount - 1) + 1, i, this,
							Tables.opponentEnergies[i - 1]);
				}

				if (!Game.isTrialMode()) {
					// One controller per opponent: pitStops[i] drives cars[skipIndexOf(i)].
					pitStops = new PitStop[carCount - 1];

					for (int i = 0; i < carCount - 1; ++i) {
						pitStops[i] = new PitStop(skipIndexOf(i), carCount, this);
					}
				}

				prepareSounds();
				pendingMillis = 0;
				if (track != null) {
					track.centerOn(cars[0].centerX(), cars[0].centerY(), dt);
				}

				setState(STATE_COUNTDOWN);
				break;
			case STATE_COUNTDOWN:
				// The countdown runs 5 to 1 over four calls. One more call starts the effect, and
				// after that countdownWidget progress decides the switch to STATE_RUNNING.
				if (countdown > 1) {
					--countdown;
				} else if (countdown == 1) {
					if (Game.audio.effectsEnabled) {
						Game.audio.playEffect(9);
					}
					effectTimer.start();
					countdownWidget.start(false);
					countdown = 0;
				} else {
					// dt * 41 >> 6 is about 0.64 dt, so 100 ms gives 64.
					countdownWidget.update(dt * 41 >> 6);
					if (!countdownWidget.running) {
						effectTimer.stop();

						for (int i = 1; i < carCount; ++i) {
							// Opponents start at one eighth of cruiseSpeed.
							cars[i].speed = cars[i].cruiseSpeed >> 3;
						}

						startWidget.start(false);
						setState(STATE_RUNNING);
					}
				}
				break;
			case STATE_RUNNING:
				stallWidget.update(dt);
				winnerWidget.update(dt);
				winWidget.update(dt);
				loseWidget.update(dt);
				startWidget.update(dt);
				tick(dt);
				break;
			case STATE_MENU:
				menu.step(keys, dt);
				break;
		}

		updateSoftkeys();
	}

	private void updatePitStops() {
		// Runs on the first call, when the timer is not running, and then every 2000 ms.
		if (pitStopTimer.elapsed() > 2000 || !pitStopTimer.running) {
			pitStopTimer.setElapsed(0);
			pitStopTimer.start();

			for (int i = 0; i < carCount - 1; ++i) {
				pitStops[i].update();
			}
		}
	}

	private void updateCars() {
		for (int i = 0; i < carCount; ++i) {
			cars[i].update(frameStep);

			if (cheatEnabled && i == 0) {
				for (int part = 0; part < cars[i].energy.length; ++part) {
					if (cars[i].energy[part] > 3000) {
						cars[i].energy[part] = 0;
					}
				}
			}
		}
	}

	private void updateCheckpoints() {
		int[] pathXs = track.pathXs[0];
		int[] pathYs = track.pathYs[0];

		if (Game.isTrialMode()) {
			return;
		}

		for (int i = 0; i < carCount; ++i) {
			int checkpoint = this.checkpoints[i];
			hitWidth = MathUtil.abs(pathXs[checkpoint] - pathXs[checkpoint + 1]);
			hitHeight = MathUtil.abs(pathYs[checkpoint] - pathYs[checkpoint + 1]);

			// A checkpoint is reached when the car's centre lies within half the segment's x and y
			// extent of the pair's midpoint.
			if (MathUtil.abs(getCheckpointX(checkpoint) - cars[i].centerX()) < hitWidth >> 1 &&
					MathUtil.abs(getCheckpointY(checkpoint) - cars[i].centerY()) < hitHeight >> 1) {
				// Checkpoints are pairs (slot, slot + 1), so the index steps by two. Wrapping back
				// to 0 is what counts a lap.
				this.checkpoints[i] = (checkpoint + 2) % track.pathLengths[0];

				if (this.checkpoints[i] == 0) {
					++lapCounts[i];
				}
			}
		}

		if (playMode == 1) {
			// Projects the car-to-checkpoint vector onto the heading. A negative result means the
			// checkpoint is behind the car.
			int cosine = MathUtil.fixedMul(getCheckpointX(checkpoints[0]) - cars[0].centerX(), cars[0].cosAngle) +
					MathUtil.fixedMul(getCheckpointY(checkpoints[0]) - cars[0].centerY(), cars[0].sinAngle);

			if (cosine < 0) {
				// wrongWayGrace drains by one step per tick while the car faces away, and refills to
				// 1024 (1 << 10) at once otherwise.
				wrongWayGrace -= frameStep;
			} else {
				wrongWayGrace = 1024;
			}

			if (wrongWayGrace < 0) {
				// Held at 512 while wrongWayGrace stays below 0. Render shows string 171 while
				// wrongWayTime > 0.
				wrongWayTime = 512;
			} else {
				wrongWayTime -= frameStep;
			}
		}
	}

	private void updateRanks() {
		int remaining = carCount - 1;
		int racing = carCount - 1;

		// Index 0 is the player, so only opponents are counted.
		for (int i = 1; i < carCount; ++i) {
			if (cars[i].wrecked) {
				--remaining;
			}

			if (cars[i].wrecked || isLapDone(i)) {
				--racing;
			}
		}

		rivalsLeft = remaining;
		rivalsRacing = racing;
	}

	private void checkCollisions() {
		for (int pickup = 0; pickup < 6; ++pickup) {
			int effectType = track.getPickupType(pickup);
			if (effectType == -1) {
				continue;
			}

			int pickupX = track.getPickupX(pickup);
			int pickupY = track.getPickupY(pickup);

			for (int i = 0; i < carCount; ++i) {
				// Subtraction binds before >> 10, so the difference is scaled down before the
				// 15-unit test.
				if (MathUtil.abs(cars[i].centerX() - pickupX >> 10) < 15 && MathUtil.abs(cars[i].centerY() - pickupY >> 10) < 15) {
					cars[i].setEffect(effectType);

					if (i == 0 && Game.audio.effectsEnabled && !raceOver) {
						Game.audio.playEffect(15);
					}

					track.removePickup(pickup);
					// Only the first car in index order takes the pickup, which is then removed.
					break;
				}
			}
		}

	}

	/** Returns true if vehicle has completed its laps. */
	public final boolean isLapDone(int car) {
		// Lap 4 means three laps completed. In other modes no car finishes by laps.
		return playMode == 1 ? lapCounts[car] == 4 : false;
	}

	/** Transition completed vehicles to finish. */
	private void finishLaps() {
		if (playMode == 1) {
			for (int i = 0; i < carCount; ++i) {
				if (lapCounts[i] == 4) {
					cars[i].startBraking();
				}
			}
		} else if (raceOver) {
			for (int i = 0; i < carCount; ++i) {
				cars[i].startBraking();
			}
		}
	}

	/** Periodically steers the AI cars ahead of and behind the player. */
	private void updateTraffic() {
		if (trafficTimer.elapsed() > 2000 || !trafficTimer.running) {
			trafficTimer.setElapsed(0);
			trafficTimer.start();

			// Opponents ranked ahead of the player stop boosting, and those behind boost.
			for (int i = 0; i < positions[0]; ++i) {
				cars[carsByPosition[i]].stopBoost();
			}

			for (int i = positions[0] + 1; i < carCount; ++i) {
				cars[carsByPosition[i]].startBoost();
			}
		}
	}

	private void finishRound() {
		raceTimer.stop();
		startWidget.reset();
		if (playerWon) {
			if (!Game.isTrialMode() || playMode == 1) {
				if (Game.audio.effectsEnabled) {
					Game.audio.playEffect(1);
				}

				winWidget.start(false);
			}

			winnerWidget.start(true);
		} else {
			if (Game.audio.effectsEnabled) {
				Game.audio.playEffect(2);
			}

			loseWidget.start(false);
		}
	}

	private void checkRaceEnd() {
		// Lap finishing is checked first, and the player wins it only from position 0.
		if (playMode == 1 && lapCounts[0] == 4) {
			raceOver = true;
			playerWon = positions[0] == 0;
		} else if (carCount > 1) {
			if (cars[0].wrecked) {
				raceOver = true;
				playerWon = false;
			} else if (rivalsLeft == 0) {
				raceOver = true;
				playerWon = true;
			} else if (playMode == 1 && rivalsRacing == 0) {
				raceOver = true;
				playerWon = false;
				cars[0].startBraking();
			}
		}
	}

	private void sortPositions() {
		// Counts cars not wrecked, including the player if not wrecked. Only these leading positions
		// are re-sorted below.
		int notEaten = rivalsLeft;
		if (!cars[0].wrecked) {
			++notEaten;
		}

		if (freeSlots > 0) {
			// Each newly wrecked car takes the last free position (--freeSlots), and cars between it
			// and that boundary move up one. Eaten cars therefore pile up at the tail in the order
			// wrecked, and slotDone keeps a car from being moved twice.
			for (int car = 0; car < carCount; ++car) {
				if (cars[car].wrecked && !slotDone[car]) {
					for (int other = 0; other < carCount; ++other) {
						if (positions[other] > this.positions[car] &&
								positions[other] < freeSlots) {
							--positions[other];
						}
					}

					positions[car] = --freeSlots;
					slotDone[car] = true;
				}
			}
		}

		for (int car = 0; car < carCount; ++car) {
			// carsByPosition is the inverse of positions, mapping position to car index.
			carsByPosition[positions[car]] = car;
		}

		if (playMode == 1) {
			for (int end = notEaten - 1; end > 0; --end) {
				for (int pos = 0; pos < end; ++pos) {
					tmpIndexA = carsByPosition[pos];
					tmpIndexB = carsByPosition[pos + 1];
					// Lap outweighs slot as long as a lap has fewer than 100 slots. Lap 2 slot 40
					// scores 240 and beats lap 1 slot 98 at 198.
					if (lapCounts[tmpIndexA] * 100 + checkpoints[tmpIndexA] < lapCounts[tmpIndexB] * 100 + checkpoints[tmpIndexB]) {
						carsByPosition[pos] = tmpIndexB;
						carsByPosition[pos + 1] = tmpIndexA;
					}
				}
			}

			for (int pos = 0; pos < carCount; ++pos) {
				// Rebuilds the inverse so that positions[0] is the player's position for
				// updateTraffic and the HUD.
				positions[carsByPosition[pos]] = pos;
			}
		}

	}

	private void assignCars() {
		if (!Game.isTrialMode()) {
			for (int i = 0; i < carCount - 1; ++i) {
				cars[skipIndexOf(i)].setControlCode(pitStops[i].nextControl());
			}
		}
	}

	private void processDamage() {
		if (Game.isTrialMode()) {
			return;
		}

		// -1 means no part's damage level changed. It is cleared below once consumed.
		if (cars[0].damagedPart != -1) {
			int energyLevel = cars[0].getEnergyLevel(cars[0].damagedPart);
			if (Game.audio.effectsEnabled && !raceOver) {
				switch (energyLevel) {
					case 1:
						Game.audio.playEffect(6);
						break;
					case 2:
						Game.audio.playEffect(7);
						break;
					case 3:
						Game.audio.playEffect(8);
						break;
				}
			}

			damageLevel = energyLevel;
			damagedPart = cars[0].damagedPart;
			damageTimer.setElapsed(0);
			damageTimer.start();
			cars[0].damagedPart = -1;
			// Only the engine (part 1) or gearbox (part 4) reaching level 2 or more stalls the engine.
			// The player then brakes until the presses run out.
			if ((damagedPart == 1 || damagedPart == 4) && energyLevel >= 2) {
				// A restart needs 1 press when ownedFlags[10] is 1, otherwise 3 to 5.
				restartPresses = Progress.ownedFlags[10] == 1 ? 1 : 3 + RandomUtil.nextNonNegative() % 3;
				stalled = true;
				cars[0].startBraking();
			}
		}

		// The damage banner shows for 2000 ms.
		if (damageTimer.running && damageTimer.elapsed() >= 2000) {
			damageTimer.stop();
		}
	}

	private void updateSoftkeys() {
		switch (state) {
			case Input.STATE_COUNTDOWN:
			case Input.STATE_RUNNING:
				if (!Game.isTrialMode()) {
					Game.setSoftLabels(527, -1, true);
					return;
				}
				break;
			case Input.STATE_MENU:
				int menuState = menu.state;
				// Menu states 1, 4 and 5 get no second soft label.
				if (menuState != 1 && menuState != 4 && menuState != 5) {
					Game.setSoftLabels(21, 19);
					return;
				}

				Game.setSoftLabels(21, -1);
				return;
			default:
				Game.setSoftLabels(-1, -1);
		}
	}

	public final boolean isRunning() {
		// True for STATE_RUNNING, STATE_MENU and STATE_COUNTDOWN. False while loading and before
		// configure.
		return state > STATE_INIT_LEVEL;
	}

	public final void render(Canvas canvas) {
		switch (state) {
			case Input.STATE_COUNTDOWN:
				drawWorld(canvas);
				countdownWidget.draw(canvas, Screen.getScreenWidth() >> 1, Screen.getScreenHeight() >> 2);
				break;
			case Input.STATE_RUNNING:
				if (Framework.g) {
					Framework.h = true;
					onPause();
					OptionsScreen.setState(menu, OptionsTag.UPSELL);
				}

				drawWorld(canvas);
				if (raceOver) {
					canvas.setFont(4);
					if (playerWon) {
						winnerWidget.draw(canvas, cars[0].screenX(), cars[0].screenY());
						if (!Game.isTrialMode() || playMode == 1) {
							winWidget.draw(canvas, Screen.getScreenWidth() >> 1, Screen.getScreenHeight() >> 2);
						}
					} else {
						loseWidget.draw(canvas, Screen.getScreenWidth() >> 1, Screen.getScreenHeight() >> 2);
					}

					if (!Game.isTrialMode()) {
						if (finishTimer.elapsed() > 5000) {
							canvas.setFont(3);
							canvas.drawString(StringTable.getString(251), Screen.getScreenWidth() >> 1, (Screen.getScreenHeight() >> 1) + Canvas.fontHeight(4), 17);
						}
					}
				} else {
					if (playMode == 1 && wrongWayTime > 0) {
						canvas.setFont(4);
						canvas.drawString(StringTable.getString(171),
								Screen.getScreenWidth() / 2, Screen.getScreenHeight() / 4, 1);
					}

					if (!Game.isTrialMode()) {
						if (stalled) {
							drawStallPrompt(canvas);
						}
					}

					startWidget.draw(canvas, cars[0].screenX(), cars[0].screenY());
				}
				break;
			case Input.STATE_MENU:
				drawWorld(canvas);
				menu.render(canvas);
		}

	}

	/** Draws the engine-stalled prompt. */
	private void drawStallPrompt(Canvas canvas) {
		int stalledWidth = Canvas.stringWidth(4, StringTable.getString(169));
		int hintWidth = Canvas.stringWidth(3, StringTable.getString(170));
		int iconHalfWidth = Canvas.imageWidth(602) / 2;
		int textWidth = stalledWidth > hintWidth ? stalledWidth : hintWidth;
		int left = Screen.getScreenWidth() - (iconHalfWidth + textWidth) >> 1;
		int startX = left + Canvas.imageWidth(602) / 2;

		if (!stallWidget.running) {
			stallWidget.drawIdle(canvas, startX, Screen.getScreenHeight() >> 1);
		} else {
			stallWidget.draw(canvas, startX, Screen.getScreenHeight() >> 1);
		}

		startX += Canvas.imageWidth(602) / 2;
		canvas.setFont(4);
		canvas.drawString(StringTable.getString(169),
				startX, Screen.getScreenHeight() >> 1, 32);
		canvas.setFont(3);
		canvas.drawString(StringTable.getString(170),
				startX, Screen.getScreenHeight() >> 1, 0);
	}

	private void drawStats(Canvas canvas) {
		if (Game.isTrialMode()) {
			return;
		}

		canvas.drawImage(490, 0, Screen.getScreenHeight(), 36);
		if (cars[0].isActive(3)) {
			canvas.drawImage(491, 0,
					Screen.getScreenHeight(), 36);
		}

		if (cars != null) {
			for (int part = 0; part < 8; ++part) {
				if (cars[0].getEnergyLevel(part) != 4 &&
						(!damageTimer.running || part != damagedPart)) {
					// Sprites are laid out eight per level, so part 2 at level 1 is 502. Level 4
					// draws nothing, and the part just changed is left to the blinking draw below.
					canvas.drawImage(492 + part + 8 * cars[0].getEnergyLevel(part), 0,
							Screen.getScreenHeight(), 36);
				}
			}

			if (damageTimer.running) {
				int panelWidth = Canvas.imageWidth(490);
				int bottom = Screen.getScreenHeight();
				canvas.drawImage(525, panelWidth, bottom, 36);
				int tileWidth = Canvas.imageWidth(524);
				int tileHeight = Canvas.imageHeight(524);
				int capWidth = Canvas.imageWidth(525);

				for (int x = panelWidth + capWidth; x < Screen.getScreenWidth(); x += tileWidth) {
					canvas.drawImage(524, x, bottom, 36);
				}

				canvas.setFont(4);
				canvas.drawString(StringTable.getString(111),
						panelWidth, bottom - tileHeight, 6);
				canvas.setFont(3);
				damageText.delete(0, damageText.length());
				damageText.append(StringTable.getString(partLabels[damagedPart])).append(" - ");
				canvas.drawString(damageText, panelWidth + (capWidth >> 1), bottom - (tileHeight >> 1), 36);
				canvas.drawString(StringTable.getString(damageLabels[damageLevel]), panelWidth + (capWidth >> 1), bottom - (tileHeight >> 1), 20);
				blinkFlag = !blinkFlag;

				if (blinkFlag) {
					canvas.color = damageColors[damageLevel];
					canvas.style = 1;
					if (damageLevel != 4) {
						canvas.drawImage(492 + damagedPart + 8 * damageLevel, 0, Screen.getScreenHeight(), 36);
					}
				}
			}
		}

		canvas.setFont(3);
		int minutes, seconds, millis;
		if (Framework.timeLimited && raceTimer.elapsed() >= Framework.b_4 * 1000) {
			minutes = Framework.b_4 / 60;
			seconds = Framework.b_4 % 60;
			millis = 0;
			// Sets Framework.g, which render handles on the next STATE_RUNNING frame by opening
			// menu state 6.
			Framework.g = true;
		} else {
			minutes = raceTimer.elapsed() / 60000;
			seconds = raceTimer.elapsed() % 60000 / 1000;
			millis = raceTimer.elapsed() % 60000 % 1000;
		}

		timeBuffer.delete(0, timeBuffer.length());
		// Formats m:ss:t, so 83,450 ms shows 1:23:4.
		timeBuffer.append(minutes).append(':').append(seconds / 10).append(seconds % 10).append(':').append(millis / 100);
		canvas.drawString(timeBuffer, 1, 1, 20);
		rivalsText.delete(0, rivalsText.length());
		rivalsText.append(StringTable.getString(278)).append(rivalsLeft).append('/').append(carCount - 1);
		canvas.drawString(rivalsText, Screen.getScreenWidth() - 1, 1, 24);

		if (playMode == 1) {
			// Truncates back to the prefix, so the prefix is kept and only the number is rebuilt.
			lapText.delete(lapLabel.length(), lapText.length());
			// lapCounts reaches 4 on finishing, so the display is clamped to 3/3.
			lapText.append(lapCounts[0] > 3 ? 3 : lapCounts[0]);
			lapText.append('/').append(3);
			canvas.drawString(lapText, 1, Canvas.fontHeight(3) + 1, 20);
			positionText.delete(positionLabel.length(), positionText.length());
			positionText.append(positions[0] + 1);
			canvas.drawString(positionText, Screen.getScreenWidth() - 1, Canvas.fontHeight(3) + 1, 24);
		}
	}

	public final void onKey(int key) {
		if (Game.isTrialMode()) {
			return;
		}

		if (Game.cheatMode) {
			// Each sequence counts only in cheat mode. A wrong key resets its index to 0 without
			// testing it as a new first key, so 1 1 2 3 does not complete A. 49..54 are the codes
			// of '1'..'6'.
			if (key == keyCodeSeqA[seqAIndex]) {
				++seqAIndex;
				if (seqAIndex == 3) {
					for (int i = 1; i < carCount; ++i) {
						cars[i].wreck();
					}
					seqAIndex = 0;
				}
			} else {
				seqAIndex = 0;
			}
			if (key == keyCodeSeqB[seqBIndex]) {
				++seqBIndex;
				if (seqBIndex == 3) {
					cars[0].wreck();
					seqBIndex = 0;
				}
			} else {
				seqBIndex = 0;
			}
			if (key == keyCodeSeqC[seqCIndex]) {
				++seqCIndex;
				if (seqCIndex == 3) {
					cheatEnabled = !cheatEnabled;
					seqCIndex = 0;
				}
			} else {
				seqCIndex = 0;
			}
		}

		switch (state) {
			case STATE_RUNNING:
				switch (key) {
					case -11:
					case -7:
						onPause();
						break;
					case -6:
						if (raceOver) {
							if (Framework.demoMode) {
								Framework.h = true;
								onPause();
								OptionsScreen.setState(menu, OptionsTag.UPSELL);
							} else {
								endRace();
							}
						} else {
							onPause();
						}
						break;
					case -5:
					case 53:
						// During the race, or up to 5000 ms after it ends, this key feeds the
						// restart. Later it does what -6 does after the race, matching string 251
						// appearing after 5000 ms in render.
						if ((!raceOver || finishTimer.elapsed() <= 5000)) {
							if (stalled) {
								--restartPresses;
								stallWidget.start(false);
								stalled = restartPresses > 0;

								if (Game.audio.effectsEnabled && !raceOver) {
									Game.audio.playEffect(stalled ? 18 : 17);
								}

								// On the last press the player's motion is zeroed and control code
								// 1027 is set.
								if (!stalled) {
									cars[0].speed = 0;
									cars[0].spinSpeed = 0;
									cars[0].velocity = 0;
									cars[0].setControlCode(1027);
								}
							}
						} else {
							if (Framework.demoMode) {
								Framework.h = true;
								onPause();
								OptionsScreen.setState(menu, OptionsTag.UPSELL);
							} else {
								endRace();
							}
						}
						break;
					default:
				}
				break;
			case STATE_MENU:
				menu.onKey(key);
				break;
			case Input.STATE_COUNTDOWN:
				if (key == -7 || key == -11) {
					onPause();
				}
		}

	}

	public final void onKeyRelease(int code) {
		switch (state) {
			case Input.STATE_MENU:
				menu.onKeyRelease(code);
				break;
		}

	}

	/** Render the full world layer. */
	private void drawWorld(Canvas canvas) {
		if (track != null) {
			track.draw(canvas);
		}

		sortDrawOrder();

		for (int i = 0; i < carCount; ++i) {
			cars[i].drawTrails(canvas);
		}

		for (int i = 0; i < drawCount; ++i) {
			cars[drawOrder[i]].drawEffects(canvas);
		}

		if (track != null) {
			track.drawRoutes(canvas);
		}

		//Draw all cars
		for (int i = 0; i < carCount; ++i) {
			cars[drawOrder[i]].draw(canvas);
		}

		for (int i = drawCount; i < carCount; ++i) {
			cars[drawOrder[i]].drawOutline(canvas);
		}

		drawStats(canvas);
	}

	private void sortDrawOrder() {
		int offscreenCount = carCount;
		int i;
		for (i = 0; i < carCount; ++i) {
			if (cars[i].isOffScreen()) {
				// Off-screen cars fill drawOrder from the end and on-screen ones fill the front in
				// index order. i minus the off-screen count so far gives the front index.
				drawOrder[offscreenCount - 1] = i;
				--offscreenCount;
			} else {
				drawOrder[i - (carCount - offscreenCount)] = i;
			}
		}
		// Sorts on-screen cars by centerY ascending, so lower cars draw later and on top.
		for (i = 0; i < offscreenCount - 1; ++i) {
			for (int j = i + 1; j < offscreenCount; ++j) {
				int first = drawOrder[i];
				int second = drawOrder[j];
				if (cars[first].centerY() > cars[second].centerY()) {
					drawOrder[i] = second;
					drawOrder[j] = first;
				}
			}
		}

		// drawEffects runs only for the first drawCount cars, and the rest get drawOutline.
		drawCount = offscreenCount;
	}

	/** World scroll X position. */
	public final int getCameraX() {
		return track.cameraX;
	}

	/** World scroll Y position. */
	public final int getCameraY() {
		return track.cameraY;
	}

	/** Maps a pit stop controller index to the index of the car it drives. */
	private static int skipIndexOf(int index) {
		// Indices at or above Tables.currentLevel shift up by one so that value is skipped. If it
		// is 0, then 0, 1, 2 map to 1, 2, 3.
		return index >= Tables.currentLevel ? index + 1 : index;
	}

	/** Vehicle by slot index. */
	public final Vehicle getCar(int index) {
		return cars[index];
	}

	/** Value from the AI car's pit stop controller; -1 for the player. */
	public final int getSlotTime(int index) {
		// pitStops is one shorter than cars, hence the -1.
		return index != 0 ? pitStops[index - 1].remainingTime() : -1;
	}

	public final int getCheckpointX(int checkpoint) {
		int x = -1;
		if (!Game.isTrialMode()) {
			// Midpoint of the checkpoint pair, or -1 in trial mode.
			x = track.pathXs[0][checkpoint] + track.pathXs[0][checkpoint + 1] >> 1;
		}

		return x;
	}

	public final int getCheckpointY(int checkpoint) {
		int y = -1;
		if (!Game.isTrialMode()) {
			y = track.pathYs[0][checkpoint] + track.pathYs[0][checkpoint + 1] >> 1;
		}

		return y;
	}

	private static void prepareSounds() {
		SoundController.prepareTrack(5);
		SoundController.prepareTrack(4);
		SoundController.prepareTrack(6);
		SoundController.prepareTrack(7);
		SoundController.prepareTrack(8);
		SoundController.prepareTrack(9);
		SoundController.prepareTrack(1);
		SoundController.prepareTrack(2);
		SoundController.prepareTrack(13);
		SoundController.prepareTrack(15);
		SoundController.prepareTrack(16);
		SoundController.prepareTrack(17);
		SoundController.prepareTrack(18);
		SoundController.prepareTrack(19);
		SoundController.prepareTrack(20);
	}

	public static int getPreviousState(Input input) {
		return input.prevState;
	}
}
