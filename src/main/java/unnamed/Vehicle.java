/*
 * Simulates one race vehicle in 10-bit fixed point and draws it. Each update applies the hits
 * stored during the previous update, runs the timed effects and integrates steering, sliding and
 * spin. It then tests the four body corners against the track and, only if none touch, tests the
 * body against the other cars; any contact rolls the pose back to the saved copy and stores a hit
 * for the next update. A collision writes pending hit fields on both vehicles, so one car's update
 * sets state that the other consumes. Damage builds up as energy: eight cells for slot 0 and one
 * for the others, and filling certain cells wrecks the car.
 */
package unnamed;

public final class Vehicle {

    /* ── fields ───────────────────────────────────────────────────────────── */
    private int slot;
    private Input world;
    private int model;
    private final int cellCount;

    /**
     * Front reference point, placed width ahead of baseX/baseY along the heading after each move;
     * centerX and centerY take the midpoint of the two points.
     */
    public int posX;
    public int posY;
    /**
     * Rear reference point; integratePhysics moves this one by speed and velocity and derives
     * posX/posY from it.
     */
    public int baseX;
    public int baseY;
    /**
     * Pose copy that saveState writes at the start of every update and restoreState writes back
     * when a track or car contact is found, so on a hit frame the car keeps the pose it started
     * with.
     */
    public int savedPosX;
    public int savedPosY;
    public int savedBaseX;
    public int savedBaseY;
    /**
     * Steering build-up in fixed point, clamped each step to plus or minus the model's turnLimit.
     */
    private int turnVelocity;
    /**
     * Forward speed along the heading, negative while reversing, kept between -reverseSpeed and
     * the current cap.
     */
    public int speed;
    /**
     * Sideways slide along (-sin, cos). It grows while turning at speed or after side impacts and
     * is clamped to plus or minus Tables.maxVelocity in resolveContacts.
     */
    public int velocity;
    /**
     * Heading in fixed-point degrees, wrapped into 0 up to 368640 (360 << 10) at the end of
     * integratePhysics.
     */
    public int angle;
    /**
     * Extra turn rate added by impacts; it decays toward 0 by the model's spinDrags and is clamped
     * to plus or minus Tables.maxSpinSpeed.
     */
    public int spinSpeed;
    private int savedAngle;
    /**
     * Cached cos and sin of angle, refreshed after each change to angle in integratePhysics and
     * read by the overlap test and the drawing code.
     */
    public int cosAngle;
    public int sinAngle;
    public final int width;
    public final int height;
    /**
     * Per-model handling values copied from Tables by resetState; pickups can raise inertia and
     * boostSpeed above the table values.
     */
    private int reverseSpeed;
    public int cruiseSpeed;
    private int inertia;
    private int boostSpeed;
    private int acceleration;
    public boolean wrecked;
    /**
     * Cell whose level last rose in accumulateEnergy, or -1 after resetState.
     */
    public int damagedPart;
    /**
     * Factor on energy gained from a hit. It is 1 after each resolved hit. It becomes 2 while this
     * car runs effect 1 or is hit by a car running it, unless effect 3 runs, and 0 while effect 3
     * runs.
     */
    private int damageMultiplier;
    /**
     * Damage, not fuel: it rises with impacts, and getEnergyLevel turns it into levels 0 to 4
     * measured against energyMax.
     */
    public int[] energy;
    private int[] energyMax;
    /**
     * Push factor read from world.cars[0] when slot 0 hits another car: 1024 by default, 1280 once
     * the matching unlock is applied.
     */
    private int headOnBonus;
    private int sideBonus;
    private Timer timer;
    /**
     * Pending hit for the front or back pair of corners. It is set by findContacts or by a
     * collision, possibly during the other car's update, and cleared by the next resolveContacts
     * after being applied.
     */
    private boolean hitFront;
    private boolean hitBack;
    /**
     * Push vectors and impact sizes for the pending hits; resolveContacts sets them to -1 after
     * use.
     */
    private int frontVelX;
    private int frontVelY;
    private int backVelX;
    private int backVelY;
    private int backImpact;
    private int frontImpact;
    private int frontPower;
    private int backPower;
    /**
     * Slot of the car last found overlapping, set on both cars at once; -1 after resetState and
     * not cleared per frame.
     */
    public int collisionSlot;
    /**
     * Corner contact flags: corners 0 and 1 form the front pair, 2 and 3 the back pair. They stay
     * set until resolveContacts clears the matching pair.
     */
    public boolean hitOne;
    public boolean hitZero;
    public boolean hitThree;
    public boolean hitTwo;
    /**
     * Last impact vector turned into the body frame by applyImpact.
     */
    private int rotX;
    private int rotY;
    /**
     * Result of the last findContacts. Update clears it right after resolveContacts, so
     * applyImpact sees the value from the previous frame.
     */
    public boolean touching;
    public boolean lastHitOne;
    public boolean lastHitZero;
    public boolean lastHitThree;
    public boolean lastHitTwo;
    /**
     * Set on both cars by resolveCollision and cleared near the start of each update.
     */
    public boolean paired;
    public boolean pairedFront;
    /**
     * Four timed effects, indices 0 to 3, each kept for up to 10000 ms by updateEffects;
     * effectTimer counts their elapsed milliseconds.
     */
    private boolean[] effectActive;
    private int[] effectTimer;
    /**
     * While flashing, draw shows the string for flashIcons[flashIndex] above the car, for 3000 ms
     * after setEffect.
     */
    private boolean flashing;
    private int flashTimer;
    private int flashIndex;
    private static final int[] flashIcons;
    /**
     * Half-length vector along the heading. Together with sideX/sideY, the half-width vector
     * across it, it gives the corners, the overlap extents and the points where effects are drawn.
     */
    private int headX;
    private int headY;
    private int sideY;
    private int sideX;
    /**
     * Body speed and slide rotated to world axes; speedMagnitude is the length of this vector.
     */
    public int worldVelX;
    public int worldVelY;
    public int speedMagnitude;
    public boolean wantsExit;
    /**
     * Shared by all vehicles, so the fast-slide sound plays at most once per 1200 ms across the
     * whole field.
     */
    private static long lastEventTime;
    /**
     * Per-corner offset from the center, impact along the touched tile's direction and the
     * resulting push, rebuilt by every findContacts.
     */
    private int[] cornerDx;
    private int[] cornerDy;
    private int[] cornerImpact;
    private int[] cornerPushX;
    private int[] cornerPushY;
    /**
     * Scratch rows for isOverlapping: axis x, axis y and the half extent that belongs with that
     * axis.
     */
    public int[][] axisTable;
    /**
     * Hit strength flags set by findContacts or resolveCollision and read by emitCollisionEffect.
     */
    public boolean strongHit;
    public boolean mediumHit;
    /**
     * True when this car's |speed| was more than 1.25 times the other car's in the last collision;
     * a taunt message needs it.
     */
    public boolean dominant;
    /** 0 = none, 1 or -1 = sign applied to the turn rate. */
    private int turnDirection;
    private boolean reversing;
    private boolean braking;
    private boolean boosting;
    /**
     * Upper bounds on |cosAngle| for each sprite step; computeSpriteFrame stops at the first bound
     * that |cosAngle| does not exceed.
     */
    private static int[] cosThresholdsA;
    private static int[] cosThresholdsB;
    /**
     * First image index of each model's sprite frames; computeSpriteFrame's result is added to it.
     */
    private static final int[] frameIndexBase;
    private static final int[] effectIndices;
    /**
     * Effects by their use in this class: 0 to 3 front hits, 4 to 7 back hits, 8 and 9 slides, 10,
     * 11 and 18 wreck, 12 and 13 damage, 14 to 17 the boost badge.
     */
    private Effect[] effects;
    /**
     * Taunt text that draw shows for 1000 ms. messageSlot is the car the message was aimed at.
     */
    private boolean messagePending;
    private int messageSlot;
    private int messageTimer;
    private String messageText;
    /**
     * String table ids: the first list is used when slot 0 lands the hit, the second when another
     * car hits slot 0.
     */
    private static final int[] playerMessageIds;
    private static final int[] opponentMessageIds;
    /**
     * Two skid marks fed from the rear corners by updateTrails.
     */
    private Trail leftTrail;
    private Trail rightTrail;
    /**
     * True while effect 10 still has to start for the current wreck; startWreck copies its
     * argument into it.
     */
    private boolean firstDeath;
    /**
     * Scratch flag written by directionFromAngle and badgeTransform just before it is read; it
     * chooses which effect of a pair starts.
     */
    private boolean primaryFirst;
    /**
     * True while the badge effects are idle. updateBadge clears it when it starts the intro
     * effect, and updateIndicators sets it again after resetting all four badge effects.
     */
    private boolean needsSpriteReset;
    /** Frames since the wobble offset last flipped. */
    public int wobbleCounter;
    /** Wobble offset: 0 or 1 pixel. */
    public int wobbleOffset;

    /* ── static initializer ──────────────────────────────────────────────── */
    static {
        // String table ids for the flash text, one for each timed effect index 0 to 3.
        flashIcons = new int[]{219, 221, 220, 218};
        lastEventTime = 0L;
        frameIndexBase = new int[]{1, 33, 65, 81, 49, 97, 113, 129};
        effectIndices = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
        playerMessageIds = new int[]{199, 200, 201, 202, 203, 204};
        opponentMessageIds = new int[]{182, 184, 186, 188, 190, 192, 194};
    }

    /* ── constructor ─────────────────────────────────────────────────────── */
    public Vehicle(int model, int slot, Input world, int energyCap) {
        this.wobbleCounter = 0;
        this.wobbleOffset = 0;
        this.cornerPushX = new int[4];
        this.cornerPushY = new int[4];
        this.cornerImpact = new int[4];
        this.cornerDx = new int[4];
        this.cornerDy = new int[4];
        this.axisTable = new int[4][3];
        this.strongHit = false;
        this.mediumHit = false;
        // The order of this array is fixed, since every effects[...] index used below depends on
        // it.
        this.effects = new Effect[]{
                new Effect(0),
                new Effect(1),
                new Effect(2),
                new Effect(0),
                new Effect(0),
                new Effect(1),
                new Effect(2),
                new Effect(0),
                new Effect(3),
                new Effect(4),
                new Effect(5),
                new Effect(9),
                new Effect(10),
                new Effect(11),
                new Effect(13, 1),
                new Effect(12, 1),
                new Effect(13, 0),
                new Effect(12, 0),
                new Effect(18)
        };

        // These thresholds are static but are rebuilt by every constructor. Set A has 9 steps and
        // is used by model 0 with 32 frames. Set B has 6 steps and is used by the other models
        // with 16 frames. The final 2.0 entry is above any |cos|, so the loop always finds a step.
        cosThresholdsA = new int[]{
                MathUtil.parseFixed("0.098"),
                MathUtil.parseFixed("0.29"),
                MathUtil.parseFixed("0.471"),
                MathUtil.parseFixed("0.634"),
                MathUtil.parseFixed("0.773"),
                MathUtil.parseFixed("0.882"),
                MathUtil.parseFixed("0.957"),
                MathUtil.parseFixed("0.995"),
                MathUtil.parseFixed("2.0")
        };
        cosThresholdsB = new int[]{
                MathUtil.parseFixed("0.195"),
                MathUtil.parseFixed("0.555"),
                MathUtil.parseFixed("0.707"),
                MathUtil.parseFixed("0.931"),
                MathUtil.parseFixed("0.998"),
                MathUtil.parseFixed("2.0")
        };

        // resetState reads world, model, slot, energyMax and effects, so all of them must be set
        // before it runs.
        this.world = world;
        this.model = model;
        this.slot = slot;
        this.effectActive = new boolean[4];
        this.effectTimer = new int[4];
        // width is the length along the heading, from baseX to posX; height is the size across the
        // car.
        this.width = Tables.carWidths[this.model];
        this.height = Tables.carHeights[this.model];
        // Slot 0 keeps eight energy cells and every other slot keeps one. cellCount is 8 in both
        // branches. The per-slot code must always index energy and energyMax by slot, never by
        // cellCount.
        if (this.slot == 0) {
            this.cellCount = 8;
            this.energyMax = new int[8];
            for (int i = 0; i < 8; i++) {
                // Energy is kept in 10-bit fixed point, so energyCap 5 is stored as 5120.
                this.energyMax[i] = energyCap << 10;
            }
        } else {
            this.cellCount = 8;
            this.energyMax = new int[1];
            this.energyMax[0] = energyCap << 10;
        }
        // resetState fills the energy cells and applies unlocks that grow energyMax, so energyMax
        // must already be allocated here.
        this.resetState();
        this.leftTrail = new Trail();
        this.rightTrail = new Trail();
    }

    /**
     * Rebuilds the car for a fresh start: handling values, spawn pose, energy and every effect.
     * Slot 0 also gets a new timer and its owned upgrades and, outside gameMode 0, its stored
     * damage.
     */
    private void resetState() {
        this.reverseSpeed = Tables.reverseSpeeds[this.model];
        this.cruiseSpeed = Tables.cruiseSpeeds[this.model];
        this.boostSpeed = Tables.boostSpeeds[this.model];
        this.acceleration = Tables.accelerations[this.model];
        this.inertia = Tables.inertias[this.model];
        // Slots beyond the spawn count reuse spawn points, shifted 10 units further per round.
        // With 4 spawn points, slot 6 uses point 2 shifted by 10240 in x and y.
        int spawnOffset = this.slot / this.world.track.spawnCount * 10240;
        this.posX = this.world.track.spawnXs[this.slot % this.world.track.spawnCount] + spawnOffset;
        this.posY = this.world.track.spawnYs[this.slot % this.world.track.spawnCount] + spawnOffset;
        this.baseX = this.posX - MathUtil.fixedMul(this.width, this.cosAngle);
        this.baseY = this.posY - MathUtil.fixedMul(this.width, this.sinAngle);
        this.speed = 0;
        this.velocity = 0;
        this.spinSpeed = 0;
        this.turnVelocity = 0;
        this.turnDirection = 0;
        this.braking = false;
        this.reversing = false;
        this.speedMagnitude = 0;
        // Track type 0 starts at 90 degrees, and any other type at 330.
        if (this.world.trackType == 0) {
            this.angle = MathUtil.toFixed(90);
        } else {
            this.angle = MathUtil.toFixed(330);
        }
        this.cosAngle = MathUtil.cos(this.angle);
        this.sinAngle = MathUtil.sin(this.angle);
        int[] unlockFlags = Progress.ownedFlags;
        // The bonuses return to 1.0 before the owned unlocks are applied, so they never stack
        // across resets.
        this.headOnBonus = 1024;
        this.sideBonus = 1024;
        if (this.slot == 0) {
            this.energy = new int[8];
            for (int i = 0; i < 8; i++) {
                this.energy[i] = 0;
            }
            this.timer = new Timer();
            // Flag index i is the pickup type, so Progress.ownedFlags[3] to [6] are also the flags
            // applyImpact checks for the bonuses.
            for (int i = 0; i < unlockFlags.length; i++) {
                if (unlockFlags[i] == 1) {
                    this.applyPickup(i);
                }
            }
            // This runs after the unlocks, so a stored level counts quarters of the upgraded
            // energyMax: with energyMax 5120 a stored 2 gives 2560, the bottom of level 2.
            int[] startEnergies = Progress.partDamage;
            if (this.world.gameMode != 0) {
                for (int i = 0; i < 8; i++) {
                    this.energy[i] = startEnergies[i] * (this.energyMax[i] / 4);
                }
            }
        } else {
            this.energy = new int[1];
            this.energy[0] = 0;
        }
        this.firstDeath = true;
        this.primaryFirst = true;
        this.needsSpriteReset = true;
        this.wrecked = false;
        this.damagedPart = -1;
        this.collisionSlot = -1;
        // Every effect is reset, then the four timed effects and the flash.
        for (int i = 0; i < Vehicle.effectIndices.length; i++) {
            this.effects[Vehicle.effectIndices[i]].reset();
        }
        for (int i = 0; i < 4; i++) {
            this.effectActive[i] = false;
            this.effectTimer[i] = 0;
        }
        this.flashTimer = 0;
        this.flashing = false;
    }

    /* ── per-frame update ────────────────────────────────────────────────── */
    public final void update(int dt) {
        // The order matters. The pose is saved first so that a contact found later can undo this
        // frame's move, and hits stored during the previous update are applied before the contact
        // flags are cleared.
        this.saveState();
        this.resolveContacts(dt);
        // These flags describe only the previous frame; findContacts and resolveCollision set them
        // again below.
        this.touching = false;
        this.lastHitOne = false;
        this.lastHitZero = false;
        this.lastHitThree = false;
        this.lastHitTwo = false;
        this.paired = false;
        this.pairedFront = false;
        this.updateEffects(dt);
        // Converts dt from milliseconds to seconds in fixed point (1024000 is 1000 << 10), so 50
        // ms becomes about 51, that is 0.05.
        this.integratePhysics(MathUtil.fixedDiv(dt << 10, 1024000));
        // A track contact rolls the pose back at once and skips the car test. Otherwise the other
        // cars are tried starting after this slot and wrapping round, and only the first overlap
        // is rolled back and resolved.
        if (!this.findContacts()) {
            for (int i = 1; i < this.world.carCount; i++) {
                if (this.isOverlapping((this.slot + i) % this.world.carCount)) {
                    this.restoreState();
                    this.resolveCollision();
                    break;
                }
            }
        } else {
            this.restoreState();
        }
        // Trails, the drain timer and the indicators run on the final pose, which may be the
        // restored one.
        this.updateTrails();
        this.updateTimer();
        this.updateIndicators(dt);
    }

    /**
     * Runs the timed effects. Each active effect acts and adds dt to its timer until the timer
     * reaches 10000, when the effect is switched off. Effect 2 has no case here, because
     * integratePhysics reads it for the speed cap.
     */
    private void updateEffects(int dt) {
        for (int i = 0; i < this.effectActive.length; i++) {
            if (this.effectActive[i]) {
                if (this.effectTimer[i] < 10000) {
                    switch (i) {
                        case 0: {
                            // Effect 0 drains one step once and then switches itself off, so its
                            // timer advances for one frame only.
                            if (this.slot == 0) {
                                this.drainEnergy(this.findPeakCell());
                            } else {
                                this.drainEnergy(0);
                            }
                            this.effectActive[i] = false;
                            break;
                        }
                        // Effects 1 and 3 set damageMultiplier every frame because resolveContacts
                        // resets it to 1 after each hit. While effect 3 runs, its 0 wins over
                        // effect 1's 2.
                        case 1: {
                            if (!this.effectActive[3]) {
                                this.damageMultiplier = 2;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            this.damageMultiplier = 0;
                            break;
                        }
                    }
                    this.effectTimer[i] += dt;
                } else {
                    this.effectTimer[i] = 0;
                    this.effectActive[i] = false;
                }
            }
        }
        // The flash ends once 3000 ms have passed since setEffect.
        if (this.flashing) {
            this.flashTimer += dt;
            this.flashing = this.flashTimer < 3000;
        }
    }

    private void saveState() {
        this.savedBaseX = this.baseX;
        this.savedBaseY = this.baseY;
        this.savedPosX = this.posX;
        this.savedPosY = this.posY;
        this.savedAngle = this.angle;
    }

    private void restoreState() {
        this.baseX = this.savedBaseX;
        this.baseY = this.savedBaseY;
        this.posX = this.savedPosX;
        this.posY = this.savedPosY;
        this.angle = this.savedAngle;
    }

    /**
     * Advances the car by dt seconds in fixed point: steering, engine or brake, sideways slide,
     * then position, impact spin and the cached geometry that the contact tests use. All rates
     * come from the model's Tables entries.
     */
    private void integratePhysics(int dt) {
        int reverseCap = this.reverseSpeed;
        boolean hasContact = this.lastHitOne || this.lastHitZero || this.lastHitThree || this.lastHitTwo;
        // Turn velocity builds up while a direction is held and drops straight to 0 when released.
        // It is clamped to plus or minus the model's turnLimit.
        this.turnVelocity = (this.turnDirection != 0)
                ? this.turnVelocity + this.turnDirection * MathUtil.fixedMul(Tables.turnRates[this.model], dt)
                : 0;
        int turnLimit = Tables.turnLimits[this.model];
        this.turnVelocity = MathUtil.min(this.turnVelocity, turnLimit);
        this.turnVelocity = MathUtil.max(this.turnVelocity, -turnLimit);
        int speedCap = this.boosting ? this.boostSpeed : this.cruiseSpeed;
        // In trial mode, the boost effect is ignored and the cap comes only from the boosting flag.
        if (!Game.isTrialMode()) {
            speedCap = (this.isActive(2) ? this.boostSpeed : speedCap);
        }
        // speedRatio is speed as a fraction of the cap: speed 15360 under cap 30720 gives 512
        // (0.5). turnRatio does the same for turnVelocity against turnLimit.
        int speedRatio = MathUtil.fixedDiv(this.speed, speedCap);
        int turnRatio = MathUtil.fixedDiv(this.turnVelocity, turnLimit);
        if (this.braking || this.wrecked) {
            int brakeRate = Tables.brakeRates[this.model];
            // Only slot 0 during an engine stall (world.stalled) gets full braking. All other
            // cases brake at a quarter.
            if (this.slot != 0 || !this.world.stalled) {
                brakeRate >>= 2;
            }
            // Braking moves speed toward 0 and clamps it there, so it never changes sign.
            int sign = MathUtil.sign(this.speed);
            this.speed -= sign * MathUtil.fixedMul(brakeRate, dt);
            this.speed = (sign > 0) ? MathUtil.max(this.speed, 0) : MathUtil.min(this.speed, 0);
        } else if (!hasContact) {
            if (!this.reversing) {
                // The engine force shrinks as speed nears the cap. At ratio 0.5 it is half the
                // model's acceleration, so speed approaches the cap gradually.
                int force = MathUtil.fixedMul(this.acceleration, 1024 - speedRatio);
                this.speed += MathUtil.fixedMul(force, dt);
            } else {
                // Reverse drives speed toward -reverseCap: the factor is -1.0 at speed 0 and 0 at
                // -reverseCap. While speed is not yet below 0, brakeRate is used; after that,
                // acceleration.
                int force = MathUtil.fixedMul((this.speed < 0) ? this.acceleration : Tables.brakeRates[this.model],
                        -MathUtil.fixedDiv(reverseCap + this.speed, reverseCap));
                this.speed += MathUtil.fixedMul(force, dt);
            }
        }
        /* turn rate from the steering input */
        int turnRate = 0;
        if (this.turnVelocity != 0) {
            // The radius grows with speed and shrinks with steering. At full speed (1024) and half
            // steer (512) it is min + 2 × (max - min); at full steer it is max.
            int turnRadius = Tables.minTurnRadii[this.model]
                    + MathUtil.fixedDiv(
                    MathUtil.fixedMul(MathUtil.abs(speedRatio),
                            Tables.maxTurnRadii[this.model] - Tables.minTurnRadii[this.model]),
                    MathUtil.abs(turnRatio));
            // At a fixed speed, a larger turnRadius gives a slower turn. This turnRate comes out
            // signed like turnVelocity.
            turnRate = MathUtil.sign(this.turnVelocity) * MathUtil.fixedDiv(MathUtil.abs(this.speed), turnRadius);
        }
        // Steering at speed builds slide. The impulse is inertia × speedRatio × turnRatio × dt,
        // halved while reversing.
        int turnLoad = MathUtil.fixedMul(speedRatio, turnRatio);
        int impulse = MathUtil.fixedMul(MathUtil.fixedMul(this.inertia, turnLoad), dt);
        if (this.speed < 0) {
            impulse >>= 1;
        }
        this.velocity -= impulse;
        // Lateral drag pulls velocity toward 0 and the clamp stops it crossing 0; at velocity 0,
        // sign is 1, so the result is clamped back to 0.
        int sign = MathUtil.sign(this.velocity);
        this.velocity -= sign * MathUtil.fixedMul(Tables.lateralDrags[this.model], dt);
        this.velocity = (sign > 0) ? MathUtil.max(this.velocity, 0) : MathUtil.min(this.velocity, 0);
        // Sliding costs forward speed in proportion to |velocity|.
        int slideDrag = MathUtil.fixedMul(MathUtil.abs(this.velocity), Tables.slideDrags[this.model]);
        this.speed -= MathUtil.fixedMul(slideDrag, dt);
        this.speed = MathUtil.min(this.speed, speedCap);
        // Forward speed is capped by speedCap. Reverse speed is capped by reverseSpeed.
        this.speed = MathUtil.max(this.speed, -reverseCap);
        this.angle += MathUtil.fixedMul(turnRate, dt);
        this.cosAngle = MathUtil.cos(this.angle);
        this.sinAngle = MathUtil.sin(this.angle);
        // baseX/baseY move by speed along the heading (cos, sin) and by velocity along the side
        // axis (-sin, cos).
        this.baseX += MathUtil.fixedMul(MathUtil.fixedMul(this.speed, this.cosAngle), dt)
                - MathUtil.fixedMul(MathUtil.fixedMul(this.velocity, this.sinAngle), dt);
        this.baseY += MathUtil.fixedMul(MathUtil.fixedMul(this.speed, this.sinAngle), dt)
                + MathUtil.fixedMul(MathUtil.fixedMul(this.velocity, this.cosAngle), dt);
        this.posX = this.baseX + MathUtil.fixedMul(this.width, this.cosAngle);
        this.posY = this.baseY + MathUtil.fixedMul(this.width, this.sinAngle);
        // Impact spin turns the body further and decays toward 0 in the same way as the slide; the
        // end points are then rebuilt from the center.
        if (this.spinSpeed != 0) {
            this.angle += MathUtil.fixedMul(this.spinSpeed, dt);
            this.cosAngle = MathUtil.cos(this.angle);
            this.sinAngle = MathUtil.sin(this.angle);
            int spinSign = MathUtil.sign(this.spinSpeed);
            this.spinSpeed -= spinSign * MathUtil.fixedMul(Tables.spinDrags[this.model], dt);
            this.spinSpeed = (spinSign > 0) ? MathUtil.max(this.spinSpeed, 0) : MathUtil.min(this.spinSpeed, 0);
            this.posX = this.centerX() + MathUtil.fixedMul(this.width >> 1, this.cosAngle);
            this.posY = this.centerY() + MathUtil.fixedMul(this.width >> 1, this.sinAngle);
            this.baseX = this.centerX() - MathUtil.fixedMul(this.width >> 1, this.cosAngle);
            this.baseY = this.centerY() - MathUtil.fixedMul(this.width >> 1, this.sinAngle);
        }
        // Java's % keeps the sign, so a negative angle is brought back into range: -1024 becomes
        // 367616 (359 degrees).
        this.angle %= 368640;
        if (this.angle < 0) {
            this.angle += 368640;
        }
        // These half-size vectors and the world velocity are read by the next findContacts, by
        // isOverlapping and by the drawing code.
        this.headX = MathUtil.fixedMul(this.width >> 1, this.cosAngle);
        this.headY = MathUtil.fixedMul(this.width >> 1, this.sinAngle);
        this.sideX = MathUtil.fixedMul(this.height >> 1, -this.sinAngle);
        this.sideY = MathUtil.fixedMul(this.height >> 1, this.cosAngle);
        this.worldVelX = MathUtil.fixedMul(this.speed, this.cosAngle) - MathUtil.fixedMul(this.velocity, this.sinAngle);
        this.worldVelY = MathUtil.fixedMul(this.speed, this.sinAngle) + MathUtil.fixedMul(this.velocity, this.cosAngle);
        // speedMagnitude is the length of the world velocity; sqrt is skipped when the squared
        // length is 0.
        this.speedMagnitude = MathUtil.fixedMul(this.worldVelX, this.worldVelX) + MathUtil.fixedMul(this.worldVelY, this.worldVelY);
        this.speedMagnitude = (this.speedMagnitude != 0) ? MathUtil.sqrt(this.speedMagnitude) : 0;
    }

    /**
     * Advances every effect, ages the taunt, starts the wreck effects, starts the slide effects
     * and the fast-slide sound, and keeps the boost badge in step with boosting or effect 2.
     */
    private void updateIndicators(int dt) {
        for (int i = 0; i < Vehicle.effectIndices.length; i++) {
            this.effects[Vehicle.effectIndices[i]].update(dt);
        }
        if (this.messagePending) {
            // A taunt lasts for 1000 ms of dt after emitCollisionEffect last reset messageTimer.
            this.messagePending = ((this.messageTimer += dt) < 1000);
        }
        if (this.wrecked) {
            // Effect 10 starts once per wreck, while effects 11 and 18 are started every frame the
            // car is wrecked.
            if (this.firstDeath) {
                this.effects[10].start(false);
                this.firstDeath = false;
            }
            this.effects[11].start(true);
            this.effects[18].start(true);
        }
        // Above half of maxVelocity the slide effects start. The sound also needs more than 5/6 of
        // it, 1200 ms since any vehicle last played it, sound effects on, and
        // Game.game.isActive(12L).
        if (MathUtil.abs(this.velocity) > Tables.maxVelocity >> 1) {
            if (Game.currentTimeMillis() > Vehicle.lastEventTime + 1200L
                    && MathUtil.abs(this.velocity) > Tables.maxVelocity * 5 / 6) {
                Vehicle.lastEventTime = Game.currentTimeMillis();
                if (Game.audio.effectsEnabled && Game.game.isActive(12L)) {
                    Game.audio.playEffect(16);
                }
            }
            // directionFromAngle sets primaryFirst before it is read, choosing whether effect 9 or
            // 8 starts; the other one is reset.
            int direction = this.directionFromAngle();
            if (this.primaryFirst) {
                this.effects[8].reset();
                this.effects[9].start(false, direction);
            } else {
                this.effects[9].reset();
                this.effects[8].start(false, direction);
            }
        }
        // When boosting ends, the four badge effects are reset once and needsSpriteReset is set,
        // so the next boost starts again from the intro.
        if (!this.boosting && !this.isActive(2)) {
            if (!this.needsSpriteReset) {
                this.effects[17].reset();
                this.effects[16].reset();
                this.effects[15].reset();
                this.effects[14].reset();
                this.needsSpriteReset = true;
            }
        } else {
            this.updateBadge();
        }
    }

    /**
     * The first call of a boost starts effect 16 or 17 with start's flag false. Once neither of
     * those is running, effect 14 or 15 starts with the flag true. badgeTransform picks the member
     * of each pair and the transform.
     */
    private void updateBadge() {
        int transform = this.badgeTransform();
        if (this.needsSpriteReset) {
            if (this.primaryFirst) {
                this.effects[17].reset();
                this.effects[16].start(false, transform);
            } else {
                this.effects[16].reset();
                this.effects[17].start(false, transform);
            }
            this.needsSpriteReset = false;
        } else {
            if (!this.effects[17].running && !this.effects[16].running) {
                if (this.primaryFirst) {
                    this.effects[15].reset();
                    this.effects[14].start(true, transform);
                } else {
                    this.effects[14].reset();
                    this.effects[15].start(true, transform);
                }
            }
        }
    }

    /**
     * Each trail point sits 5 units behind baseX/baseY and 5 units to one side (5120 is 5.0).
     * Points are marked as active only while velocity, the sideways slide, is not 0.
     */
    private void updateTrails() {
        this.leftTrail.update(
                this.baseX + MathUtil.fixedMul(5120, -this.cosAngle - this.sinAngle),
                this.baseY + MathUtil.fixedMul(5120, -this.sinAngle + this.cosAngle),
                this.velocity != 0);
        this.rightTrail.update(
                this.baseX + MathUtil.fixedMul(5120, -this.cosAngle + this.sinAngle),
                this.baseY + MathUtil.fixedMul(5120, -this.sinAngle - this.cosAngle),
                this.velocity != 0);
    }

    private void updateTimer() {
        // Every 20 s of timer time before the race is over, the highest cell of slot 0 loses one
        // step. Only slot 0 creates a timer, so other slots skip this.
        if (this.timer != null
                && this.timer.elapsed() > 20000
                && !this.world.raceOver) {
            this.drainEnergy(this.findPeakCell());
            this.timer.setElapsed(0L);
        }
    }

    /** Reads the held keys into the boosting, reversing and turn flags. */
    public final void readInput() {
        // In trial mode the keys are ignored, and the flags keep whatever setControlCode last set.
        if (!Game.isTrialMode()) {
            boolean up = Game.game.isActive(1L);
            boolean down = Game.game.isActive(2L);
            boolean left = Game.game.isActive(4L);
            boolean right = Game.game.isActive(8L);
            // When opposite keys are both held, both flags are false. The same applies to turning,
            // where left and right cancel to 0.
            this.reversing = (down && !up);
            this.boosting = (up && !down);
            this.turnDirection = (left == right) ? 0 : (left ? -1 : 1);
        }
    }

    /**
     * Adds hit damage, doing nothing once the car can no longer be targeted or in trial mode.
     * Other slots have one cell that wrecks the car when it overflows; slot 0 spreads damage over
     * eight cells.
     */
    private void accumulateEnergy(boolean front, int amount, boolean headOn) {
        if (!this.canTarget() || Game.isTrialMode()) {
            return;
        }
        if (this.slot != 0) {
            this.energy[0] += amount;
            if (this.energy[0] > this.energyMax[0]) {
                this.energy[0] = this.energyMax[0];
                this.wreck();
            }
        } else {
            // A hit first fills the end cell, 0 for the front and 7 for the back. Once that cell
            // is full, a random middle cell is chosen. Head-on hits use the front half (1 to 3)
            // or the back half (4 to 6). Other hits use cells 1 to 6.
            int index = front ? 0 : 7;
            int target;
            if (this.energy[index] < this.energyMax[index]) {
                target = index;
            } else if (headOn) {
                target = RandomUtil.nextNonNegative() % ((this.cellCount >> 1) - 1) + 1
                        + (front ? 0 : ((this.cellCount >> 1) - 1));
            } else {
                target = RandomUtil.nextNonNegative() % (this.cellCount - 2) + 1;
            }
            // A level change marks target as damagedPart. For cells 1, 4 or 5, reaching level 2
            // starts effect 12 and level 3 starts effect 13. With energyMax 5120, going from 1200
            // to 1400 crosses 1280, so the cell moves from level 0 to 1.
            int before = this.getEnergyLevel(target);
            this.energy[target] += amount;
            if (before != this.getEnergyLevel(target)) {
                this.damagedPart = target;
                if (this.damagedPart == 1 || this.damagedPart == 4 || this.damagedPart == 5) {
                    if (this.getEnergyLevel(this.damagedPart) == 2) {
                        this.effects[12].start(false);
                    } else if (this.getEnergyLevel(this.damagedPart) == 3) {
                        this.effects[13].start(false);
                    }
                }
            }
            this.energy[target] = MathUtil.min(this.energy[target], this.energyMax[target]);
            // Reaching level 4 in cell 1, 4 or 5 wrecks the vehicle.
            if (this.getEnergyLevel(1) == 4
                    || this.getEnergyLevel(4) == 4
                    || this.getEnergyLevel(5) == 4) {
                this.wreck();
            }
        }
    }

    /**
     * Starts timed effect index (0 to 3) from zero and shows its flash; it is ignored once the car
     * cannot be targeted. Calling it again restarts the 10000 ms.
     */
    public final void setEffect(int index) {
        if (this.canTarget()) {
            this.effectActive[index] = true;
            this.effectTimer[index] = 0;
            this.flashing = true;
            this.flashTimer = 0;
            this.flashIndex = index;
        }
    }

    /**
     * Tests the four body corners against the track. Each touching corner stores the velocity
     * component along the tile's direction as its impact and push. The front and back pairs are
     * then merged into the pending hit fields that the next resolveContacts applies.
     */
    private boolean findContacts() {
        // Corner 0 is front plus side and corner 1 is front minus side; corners 2 and 3 are their
        // mirrors behind the center.
        this.cornerDx[0] = this.headX + this.sideX;
        this.cornerDy[0] = this.headY + this.sideY;
        this.cornerDx[1] = this.headX - this.sideX;
        this.cornerDy[1] = this.headY - this.sideY;
        this.cornerDx[2] = -this.cornerDx[1];
        this.cornerDy[2] = -this.cornerDy[1];
        this.cornerDx[3] = -this.cornerDx[0];
        this.cornerDy[3] = -this.cornerDy[0];
        for (int i = 0; i < 4; i++) {
            // updateTile reports contact and leaves the touched tile's direction in
            // track.tileDirection, which is read straight after.
            if (this.world.track.updateTile(this.centerX() + this.cornerDx[i], this.centerY() + this.cornerDy[i])) {
                int cos = MathUtil.cos(this.world.track.tileDirection);
                int sin = MathUtil.sin(this.world.track.tileDirection);
                // The impact is |worldVel · (cos, sin)|, the speed along the tile direction, and
                // the push points along that direction with that size.
                this.cornerImpact[i] = MathUtil.abs(MathUtil.fixedMul(this.worldVelX, cos) + MathUtil.fixedMul(this.worldVelY, sin));
                this.cornerPushX[i] = MathUtil.fixedMul(this.cornerImpact[i], cos);
                this.cornerPushY[i] = MathUtil.fixedMul(this.cornerImpact[i], sin);
                if (i == 0) {
                    this.hitZero = true;
                } else if (i == 1) {
                    this.hitOne = true;
                } else if (i == 2) {
                    this.hitTwo = true;
                } else if (i == 3) {
                    this.hitThree = true;
                }
            } else {
                this.cornerPushX[i] = 0;
                this.cornerPushY[i] = 0;
                this.cornerImpact[i] = 0;
            }
        }
        // When both corners of a pair push, their values are averaged. Pushes of 2000 and 1000
        // give 1500 for the pair; with one touching corner, the pair keeps that corner's value.
        if (this.hitZero || this.hitOne) {
            this.frontVelX = this.cornerPushX[0] + this.cornerPushX[1];
            if (this.cornerPushX[0] * this.cornerPushX[1] != 0) {
                this.frontVelX >>= 1;
            }
            this.frontVelY = this.cornerPushY[0] + this.cornerPushY[1];
            if (this.cornerPushY[0] * this.cornerPushY[1] != 0) {
                this.frontVelY >>= 1;
            }
            this.frontImpact = this.cornerImpact[0] + this.cornerImpact[1];
            if (this.cornerImpact[0] * this.cornerImpact[1] != 0) {
                this.frontImpact >>= 1;
            }
            this.hitFront = true;
        }
        if (this.hitTwo || this.hitThree) {
            this.backVelX = this.cornerPushX[2] + this.cornerPushX[3];
            if (this.cornerPushX[2] * this.cornerPushX[3] != 0) {
                this.backVelX >>= 1;
            }
            this.backVelY = this.cornerPushY[2] + this.cornerPushY[3];
            if (this.cornerPushY[2] * this.cornerPushY[3] != 0) {
                this.backVelY >>= 1;
            }
            this.backImpact = this.cornerImpact[2] + this.cornerImpact[3];
            if (this.cornerImpact[2] * this.cornerImpact[3] != 0) {
                this.backImpact >>= 1;
            }
            this.hitBack = true;
        }
        // The speed thresholds are set here but cleared only in resolveContacts after being used.
        // A hit above the model's speed (the cruise cap) is strong, one above two thirds of it
        // (1536 is 1.5 in fixed point) is mid-strength.
        if (MathUtil.fixedMul(this.speedMagnitude, 1024) > Tables.cruiseSpeeds[this.model]) {
            this.strongHit = true;
        } else if (MathUtil.fixedMul(this.speedMagnitude, 1536) > Tables.cruiseSpeeds[this.model]) {
            this.mediumHit = true;
        }
        this.lastHitOne = this.hitOne;
        this.lastHitZero = this.hitZero;
        this.lastHitThree = this.hitThree;
        this.lastHitTwo = this.hitTwo;
        // hitFront or hitBack may also have been set by a collision resolved in another car's
        // update, so touching can be true without any track corner.
        return this.touching = (this.hitFront || this.hitBack);
    }

    /**
     * Separating-axis test between the two rotated boxes. Axes 0 and 1 are the other car's heading
     * and side, and axes 2 and 3 are this car's. On each axis the projected half sizes are added
     * and compared with the projected distance between the centers; a single gap means no overlap.
     */
    private boolean isOverlapping(int other) {
        Vehicle otherVehicle = this.world.cars[other];
        boolean result = false;
        this.axisTable[0][0] = otherVehicle.cosAngle;
        this.axisTable[1][0] = -otherVehicle.sinAngle;
        this.axisTable[2][0] = this.cosAngle;
        this.axisTable[3][0] = -this.sinAngle;
        this.axisTable[0][1] = otherVehicle.sinAngle;
        this.axisTable[1][1] = otherVehicle.cosAngle;
        this.axisTable[2][1] = this.sinAngle;
        this.axisTable[3][1] = this.cosAngle;
        this.axisTable[0][2] = otherVehicle.width >> 1;
        this.axisTable[1][2] = otherVehicle.height >> 1;
        this.axisTable[2][2] = this.width >> 1;
        this.axisTable[3][2] = this.height >> 1;
        int i;
        for (i = 0; i < 4; ++i) {
            int extent;
            if (i < 2) {
                // On the other car's axes, this car's extent is projected with cornerDistance and
                // the other car's half size comes from the table; on axes 2 and 3 the roles swap.
                extent = this.cornerDistance(this.axisTable[i][0], this.axisTable[i][1]);
            } else {
                extent = otherVehicle.cornerDistance(this.axisTable[i][0], this.axisTable[i][1]);
            }
            if (extent + this.axisTable[i][2] - MathUtil.abs(MathUtil.fixedMul(this.centerX() - otherVehicle.centerX(), this.axisTable[i][0])
                    + MathUtil.fixedMul(this.centerY() - otherVehicle.centerY(), this.axisTable[i][1])) < 0) {
                break;
            }
        }
        // Getting through all four axes without a gap means the boxes overlap; both cars then
        // record each other's slot for resolveCollision and applyImpact.
        if (i == 4) {
            result = true;
            this.collisionSlot = other;
            otherVehicle.collisionSlot = this.slot;
        }
        return result;
    }

    /**
     * Turns an overlap into pending hits on both cars. The push runs along the line between the
     * centers and has the size of the closing speed along that line. Each car's hit goes to its
     * front or back pair, depending on which side the other center lies.
     */
    private void resolveCollision() {
        Vehicle other = this.world.cars[this.collisionSlot];
        int mySpeed = MathUtil.abs(this.speed);
        int otherSpeed = MathUtil.abs(other.speed);
        int sumSpeed = mySpeed + otherSpeed;
        int dx = this.centerX() - other.centerX();
        int dy = this.centerY() - other.centerY();
        int lenSq = MathUtil.fixedMul(dx, dx) + MathUtil.fixedMul(dy, dy);
        // Coinciding centers give a zero normal, so the push and the impact are 0, but the hit
        // flags are still set.
        int len = (lenSq == 0) ? 0 : MathUtil.sqrt(lenSq);
        int nx = (len == 0) ? 0 : MathUtil.fixedDiv(dx, len);
        int ny = (len == 0) ? 0 : MathUtil.fixedDiv(dy, len);
        // dot is the size of the relative world velocity along the unit normal.
        int dot = MathUtil.abs(
                MathUtil.fixedMul(this.worldVelX - other.worldVelX, nx)
                        + MathUtil.fixedMul(this.worldVelY - other.worldVelY, ny));
        int impulseX = -MathUtil.fixedMul(dot, nx);
        int impulseY = -MathUtil.fixedMul(dot, ny);
        // The other car's center lies ahead of this car when (other minus this) · heading > 0.
        // This car is pushed along the normal, away from the other car; its impact is stored
        // negative, but applyImpact uses only its size.
        if (-dx * this.cosAngle - dy * this.sinAngle > 0) {
            this.frontVelX = -impulseX;
            this.frontVelY = -impulseY;
            this.frontImpact = -dot;
            this.hitFront = true;
            if (sumSpeed > 0 && !other.wrecked) {
                // Power is the other car's share of the combined |speed|: 10 against this car's 30
                // gives 10/40, that is 256 (0.25). It is not set when the other car is wrecked or
                // both cars are at rest.
                this.frontPower = MathUtil.fixedDiv(MathUtil.abs(other.speed), sumSpeed);
            }
        } else {
            this.backVelX = -impulseX;
            this.backVelY = -impulseY;
            this.backImpact = -dot;
            this.hitBack = true;
            if (sumSpeed > 0 && !other.wrecked) {
                this.backPower = MathUtil.fixedDiv(MathUtil.abs(other.speed), sumSpeed);
            }
        }
        this.paired = true;
        this.pairedFront = this.hitFront;
        // Dominance needs more than 1.25 times the other car's |speed|: 100 against 79 passes (800
        // > 790), but 100 against 80 does not.
        this.dominant = (mySpeed * 8 > otherSpeed * 10);
        // The other car gets the mirrored push and its own front or back choice, and applies it at
        // its next resolveContacts.
        if (dx * other.cosAngle + dy * other.sinAngle > 0) {
            other.frontVelX = impulseX;
            other.frontVelY = impulseY;
            other.frontImpact = dot;
            other.hitFront = true;
            if (sumSpeed > 0 && !this.wrecked) {
                other.frontPower = MathUtil.fixedDiv(MathUtil.abs(this.speed), sumSpeed);
            }
        } else {
            other.backVelX = impulseX;
            other.backVelY = impulseY;
            other.backImpact = dot;
            other.hitBack = true;
            if (sumSpeed > 0 && !this.wrecked) {
                other.backPower = MathUtil.fixedDiv(MathUtil.abs(this.speed), sumSpeed);
            }
        }
        other.paired = true;
        other.pairedFront = other.hitFront;
        other.dominant = (otherSpeed * 8 > mySpeed * 10);
        // More than 1.5 times the other car's speed is a strong hit and more than an equal speed
        // is a medium one: 3000 against 1800 is strong for this car and neither for the other.
        if (this.speedMagnitude > MathUtil.fixedMul(other.speedMagnitude, 1536)) {
            this.strongHit = true;
        } else if (this.speedMagnitude > MathUtil.fixedMul(other.speedMagnitude, 1024)) {
            this.mediumHit = true;
        }
        if (other.speedMagnitude > MathUtil.fixedMul(this.speedMagnitude, 1536)) {
            other.strongHit = true;
        } else if (other.speedMagnitude > MathUtil.fixedMul(this.speedMagnitude, 1024)) {
            other.mediumHit = true;
        }
        // A car running effect 1 doubles the damage the other car takes from this hit, unless that
        // car runs effect 3; resolveContacts resets the multiplier after the hit.
        if (!other.isActive(3) && this.isActive(1)) {
            other.damageMultiplier = 2;
        }
        if (!this.isActive(3) && other.isActive(1)) {
            this.damageMultiplier = 2;
        }
    }

    /**
     * Half extent of this body on the axis (x, y): |head · axis| + |side · axis|, the projection
     * of the box's farthest corner.
     */
    private int cornerDistance(int x, int y) {
        return MathUtil.abs(MathUtil.fixedMul(this.headX, x) + MathUtil.fixedMul(this.headY, y))
                + MathUtil.abs(MathUtil.fixedMul(this.sideX, x) + MathUtil.fixedMul(this.sideY, y));
    }

    /**
     * Applies one pending hit. The push becomes spin, slide and speed in the body frame, then
     * damage for this car when allowed.
     */
    private void applyImpact(boolean front, int x, int y, int impact) {
        // rotX is the push along the heading. rotY is minus its sideways part, because the side
        // axis is (-sin, cos).
        this.rotX = MathUtil.fixedMul(x, this.cosAngle) + MathUtil.fixedMul(y, this.sinAngle);
        this.rotY = MathUtil.fixedMul(x, this.sinAngle) - MathUtil.fixedMul(y, this.cosAngle);
        // A hit is head-on when its part along the heading is larger than its sideways part; this
        // is checked before the floors below.
        boolean headOn = MathUtil.abs(this.rotX) > MathUtil.abs(this.rotY);
        // Each impact component has a floor of 20480, which is 20 units. A zero component becomes
        // +20480 because sign(0) is 1.
        if (MathUtil.abs(this.rotX) < 20480) {
            this.rotX = MathUtil.sign(this.rotX) * 20480;
        }
        if (MathUtil.abs(this.rotY) < 20480) {
            this.rotY = MathUtil.sign(this.rotY) * 20480;
        }
        // The sideways part spins the car one way for a front hit and the other way for a back
        // hit, and it also adds to the slide; the part along the heading changes forward speed.
        this.spinSpeed += (front ? -MathUtil.fixedMul(this.rotY, Tables.impactSpinFactors[this.model])
                : MathUtil.fixedMul(this.rotY, Tables.impactSpinFactors[this.model]));
        this.velocity -= MathUtil.fixedMul(this.rotY, Tables.impactSlideFactors[this.model]);
        this.speed += MathUtil.fixedMul(this.rotX, Tables.impactSpeedFactors[this.model]);
        // Slot 0 always takes damage; the other slots take damage only when touching, left by the
        // previous findContacts, is false.
        if (this.slot == 0 || (this.slot != 0 && !this.touching)) {
            if (!this.world.raceOver) {
                // The push grows with impact strength and pushScale. It is scaled up only when
                // slot 0 hit this vehicle and the matching side bonus is unlocked. The factor is
                // slot 0's headOnBonus or sideBonus: 1280 (1.25) once bought, else 1024 (1.0).
                int push = MathUtil.fixedDiv(MathUtil.fixedMul(MathUtil.abs(impact), Tables.maxWaves << 10), 204800);
                if (this.collisionSlot == 0) {
                    if (headOn) {
                        if (front) {
                            if (Progress.ownedFlags[5] == 1) {
                                push = MathUtil.fixedMul(push, this.world.cars[0].headOnBonus);
                            }
                        } else if (Progress.ownedFlags[6] == 1) {
                            push = MathUtil.fixedMul(push, this.world.cars[0].headOnBonus);
                        }
                    } else if (front) {
                        if (Progress.ownedFlags[3] == 1) {
                            push = MathUtil.fixedMul(push, this.world.cars[0].sideBonus);
                        }
                    } else if (Progress.ownedFlags[4] == 1) {
                        push = MathUtil.fixedMul(push, this.world.cars[0].sideBonus);
                    }
                }
                // A damageMultiplier of 0, from effect 3, cancels the energy gain. A multiplier of 2
                // doubles it.
                this.accumulateEnergy(front, push * this.damageMultiplier, headOn);
            }
        }
        // A car flagged wantsExit is wrecked by any hit resolved while its collisionSlot is 0.
        if (this.wantsExit && this.collisionSlot == 0) {
            this.wreck();
        }
    }

    /**
     * Starts the visual effect, the sound and the taunt for one pending hit. The bucket from
     * hitTransform sets the effect's transform, and touching decides which of each side's two
     * effects is used.
     */
    private void emitCollisionEffect(boolean front, int x, int y) {
        // Effect 1 replaces the normal hit effects with effect 13 by clearing both strength flags.
        if (this.isActive(1)) {
            this.effects[13].start(false);
            if (this.slot == 0 && Game.audio.effectsEnabled && !this.world.raceOver) {
                Game.audio.playEffect(13);
            }
            this.strongHit = false;
            this.mediumHit = false;
        }
        if (this.strongHit) {
            int bucket = this.hitTransform(x, y);
            if (front) {
                this.effects[this.touching ? 1 : 3].start(false, bucket);
            } else {
                this.effects[this.touching ? 5 : 7].start(false, bucket);
            }
            // A taunt needs a strong hit that is not a track contact, slot 0 on one side of it,
            // both cars still targetable and dominance; the car that was hit must also accept it.
            if (!this.touching && (this.slot == 0 || this.collisionSlot == 0)
                    && this.canTarget()
                    && this.world.cars[this.collisionSlot].acceptsMessageFrom(this.slot)
                    && this.dominant) {
                this.messageSlot = this.collisionSlot;
                this.messageTimer = 0;
                if (this.slot == 0) {
                    // A text that is already showing is kept, but its timer restarts.
                    if (!this.messagePending) {
                        this.messageText = StringTable.getString(Vehicle.playerMessageIds[RandomUtil.nextNonNegative() % Vehicle.playerMessageIds.length]);
                    }
                } else {
                    if (!this.messagePending) {
                        this.messageText = StringTable.getString(Vehicle.opponentMessageIds[RandomUtil.nextNonNegative() % Vehicle.opponentMessageIds.length]);
                    }
                    if (Game.audio.effectsEnabled) {
                        Game.audio.playEffect(19);
                    }
                }
                this.messagePending = true;
            }
            // Hit sounds play only for hits that involve slot 0.
            if ((this.slot == 0 || this.collisionSlot == 0) && Game.audio.effectsEnabled && !this.world.raceOver) {
                Game.audio.playEffect(5);
            }
        } else if (this.mediumHit) {
            int bucket = this.hitTransform(x, y);
            if (front) {
                this.effects[this.touching ? 0 : 2].start(false, bucket);
            } else {
                this.effects[this.touching ? 4 : 6].start(false, bucket);
            }
            if ((this.slot == 0 || this.collisionSlot == 0) && Game.audio.effectsEnabled && !this.world.raceOver) {
                Game.audio.playEffect(4);
            }
        }
    }

    /**
     * Applies and then clears the hits stored during the previous update, front pair first and
     * back pair second, and finally clamps spin and slide.
     */
    private void resolveContacts(int dt) {
        if (this.hitFront) {
            this.applyImpact(true, this.frontVelX, this.frontVelY, this.frontImpact);
            this.emitCollisionEffect(true, this.frontVelX, this.frontVelY);
            this.hitFront = false;
            this.hitZero = false;
            this.hitOne = false;
            this.frontVelX = -1;
            this.frontVelY = -1;
            this.frontImpact = -1;
            this.frontPower = 1024;
            // damageMultiplier and the strength flags are reset after the front hit, so a back hit
            // in the same frame counts at 1 and starts no strength effect.
            this.damageMultiplier = 1;
            this.strongHit = false;
            this.mediumHit = false;
        }
        if (this.hitBack) {
            this.applyImpact(false, this.backVelX, this.backVelY, this.backImpact);
            this.emitCollisionEffect(false, this.backVelX, this.backVelY);
            this.hitBack = false;
            this.hitTwo = false;
            this.hitThree = false;
            this.backVelX = -1;
            this.backVelY = -1;
            this.backImpact = -1;
            this.backPower = 1024;
            this.damageMultiplier = 1;
            this.strongHit = false;
            this.mediumHit = false;
        }
        // Clamping after both impacts keeps one large hit from going past the Tables limits.
        if (this.spinSpeed > Tables.maxSpinSpeed) {
            this.spinSpeed = Tables.maxSpinSpeed;
        }
        if (this.spinSpeed < -Tables.maxSpinSpeed) {
            this.spinSpeed = -Tables.maxSpinSpeed;
        }
        if (this.velocity > Tables.maxVelocity) {
            this.velocity = Tables.maxVelocity;
        }
        if (this.velocity < -Tables.maxVelocity) {
            this.velocity = -Tables.maxVelocity;
        }
    }

    /**
     * A car counts only while its lap is not done, it is not wrecked and the race is not over;
     * this gates damage, timed effects and taunts.
     */
    private boolean canTarget() {
        return !this.world.isLapDone(this.slot) && !this.wrecked && !this.world.raceOver;
    }

    /**
     * Called on the car that was hit. It refuses while effect 3 cancels its damage, and while its
     * own pending message is aimed at the hitter.
     */
    private boolean acceptsMessageFrom(int other) {
        return this.canTarget() && this.damageMultiplier != 0
                && (!this.messagePending || this.messageSlot != other);
    }

    public final boolean isActive(int index) {
        return this.effectActive[index];
    }

    /**
     * Returns the cell with the highest level among all cellCount cells. Ties are settled at
     * random: the k-th equal cell replaces the current pick when a random number mod k is 0, which
     * gives each tied cell an equal chance when the numbers are uniform.
     */
    private int findPeakCell() {
        int best = 0;
        int bestLevel = this.getEnergyLevel(0);
        int ties = 1;
        for (int i = 1; i < this.cellCount; ++i) {
            int cellLevel = this.getEnergyLevel(i);
            if (cellLevel > bestLevel) {
                ties = 1;
                best = i;
                bestLevel = cellLevel;
            } else if (cellLevel == bestLevel) {
                ties++;
                best = (RandomUtil.nextNonNegative() % ties == 0) ? i : best;
            }
        }
        return best;
    }

    /**
     * For slot 0 the cell drops one whole level, to the bottom of the level below and never under
     * 0: with energyMax 5120, a cell at level 3 ends at 2560. Other slots lose 1/32 of energyMax
     * (160 for 5120), floored at 0.
     */
    private void drainEnergy(int index) {
        if (this.slot == 0) {
            this.setEnergy(index, this.getEnergyLevel(index) - 1);
        } else {
            this.energy[0] -= this.energyMax[0] >> 5;
            if (this.energy[0] < 0) {
                this.energy[0] = 0;
            }
        }
    }

    /**
     * Sets a cell to the bottom of level value, that is value × energyMax / 4; value 2 with
     * energyMax 5120 gives 2560.
     */
    private void setEnergy(int index, int value) {
        if (value < 0) {
            value = 0;
        }
        this.energy[index] = MathUtil.fixedMul(value << 10, this.energyMax[index] / 4);
    }

    /**
     * The level is the number of whole quarters of energyMax the cell holds, from 0 to 4. Energy
     * 2600 of 5120 gives 10400, at least 2 × 5120, so level 2; only a full cell reaches 4. Other
     * slots ignore index and use their single cell.
     */
    public final int getEnergyLevel(int index) {
        int max;
        int current;
        if (this.slot == 0) {
            max = this.energyMax[index];
            current = this.energy[index] * 4;
        } else {
            max = this.energyMax[0];
            current = this.energy[0] * 4;
        }
        if (current < max) {
            return 0;
        }
        if (current < 2 * max) {
            return 1;
        }
        if (current < 3 * max) {
            return 2;
        }
        if (current < 4 * max) {
            return 3;
        }
        return 4;
    }

    /**
     * The shift binds after the addition, so this is the midpoint of posX and baseX.
     */
    public final int centerX() {
        return this.posX + this.baseX >> 1;
    }

    public final int centerY() {
        return this.posY + this.baseY >> 1;
    }

    /**
     * The center minus the camera, shifted down by 10 bits to whole pixels.
     */
    public final int screenX() {
        return (this.posX + this.baseX >> 1) - this.world.getCameraX() >> 10;
    }

    public final int screenY() {
        return (this.posY + this.baseY >> 1) - this.world.getCameraY() >> 10;
    }

    /**
     * Marks the car wrecked with firstDeath set, so updateIndicators starts effect 10 once.
     */
    public final void wreck() {
        this.startWreck(true);
    }

    /**
     * Does nothing to a car that is already wrecked; otherwise it brakes the car and plays sound
     * 13 when sound effects are on.
     */
    private void startWreck(boolean immediate) {
        if (!this.wrecked) {
            this.firstDeath = immediate;
            this.wrecked = true;
            this.startBraking();
            if (Game.audio.effectsEnabled) {
                Game.audio.playEffect(13);
            }
        }
    }

    /**
     * Applies one owned upgrade by type. Types 0, 1, 2, 9 and 12 raise one cell's energyMax by a
     * percentage of Tables.playerEnergy. Types 3 to 6 set the push bonuses, 7, 8 and 12 add
     * inertia, 11 adds boost speed, 13 starts the drain timer and 10 changes nothing.
     */
    private void applyPickup(int type) {
        switch (type) {
            case 0: {
                boostEnergy(1, 100);
                return;
            }
            case 1: {
                boostEnergy(0, 25);
                return;
            }
            case 2: {
                boostEnergy(7, 25);
                return;
            }
            case 3:
            case 4: {
                this.sideBonus = 1280;
                return;
            }
            case 5:
            case 6: {
                this.headOnBonus = 1280;
                return;
            }
            case 7:
            case 8: {
                boostInertia(30);
                return;
            }
            case 9: {
                boostEnergy(5, 100);
                return;
            }
            case 10: {
                return;
            }
            case 11: {
                boostPower(25);
                return;
            }
            case 12: {
                boostEnergy(0, 300);
                boostInertia(50);
                return;
            }
            case 13: {
                // The timer exists at this point because resetState creates it before applying
                // pickups.
                this.timer.start();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Adds a percentage of the table inertia, not of the current value. fixedDiv(30 << 10, 102400)
     * is 307 (0.3), so types 7 and 8 together give about 1.6 times the table value.
     */
    private void boostInertia(int amount) {
        this.inertia += MathUtil.fixedMul(Tables.inertias[this.model], MathUtil.fixedDiv(amount << 10, 102400));
    }

    /**
     * Adds amount percent of playerEnergy in 10-bit fixed point: with playerEnergy 5, amount 25
     * adds 1280 and amount 100 adds 5120.
     */
    private void boostEnergy(int index, int amount) {
        this.energyMax[index] += MathUtil.fixedMul(Tables.playerEnergy << 10, MathUtil.fixedDiv(amount << 10, 102400));
    }

    /**
     * Uses the same percentage rule, based on the table boostSpeed.
     */
    private void boostPower(int amount) {
        this.boostSpeed += MathUtil.fixedMul(Tables.boostSpeeds[this.model], MathUtil.fixedDiv(amount << 10, 102400));
    }

    /** Releases the brake and sets the boosting flag. */
    public final void startBoost() {
        this.braking = false;
        this.boosting = true;
    }

    /** Clears the boosting flag. */
    public final void stopBoost() {
        this.boosting = false;
    }

    /** Engages the braking state. */
    public final void startBraking() {
        this.braking = true;
        this.boosting = false;
        // reversing is set too, and it stays set until readInput or a control code changes it.
        this.reversing = true;
    }

    /**
     * Applies a control code: the low byte selects the drive state
     * (brake, reverse, coast, steer), the second byte the turn direction.
     */
    public final void setControlCode(int code) {
        // The second byte is passed unshifted, so the turn values are 256, 512 and 1024: code
        // 0x0204 starts boosting and sets turnDirection to 1.
        applyControl(code & 0xFF, code & 0xFF00);
    }

    /**
     * Code 1 brakes, 2 reverses, 3 coasts and 4 boosts; codes 2 and 3 leave boosting as it was.
     * Any other value leaves the drive flags unchanged.
     */
    private void applyControl(int primary, int secondary) {
        switch (primary) {
            case 1: { this.braking = true; this.reversing = false; this.boosting = false; break; }
            case 2: { this.braking = false; this.reversing = true; break; }
            case 3: { this.braking = false; this.reversing = false; break; }
            case 4: { this.braking = false; this.reversing = false; this.boosting = true; break; }
        }
        // 256 sets the turn to -1, 512 sets it to 1 and 1024 straightens; any other value,
        // including 0, keeps the current turn.
        switch (secondary) {
            case 256: { this.turnDirection = -1; return; }
            case 512: { this.turnDirection = 1; return; }
            case 1024: { this.turnDirection = 0; return; }
        }
    }

    /** True when this vehicle's screen position is outside the visible
     *  window plus a 30-pixel safe border (off-camera). */
    public final boolean isOffScreen() {
        return screenX() < -30 || screenX() > Screen.getScreenWidth() + 30
                || screenY() < -30 || screenY() > Screen.getScreenHeight() + 30;
    }

    /**
     * Maps the heading to a sprite frame. The step is the first threshold that |cos| does not
     * exceed; a negative cos mirrors the step around the frame count, and a negative sin adds a
     * further shift. With 16 frames, cos 0 and sin 1 give frame 0, while cos 0 and sin -1 give (0
     * + 4 × 2) % 16 = 8.
     */
    private int computeSpriteFrame() {
        int frameCount = 16;
        int thresholdCount = 6;
        if (this.model == 0) {
            frameCount = 32;
            thresholdCount = 9;
        }
        int frame = 0;
        for (int step = 0; step < thresholdCount; step++) {
            if ((this.model == 0 && MathUtil.abs(this.cosAngle) <= Vehicle.cosThresholdsA[step])
                    || (this.model != 0 && MathUtil.abs(this.cosAngle) <= Vehicle.cosThresholdsB[step])) {
                int base = (this.cosAngle < 0) ? (frameCount - step) : step;
                int direction = (this.cosAngle < 0) ? -1 : 1;
                frame = (this.sinAngle < 0) ? ((base + direction * (frameCount / 4 - step) * 2) % frameCount) : (base % frameCount);
                break;
            }
        }
        return frame;
    }

    /**
     * Draws the body frame raised by the wobble pixel. While the car is not wrecked, the wobble
     * flips whenever the counter passes a fresh random value below 6, so it jitters at an uneven
     * rate; a wrecked car keeps its last offset.
     */
    private void drawSprite(Canvas canvas) {
        int frame = this.computeSpriteFrame();
        if (!this.wrecked && ++this.wobbleCounter > RandomUtil.nextInt() % 6) {
            this.wobbleOffset = ((this.wobbleOffset > 0) ? 0 : 1);
            this.wobbleCounter = 0;
        }
        // The palette is switched to 0 only for this image and set back to -1 afterwards.
        canvas.imagePalette = 0;
        canvas.drawImage(Vehicle.frameIndexBase[this.model] + frame, this.screenX(), this.screenY() - this.wobbleOffset, 3);
        canvas.imagePalette = -1;
    }

    /**
     * Draws a 24 by 2 pixel bar above the car in a color chosen by damage, then a frame one pixel
     * larger, and one or two further frames for effects 1 and 3.
     */
    private void drawEnergyBar(Canvas canvas) {
        int barLength;
        int color;
        if (this.slot != 0) {
            // A non-zero slot shows a bar 24 px long that shrinks as energy rises. It draws black
            // over the colored background. When wrecked, the bar is full.
            barLength = this.wrecked ? 24 : ((this.energy[0] >> 10) * 24 / (this.energyMax[0] >> 10));
            // The black part uses whole units: energy 2560 of 5120 gives 2 × 24 / 5 = 9 pixels.
            // The background color steps with the level and is black at level 4.
            switch (this.getEnergyLevel(0)) {
                case 0: { color = 2736640; break; }
                case 1: { color = 16764416; break; }
                case 2: { color = 16742912; break; }
                case 3: { color = 16188416; break; }
                default: { color = 0; break; }
            }
        } else {
            // For slot 0 the worst level is taken in three groups (cells 1, 4 and 5; cells 2, 3
            // and 6; cells 0 and 7) and summed, giving 0 to 12. Levels 2, 1 and 3 sum to 6, which
            // gives a 12 pixel bar and the third color band.
            int total = MathUtil.max(this.getEnergyLevel(1), MathUtil.max(this.getEnergyLevel(4), this.getEnergyLevel(5)))
                    + MathUtil.max(this.getEnergyLevel(6), MathUtil.max(this.getEnergyLevel(3), this.getEnergyLevel(2)))
                    + MathUtil.max(this.getEnergyLevel(0), this.getEnergyLevel(7));
            barLength = this.wrecked ? 24 : (total * 24 / 12);
            color = (total < 3) ? 2736640 : ((total < 6) ? 16764416
                    : ((total < 9) ? 16742912 : ((total < 12) ? 16188416 : 0)));
        }
        canvas.style = 1;
        canvas.color = color;
        canvas.fillRect(this.screenX() - 12, this.screenY() - 20, 24, 2);
        canvas.color = 0;
        canvas.fillRect(this.screenX() - 12, this.screenY() - 20, barLength, 2);
        canvas.style = 2;
        canvas.strokeColor = 0;
        canvas.fillRect(this.screenX() - 12 - 1, this.screenY() - 20 - 1, 26, 4);
        // Effects 1 and 3 each add a rectangle one pixel further out; when both run, effect 3's
        // rectangle sits outside effect 1's.
        if (this.isActive(1) && this.isActive(3)) {
            canvas.strokeColor = 16742400;
            canvas.fillRect(this.screenX() - 12 - 2, this.screenY() - 20 - 2, 28, 6);
            canvas.strokeColor = 56999;
            canvas.fillRect(this.screenX() - 12 - 3, this.screenY() - 20 - 3, 30, 8);
        } else if (this.isActive(1)) {
            canvas.strokeColor = 16742400;
            canvas.fillRect(this.screenX() - 12 - 2, this.screenY() - 20 - 2, 28, 6);
        } else if (this.isActive(3)) {
            canvas.strokeColor = 56999;
            canvas.fillRect(this.screenX() - 12 - 2, this.screenY() - 20 - 2, 28, 6);
        }
    }

    /**
     * Draws the wreck and damage effects, the taunt text, the damage bar for non-zero slots and
     * the flash string; the body sprite itself is drawn by drawEffects.
     */
    public final void draw(Canvas canvas) {
        int sx = this.screenX();
        int sy = this.screenY();
        // ox/oy is the half-length vector in pixels, so sx + ox is the front end of the car and sx
        // - ox the back end.
        int ox = this.headX >> 10;
        int oy = this.headY >> 10;
        this.effects[10].draw(canvas, sx + ox, sy + oy);
        this.effects[11].draw(canvas, sx, sy);
        this.effects[12].draw(canvas, sx + ox, sy + oy);
        this.effects[13].draw(canvas, sx + ox, sy + oy);
        this.effects[18].draw(canvas, sx + ox, sy + oy);
        if (this.messagePending) {
            canvas.setFont(3);
            canvas.drawString(this.messageText, sx, sy, 17);
        }
        if (this.slot != 0) {
            this.drawEnergyBar(canvas);
        }
        if (this.flashing) {
            canvas.setFont(3);
            canvas.drawString(StringTable.getString(Vehicle.flashIcons[this.flashIndex]), this.screenX(), this.screenY() - 10, 3);
        }
    }

    /**
     * Front hit effects 0 to 3 go at the front end, while back hits, slides and the boost badge go
     * at the back end; the body sprite is drawn last, over all of them.
     */
    public final void drawEffects(Canvas canvas) {
        int sx = this.screenX();
        int sy = this.screenY();
        int ox = this.headX >> 10;
        int oy = this.headY >> 10;
        this.effects[0].draw(canvas, sx + ox, sy + oy);
        this.effects[1].draw(canvas, sx + ox, sy + oy);
        this.effects[2].draw(canvas, sx + ox, sy + oy);
        this.effects[3].draw(canvas, sx + ox, sy + oy);
        this.effects[4].draw(canvas, sx - ox, sy - oy);
        this.effects[5].draw(canvas, sx - ox, sy - oy);
        this.effects[6].draw(canvas, sx - ox, sy - oy);
        this.effects[7].draw(canvas, sx - ox, sy - oy);
        this.effects[8].draw(canvas, sx - ox, sy - oy);
        this.effects[9].draw(canvas, sx - ox, sy - oy);
        this.effects[14].draw(canvas, sx - ox, sy - oy);
        this.effects[15].draw(canvas, sx - ox, sy - oy);
        this.effects[16].draw(canvas, sx - ox, sy - oy);
        this.effects[17].draw(canvas, sx - ox, sy - oy);
        this.drawSprite(canvas);
    }

    /**
     * Draws a triangle on the screen border, pointing from the screen center toward the car. Black
     * means wrecked and a fixed color means its lap is done; otherwise the color dims and the
     * triangle narrows with distance.
     */
    public final void drawOutline(Canvas canvas) {
        int screenWidth = Screen.getScreenWidth();
        int screenHeight = Screen.getScreenHeight();
        int halfW = screenWidth >> 1;
        int halfH = screenHeight >> 1;
        int dx = this.screenX() - halfW;
        int dy = this.screenY() - halfH;
        int absDx = (dx >= 0) ? dx : (-dx);
        int absDy = (dy >= 0) ? dy : (-dy);
        canvas.style = 1;
        int margin = 6;
        if (this.wrecked) {
            canvas.color = 0;
        } else if (this.world.isLapDone(this.slot)) {
            canvas.color = 12583167;
        } else {
            int alpha = 255;
            // Each step of screenHeight × halfW in acc cuts alpha by a quarter and margin by 1,
            // down to a margin of 2. With acc worth 2.5 steps, two passes run, leaving margin 4
            // and alpha going 255 to 192 to 144.
            int acc = absDx * halfH + absDy * halfW;
            int step = screenHeight * halfW;
            while ((acc -= step) > 0) {
                if (margin != 2) {
                    margin--;
                }
                alpha -= alpha >> 2;
            }
            canvas.color = alpha * 65792 + 128;
        }
        // The left or right border is used when |dx| / |dy| exceeds the screen's width / height
        // ratio; absDx cannot be 0 then, so the division below is defined.
        boolean sideEdge = absDx * screenHeight > screenWidth * absDy;
        int offset = 0;
        int sideA = Canvas.imageWidth(490);
        int sideB = Canvas.imageHeight(490);
        if (sideEdge) {
            // edge is the y where the line from the screen center toward the car meets the left or
            // right border.
            int edge = dy * halfW / absDx + halfH;
            // Near the bottom, a left-border triangle moves right by the width of image 490,
            // keeping it out of that corner area.
            if (edge > screenHeight - sideB) {
                offset = sideA;
            }
            int x1 = (dx < 0) ? (offset + margin) : (screenWidth - 1 - margin);
            canvas.fillTriangle(x1, edge - margin, x1, edge + margin, (dx < 0) ? offset : (screenWidth - 1), edge);
        } else {
            int edge = dx * halfH / absDy + halfW;
            // On the bottom border, a triangle near the left side moves up by the height of image
            // 490.
            if (edge < sideA) {
                offset = sideB;
            }
            int y1 = (dy < 0) ? margin : (screenHeight - offset - margin);
            canvas.fillTriangle(edge - margin, y1, edge + margin, y1, edge, (dy < 0) ? 0 : (screenHeight - offset));
        }
    }

    /**
     * Both trails are drawn relative to the camera from the points updateTrails fed them.
     */
    public final void drawTrails(Canvas canvas) {
        this.leftTrail.draw(canvas, this.world.getCameraX(), this.world.getCameraY());
        this.rightTrail.draw(canvas, this.world.getCameraX(), this.world.getCameraY());
    }

    /**
     * Splits the heading into 23-degree buckets, 0 to 15. Each pair of buckets gives a direction
     * from 0 to 3, which is one higher (3 wrapping to 0) while velocity is negative, and sets
     * primaryFirst alternately. A heading of 100 degrees is bucket 4: primaryFirst false and
     * direction 1.
     */
    private int directionFromAngle() {
        switch ((this.angle >> 10) / 23) {
            case 1:
            case 2: {
                this.primaryFirst = true;
                return (this.velocity < 0) ? 2 : 1;
            }
            case 3:
            case 4: {
                this.primaryFirst = false;
                return (this.velocity < 0) ? 2 : 1;
            }
            case 5:
            case 6: {
                this.primaryFirst = true;
                return (this.velocity < 0) ? 3 : 2;
            }
            case 7:
            case 8: {
                this.primaryFirst = false;
                return (this.velocity < 0) ? 3 : 2;
            }
            case 9:
            case 10: {
                this.primaryFirst = true;
                return (this.velocity < 0) ? 0 : 3;
            }
            case 11:
            case 12: {
                this.primaryFirst = false;
                return (this.velocity < 0) ? 0 : 3;
            }
            case 13:
            case 14: {
                this.primaryFirst = true;
                return (this.velocity < 0) ? 1 : 0;
            }
            default: {
                this.primaryFirst = false;
                return (this.velocity < 0) ? 1 : 0;
            }
        }
    }

    /**
     * Uses the same 23-degree buckets with a different mapping, and buckets 0 and 15 share the
     * default. A heading of 100 degrees gives transform 2 with primaryFirst true.
     */
    private int badgeTransform() {
        switch ((this.angle >> 10) / 23) {
            case 1:
            case 2: {
                this.primaryFirst = false;
                return 1;
            }
            case 3:
            case 4: {
                this.primaryFirst = true;
                return 2;
            }
            case 5:
            case 6: {
                this.primaryFirst = false;
                return 2;
            }
            case 7:
            case 8: {
                this.primaryFirst = true;
                return 3;
            }
            case 9:
            case 10: {
                this.primaryFirst = false;
                return 3;
            }
            case 11:
            case 12: {
                this.primaryFirst = true;
                return 0;
            }
            case 13:
            case 14: {
                this.primaryFirst = false;
                return 0;
            }
            default: {
                this.primaryFirst = true;
                return 1;
            }
        }
    }

    /**
     * Buckets the push direction from atan2 in 45-degree steps and returns a transform from 0 to
     * 7. One of the upper four is chosen by comparing the heading with the push angle, some
     * comparisons being offset by 180 degrees (184320).
     */
    private int hitTransform(int x, int y) {
        int hitAngle = MathUtil.atan2(y, x);
        switch ((hitAngle >> 10) / 45) {
            case 1:
            case 2: {
                if (this.angle - 184320 < hitAngle) {
                    return 4;
                }
                return 0;
            }
            case 3:
            case 4: {
                if (this.angle > hitAngle) {
                    return 5;
                }
                return 1;
            }
            case 5:
            case 6: {
                if (this.angle < hitAngle - 184320) {
                    return 6;
                }
                return 2;
            }
            default: {
                if (this.angle - 184320 < hitAngle) {
                    return 7;
                }
                return 3;
            }
        }
    }
}
