/*
 * Drives and draws one car on a lane-based road: the player's car, or a computer car that picks
 * lanes and speeds by itself. Each tick, update sets the input flags from keys or the AI, then
 * updateSpeed turns them into speed, turnRate and drift state, and update moves the car and keeps
 * it between the road edges. project picks a sprite frame from distance and steering, and
 * paintBack and paintFront draw the car, its overlays, its shadow and the particles. Sprite
 * sheets, the collision cooldown, boost values and both particle pools are static, so every car
 * shares them. loadResources and initEffects must run before cars are set up or updated.
 */
import javax.microedition.lcdui.Graphics;

public final class Car extends RoadObject {
    /**
     * Indexed by the first field of a carTypeData row; loadResources fills it, and setType and
     * pickCivilCar read from it.
     */
    private static SpriteSheet[] carModels;
    private static boolean modelsLoaded = false;
    /**
     * -1 means no player sheet is loaded, so the next loadResources call always loads one.
     */
    private static int loadedPlayerSkin = -1;
    private static SpriteSheet wheelSprite;
    /**
     * Extra downward shift in pixels that project adds to screenY; paintFront adds it again so the
     * shadow moves with the sprite.
     */
    private int labelOffset;
    /**
     * Five values per overlay row, read through getFrameIndex: wheel sprite frame, first ref point
     * when not mirrored, first ref point when mirrored, number of points, and blink period (0
     * means steady).
     */
    private static final int[] frameData = new int[]{1, 0, 0, 2, 0, 2, 4, 6, 1, 4, 2, 6, 4, 1, 4, 3, 0, 0, 2, 2, 4, 0, 0, 2, 2};
    /**
     * Blink counter for drawWheels; update lowers it by one each tick and drawWheels reloads it.
     */
    private int skidTimer;
    boolean goingLeft = false;
    private int carType;
    int maxSpeed;
    /**
     * Counts ticks while the car is out of range in project; it goes back to 0 as soon as the car
     * is in range again.
     */
    int lapTimer;
    /**
     * Static, so every car shares these boost values, but only the player's car changes them, in
     * readInput and updateSpeed.
     */
    static int brakeDecel;
    static int boostAmount;
    static boolean boosting;
    /**
     * Static, so a crash involving the player blocks collision effects for all cars until
     * readInput has lowered it back to 0.
     */
    private static int collisionCooldown;
    /**
     * Kept within -6144..6144 by updateSpeed; project uses it to choose the sprite frame.
     */
    private int steerAngle;
    /**
     * Only the player's car keeps a nonzero value here (it is set from camera slope changes,
     * within -8192..8192); for computer cars update sets it to 0 every tick.
     */
    private int steerVelocity;
    /**
     * Added to posY each tick, not to posX; it is the player's bounce from road dips and hits.
     */
    private int lateralPush;
    private int lastTrackAngle;
    private int lastRoadY;
    /**
     * Static tuning values that this class only reads; they are assigned outside the code shown
     * here.
     */
    static int maxSlideTime;
    static int brakeCooldownMax;
    private boolean drifting;
    private boolean driftRight;
    /**
     * Counts down while a drift holds a deep angle; when it reaches 0 the slide stops being held.
     */
    private int driftTimer;
    private int brakeCooldown;
    /**
     * Ticks in a row without steering input during a drift; at 10 the drift ends.
     */
    private int driftCounter;
    private int driftAngle;
    /**
     * Index into the drift animation list payloads[0]; -1 or 0 means the normal frame selection is
     * used.
     */
    private int animFrame;
    private boolean accelerating;
    private boolean braking;
    private boolean stalled;
    private boolean steeringLeft;
    private boolean steeringRight;
    /**
     * Four ints per car type, read through getCarData: model index, 1 if the car travels toward
     * lower z (goingLeft), top speed in percent of 33792, and the value returned by getSkinIndex.
     */
    private static final int[] carTypeData = new int[]{0, 0, 100, 3624557, 1, 0, 55, 13097308, 2, 1, 55, 6210283, 3, 0, 65, 15872305, 4, 1, 65, 14721087, 5, 0, 100, 16743185, 6, 0, 100, 10341228, 7, 0, 100, 15872305, 8, 0, 100, 16248294, 9, 0, 100, 16570385};
    /**
     * Car types with goingLeft 0 in carTypeData; pickCivilCar uses this list when isLeft is false.
     */
    private static int[] leftLanes = new int[]{1, 3};
    /**
     * Car types with goingLeft 1 in carTypeData; pickCivilCar uses this list when isLeft is true.
     */
    private static int[] rightLanes = new int[]{2, 4};
    /**
     * Lane centre x positions, sorted from left to right; findLane depends on this order for its
     * end cases.
     */
    static final int[] laneCenters = new int[]{-98304, -65536, -24576, 24576, 65536, 98304};
    /**
     * Maps lane 0..5 to a column in a seven-wide segmentTable row; column 3 is skipped, so lane 3
     * reads column 4.
     */
    private static int[] laneIndexMap = new int[]{0, 1, 2, 4, 5, 6};
    /**
     * The lane the AI is steering to; it differs from findLane(posX) while a lane change is in
     * progress.
     */
    private int currentLane;
    private int laneChangeTimer;
    private int targetSpeed;
    private boolean laneReady;
    private boolean yieldingToCar;
    /**
     * Sign of the current AI lane change (-1, 0, +1), set by changeLane; paintBack uses it to
     * choose overlay row 1 or 2.
     */
    private int aiChangingLane;
    private boolean crashedRecently;
    private boolean playerControlled;
    private boolean engineOff;
    private int surfaceType;
    private byte surfaceCode;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVX;
    private static int[] particleVY;
    private static int[] particleLife;
    private static int particleSpawnDelay;
    private static int particleBurst;
    private static boolean skidEnabled;
    /**
     * Wheel bit for each of the four tire slots; a mask of 15 selects all four, and a mask of 3
     * selects slots 2 and 3.
     */
    private static final byte[] tireMasks = new byte[]{4, 8, 1, 2};
    /**
     * Two entries per tire slot, the plain one then the mirrored one, each naming a ref point pair
     * in getRefPoints(1); for example slot 0 uses pair 3, or pair 2 when the frame is mirrored.
     */
    private static final byte[] tireRefIndex = new byte[]{3, 2, 2, 3, 0, 1, 1, 0};
    private static int[] tirePosX;
    private static int[] tirePosY;
    private static int[] tireVelX;
    private static int[] tireVelY;
    private static byte[] tireLife;
    private static int[] tireColor;
    private static byte[] tireKind;
    private static byte[] tireType;
    /**
     * Next slot to write in the 250-entry tire ring; when the ring is full the oldest particles
     * are overwritten.
     */
    private static int tireCursor;

    /**
     * Splits progress in half, one half for each sheet load; each load that actually happens
     * removes its half, and the rest goes to advanceProgress. With progress 100 and both sheets
     * already loaded, all 100 is reported at once; if both load, 0 is reported here.
     */
    static void loadResources(int progress) {
        int step = progress / 2;
        if (carModels == null) {
            carModels = new SpriteSheet[10];
        }
        if (!modelsLoaded) {
            // Generic models are loaded only once until unloadResources clears the flag.
            ResourceLoader.open("/cars_generic", null, false, step).loadSheets(1, 0, carModels);
            progress -= step;
            modelsLoaded = true;
        }
        int skin = Game.playerSlots[0];
        // The player sheet is reloaded only when the skin in player slot 0 has changed since the
        // last load.
        if (loadedPlayerSkin != skin) {
            short paint = (short)Game.getRacerCar(skin, 0);
            ResourceLoader.open("/cars_player", new short[]{paint}, false, step).loadSheets(1, 0, carModels);
            progress -= step;
            loadedPlayerSkin = skin;
        }
        if (wheelSprite == null) {
            wheelSprite = RaceGame.effectSprites[0];
        }
        GameScreen.advanceProgress(progress);
    }

    /**
     * Drops every shared sheet and particle buffer so the next loadResources and initEffects calls
     * rebuild them; cars must not update or paint until then.
     */
    static void unloadResources() {
        carModels = null;
        loadedPlayerSkin = -1;
        modelsLoaded = false;
        wheelSprite = null;
        particleX = null;
        particleY = null;
        particleVX = null;
        particleVY = null;
        particleLife = null;
        tirePosX = null;
        tirePosY = null;
        tireVelX = null;
        tireVelY = null;
        tireLife = null;
        tireColor = null;
        tireKind = null;
        tireType = null;
    }

    /**
     * Allocates the particle pools on first use and clears them on later calls, so no stale
     * particles carry over into a new race. The 10 streak particles exist only when
     * RaceGame.rainColor is negative.
     */
    static void initEffects() {
        skidEnabled = RaceGame.rainColor < 0;
        if (skidEnabled) {
            if (particleX == null) {
                particleX = new int[10];
                particleY = new int[10];
                particleVX = new int[10];
                particleVY = new int[10];
                particleLife = new int[10];
            } else {
                for (int i = 0; i < particleLife.length; ++i) {
                    particleLife[i] = 0;
                }
            }
            particleSpawnDelay = 0;
        }
        if (tirePosX == null) {
            tirePosX = new int[250];
            tirePosY = new int[250];
            tireVelX = new int[250];
            tireVelY = new int[250];
            tireLife = new byte[250];
            tireColor = new int[250];
            tireKind = new byte[250];
            tireType = new byte[250];
        } else {
            for (int i = 0; i < tireLife.length; ++i) {
                tireLife[i] = 0;
            }
        }
        tireCursor = 0;
    }

    public Car() {
        super.kind = 0;
    }

    /**
     * Resets per-race state and the collision box. setType must run first, because this method
     * reads carType and copies maxSpeed into targetSpeed. It also clears playerControlled, so
     * markAsPlayer must come after it.
     */
    public final void setPosition(int x, int y, int z) {
        super.setPosition(x, y, z);
        super.halfWidth = 18432;
        super.halfLength = 28672;
        super.hasShadow = true;
        super.removedOnHit = false;
        super.clipped = false;
        // Only type 0, the ghost, is kept out of collisions on init.
        if (this.carType == 0) {
            super.collides = false;
        }
        this.playerControlled = false;
        this.engineOff = false;
        this.stopDrift();
        this.animFrame = -1;
        this.steerAngle = 0;
        this.lastTrackAngle = 0;
        this.lastRoadY = -128;
        // The AI starts aiming at whichever lane is nearest to its starting x.
        this.currentLane = findLane(x);
        this.targetSpeed = this.maxSpeed;
        this.laneChangeTimer = 0;
        this.laneReady = false;
        this.yieldingToCar = false;
        this.aiChangingLane = 0;
        this.crashedRecently = false;
        this.skidTimer = 0;
    }

    /**
     * Call after setPosition, which would otherwise clear the flag; it also clears the shared
     * collision cooldown.
     */
    public final void markAsPlayer() {
        this.playerControlled = true;
        collisionCooldown = 0;
    }

    /**
     * Needs loadResources first, because carModels is indexed here. Example: type 3 reads
     * carTypeData[12..15], so it gets model 3, goingLeft false, and maxSpeed 33792*65/100 = 21964.
     */
    public final void setType(int carType) {
        this.carType = carType;
        super.model = carModels[getCarData(carType, 0)];
        this.goingLeft = getCarData(carType, 1) == 1;
        this.maxSpeed = 33792 * getCarData(carType, 2) / 100;
    }

    /**
     * One simulation tick. The input flags are cleared, then set from game state, keys or the AI.
     * updateSpeed applies them, then x, y and z are moved, and checkRoadBounds pushes the car back
     * onto the road.
     */
    public final void update() {
        super.update();
        int[] pillar = RaceGame.getPillarInfo(super.posX, super.strip, super.quarter);
        this.surfaceType = pillar[2];
        this.surfaceCode = (byte)pillar[3];
        this.accelerating = false;
        this.braking = false;
        this.stalled = false;
        this.steeringLeft = false;
        this.steeringRight = false;
        // Cars of type 0 that are not the player get no input at all, so they only coast.
        if (this.playerControlled || this.carType == 0) {
            if (this.playerControlled) {
                if (RaceGame.state == 2) {
                    this.readInput();
                } else if (RaceGame.state == 3) {
                    this.stalled = true;
                } else if (RaceGame.state == 4) {
                    this.accelerating = true;
                } else if (RaceGame.state == 6) {
                    this.accelerating = true;
                }
            }
        } else if (this.crashedRecently) {
            this.stalled = true;
        } else {
            int lane = findLane(super.posX);
            boolean overtakePass = false;
            ++this.laneChangeTimer;
            this.yieldingToCar = false;
            // Lane decisions are made only once the car has reached its target lane, so a lane
            // change in progress is never replaced by another.
            if (lane == this.currentLane) {
                if (this.aiChangingLane != 0) {
                    this.aiChangingLane = 0;
                    // Arriving in the new lane cuts the leftover sideways turn rate to three
                    // quarters, which dampens overshoot.
                    super.turnRate = super.turnRate * 3 / 4;
                }
                // Looks ahead in the direction of travel: 458752 back along z for cars going left,
                // 327680 forward otherwise.
                if (!isLaneDrivable(lane, super.worldZ + (this.goingLeft ? -458752 : 327680), this.playerControlled)) {
                    int targetLane;
                    if ((targetLane = this.chooseLane(lane, (byte)0)) != lane && this.isLaneFree(targetLane)) {
                        if (this.playerControlled) {
                            Trace.log(new StringBuffer().append("Car.update_opponent() ").append(this).append(" Undriveable lane. Moving from ").append(lane).append(" to ").append(targetLane).toString());
                        }
                        this.changeLane(lane, targetLane);
                    } else {
                        if (this.playerControlled) {
                            Trace.log(new StringBuffer().append("Car.update_opponent() ").append(this).append(" Undriveable lane. Want to move to ").append(targetLane).append(" from ").append(lane).append(" but i cant so i brake! (vel z ").append(super.speed).append(")").toString());
                        }
                        this.braking = true;
                    }
                } else if (this.laneChangeTimer >= 100) {
                    int targetLane = this.chooseLane(lane, (byte)2);
                    if ((this.goingLeft && targetLane < lane || !this.goingLeft && targetLane > lane) && this.isLaneFree(targetLane)) {
                        if (this.playerControlled) {
                            Trace.log(new StringBuffer().append("Car.update_opponent() ").append(this).append(" Pulling to the right lane").toString());
                        }
                        this.changeLane(lane, targetLane);
                    }
                }
            }
            Car carAhead;
            if ((carAhead = this.findCarAhead()) != null) {
                // Several distance bands control speed. An oncoming car closer than 327680 makes
                // this car brake and yield. A same-direction car closer than 131072 makes it
                // brake. Closer than 262144, the target speed drops to the other car's speed. From
                // 393216 on, the target goes back to maxSpeed. Between 262144 and 393216 the
                // target stays as it was, so it does not flip back and forth.
                int dist = Widget.abs(carAhead.worldZ - super.worldZ);
                if (carAhead.goingLeft != this.goingLeft) {
                    if (dist < 327680) {
                        this.braking = true;
                        this.yieldingToCar = true;
                    }
                } else if (dist < 131072) {
                    if (this.playerControlled) {
                        Trace.log(new StringBuffer().append("Car.update_opponent() ").append(this).append(" Other car too close - braking!").toString());
                    }
                    this.braking = true;
                    overtakePass = carAhead.speed < this.maxSpeed;
                } else if (dist < 262144 && this.targetSpeed > carAhead.speed) {
                    if (this.playerControlled) {
                        Trace.log(new StringBuffer().append("Car.update_opponent() ").append(this).append(" Other car getting close - slowing down").toString());
                    }
                    this.targetSpeed = Widget.min(this.maxSpeed, carAhead.speed);
                    overtakePass = carAhead.speed < this.maxSpeed;
                } else if (dist >= 393216 && this.targetSpeed < this.maxSpeed) {
                    if (this.playerControlled) {
                        Trace.log(new StringBuffer().append("Car.update_opponent() ").append(this).append(" Other car is far away - speeding up :D").toString());
                    }
                    this.targetSpeed = this.maxSpeed;
                }
            } else if (this.targetSpeed < this.maxSpeed) {
                if (this.playerControlled) {
                    Trace.log(new StringBuffer().append("Car.update_opponent() ").append(this).append(" No cars ahead - pedal to the metal!").toString());
                }
                this.targetSpeed = this.maxSpeed;
            }

            // An overtake needs a slower car ahead and at least 40 ticks since the last lane
            // change. chooseLane with hint 1 returns a new lane only from an edge lane, so the
            // check against lane ± 1 fails in any other lane.
            if (overtakePass && this.laneChangeTimer >= 40) {
                int overtake;
                if ((overtake = this.chooseLane(lane, (byte)1)) == lane + (this.goingLeft ? 1 : -1) && this.isLaneFree(overtake)) {
                    if (this.playerControlled) {
                        Trace.log(new StringBuffer().append("Car.update_opponent() ").append(this).append(" Im overtaking this bastard >:-D").toString());
                    }
                    this.changeLane(lane, overtake);
                } else if (this.playerControlled) {
                    Trace.log(new StringBuffer().append("Car.update_opponent() ").append(this).append(" I want to overtake but i cant >:-(").toString());
                }
            }

            // Steers toward the target lane centre, with a dead zone of ±2048 so the car does not
            // wobble around it.
            if (super.posX < laneCenters[this.currentLane] - 2048) {
                this.steeringRight = true;
            } else if (super.posX > laneCenters[this.currentLane] + 2048) {
                this.steeringLeft = true;
            }

            // Keeps speed within 2112 of targetSpeed. Inside that band there is no input, and
            // updateSpeed leaves a positive speed unchanged.
            if (super.speed > this.targetSpeed + 2112) {
                this.braking = true;
            } else if (super.speed < this.targetSpeed - 2112) {
                this.accelerating = true;
            }
        }

        this.updateSpeed();
        // When the camera row changes, both references are reset to the new row's values, so the
        // deltas below are 0 instead of a jump across rows.
        if (RaceGame.cameraRow != RaceGame.cameraRowPrev) {
            this.lastTrackAngle = RaceGame.cameraSlope;
            this.lastRoadY = RaceGame.cameraCurve;
        }

        if (!this.playerControlled) {
            this.steerVelocity = 0;
            this.lateralPush = 0;
        } else {
            int angle;
            // The change in camera slope since the last tick, scaled and with a dead zone under
            // 200, gives the sideways drift target; steerVelocity then moves toward it by at most
            // 4096 per tick.
            if (Widget.abs(angle = Widget.mulFixed(RaceGame.cameraSlope - this.lastTrackAngle, 5120)) < 200) {
                angle = 0;
            }

            angle = Widget.clamp(angle, -8192, 8192);
            this.lastTrackAngle = RaceGame.cameraSlope;
            if (this.steerVelocity < angle) {
                this.steerVelocity += 4096;
                if (this.steerVelocity > angle) {
                    this.steerVelocity = angle;
                }
            } else if (this.steerVelocity > angle) {
                this.steerVelocity -= 4096;
                if (this.steerVelocity < angle) {
                    this.steerVelocity = angle;
                }
            }

            int roadY;
            int deltaY = (roadY = RaceGame.cameraCurve) - this.lastRoadY;
            this.lastRoadY = roadY;
            // A drop in the road while on the ground throws the car up in proportion to speed.
            // Example: deltaY -40 at speed 33792 gives 40*33792/665 = 2032.
            if (deltaY < -20 && super.posY == 0) {
                this.lateralPush = -deltaY * super.speed / 665;
            }

            // Pull of 716 per tick while rising or in the air; it is capped at 6144 below.
            if (this.lateralPush > 0 || super.posY > 0) {
                this.lateralPush -= 716;
            }
        }

        if (this.playerControlled) {
            this.updateTireParticles();
            if (skidEnabled) {
                this.updateParticles();
            }

        }
        // In state 6 the player's car is fixed to the x centre of lane 3 (24576).
        if (this.playerControlled && RaceGame.state == 6) {
            super.posX = laneCenters[3];
        } else if (this.playerControlled) {
            // A drift starts only at high speed with strong steering and strong camera-driven
            // drift, when turnRate is still at most 3686 toward the steered side. brakeCooldown
            // must first count down to 0 while these conditions hold; at any other time it climbs
            // back to brakeCooldownMax.
            if (!this.drifting && super.speed >= 28723 && Widget.abs(this.steerAngle) >= 3686 && Widget.abs(this.steerVelocity) >= 3276) {
                if (this.steeringLeft && super.turnRate <= 3686) {
                    if (this.brakeCooldown == 0) {
                        this.startDrift(true);
                    } else {
                        --this.brakeCooldown;
                    }
                } else if (this.steeringRight && super.turnRate >= 3686) {
                    if (this.brakeCooldown == 0) {
                        this.startDrift(false);
                    } else {
                        --this.brakeCooldown;
                    }
                } else if (this.brakeCooldown < brakeCooldownMax) {
                    ++this.brakeCooldown;
                }
            } else if (!this.drifting && this.brakeCooldown < brakeCooldownMax) {
                ++this.brakeCooldown;
            } else if (this.drifting) {
                // The drift ends on any of these: 10 ticks without steering while held, speed
                // below 25344, or steerVelocity no longer pointing the drift's way. Steering left
                // starts a drift with driftRight true, so driftRight true needs steerVelocity
                // above 0.
                if (this.driftTimer > 0 && this.driftCounter >= 10 || super.speed < 25344 || this.driftRight && this.steerVelocity <= 0 || !this.driftRight && this.steerVelocity >= 0) {
                    this.stopDrift();
                } else if (this.driftTimer > 0) {
                    // While held at the deepest angle (-1228) the hold timer runs down. Otherwise
                    // it refills by 2 per tick, up to maxSlideTime.
                    if (this.driftAngle <= -1228) {
                        --this.driftTimer;
                    } else if (this.driftTimer < maxSlideTime) {
                        this.driftTimer += 2;
                        if (this.driftTimer > maxSlideTime) {
                            this.driftTimer = maxSlideTime;
                        }
                    }
                } else if (this.driftRight && !this.steeringLeft || !this.driftRight && !this.steeringRight) {
                    this.driftTimer = maxSlideTime;
                }
            }

            if (this.drifting) {
                // During a drift the sideways motion comes only from driftAngle; turnRate and
                // steerVelocity are not applied.
                super.posX += this.scaleSpeed(this.driftRight ? this.driftAngle : -this.driftAngle);
            } else {
                super.posX += this.scaleSpeed(super.turnRate);
                // steerVelocity moves the car at one eighth of its value when standing still, and
                // at its full value at maxSpeed. Example: 8192 at maxSpeed gives 1024 + 7168 =
                // 8192.
                super.posX += this.steerVelocity / 8 + this.steerVelocity * Widget.abs(super.speed) / this.maxSpeed * 7 / 8;
            }
        } else {
            super.posX += this.scaleSpeed(super.turnRate);
        }

        if (this.lateralPush > 6144) {
            this.lateralPush = 6144;
        }

        super.posY += this.lateralPush;
        // Landing zeroes posY and turns the remaining push into half its size upward, which makes
        // a small bounce.
        if (super.posY < 0) {
            this.lateralPush = Widget.abs(this.lateralPush) / 2;
            super.posY = 0;
        }

        // speed is a magnitude along the direction of travel; goingLeft cars move toward lower z.
        super.worldZ += this.goingLeft ? -super.speed : super.speed;
        this.checkRoadBounds();
        if (this.skidTimer > 0) {
            --this.skidTimer;
        }

    }

    /**
     * Sets the hold timer to maxSlideTime and the angle to 0, so each drift starts from a neutral
     * slide.
     */
    private void startDrift(boolean right) {
        this.drifting = true;
        this.driftRight = right;
        this.driftTimer = maxSlideTime;
        this.driftAngle = 0;
        this.driftCounter = 0;
    }

    /**
     * Sets brakeCooldown to its maximum, so a new drift can only start after the entry conditions
     * have held again long enough.
     */
    private void stopDrift() {
        this.drifting = false;
        this.brakeCooldown = brakeCooldownMax;
    }

    /**
     * About value/2 at standstill and value at maxSpeed. Example: 6144 gives 3072 at speed 0 and
     * 3072 + 3072 = 6144 at maxSpeed.
     */
    private int scaleSpeed(int value) {
        return (value << 2) / 8 + ((value * Widget.abs(super.speed) / this.maxSpeed << 2) / 8);
    }

    /**
     * A negative speed (after a collision) recovers by 1056 per tick, whatever the input. With no
     * input, no braking and no stall, a positive speed stays the same. Later, the steering flags
     * or the drift state change turnRate, steerAngle or driftAngle.
     */
    private void updateSpeed() {
        if (super.speed < 0) {
            super.speed += 1056;
        } else if (!this.braking && !this.stalled) {
            if (this.accelerating) {
                super.speed += 397;
                int speedLimit = this.maxSpeed;
                if (this.playerControlled && RaceGame.state != 6 && RaceGame.state != 7) {
                    if (!boosting) {
                        // Event 2 fires once, on the tick boostAmount falls from 1250 or more to
                        // below 1250.
                        if (boostAmount >= 1250 && boostAmount - brakeDecel < 1250) {
                            RaceGame.triggerEvent(2);
                        }

                        if ((boostAmount -= brakeDecel) < 0) {
                            boostAmount = 0;
                            // An empty boost caps the player at half of maxSpeed; for 33792 that
                            // is 16896.
                            speedLimit = Widget.min(this.maxSpeed << 7 >> 8, speedLimit);
                        }
                    }

                    // Off the surface table (code -1 or type outside 0..7) the cap is 140/256 of
                    // maxSpeed, or 18480 for 33792. Surface code 5 caps it at 105/256, or 13860.
                    if (this.surfaceCode == -1 || this.surfaceType < 0 || this.surfaceType > 7) {
                        speedLimit = Widget.min(this.maxSpeed * 140 >> 8, speedLimit);
                    } else if (this.surfaceCode == 5) {
                        speedLimit = Widget.min(this.maxSpeed * 105 >> 8, speedLimit);
                    }
                }

                // Speed above the cap loses a quarter of the excess per tick, so it eases down
                // instead of dropping at once. Example: 33792 with a cap of 16896 becomes 29568.
                if (super.speed > speedLimit) {
                    super.speed -= (super.speed - speedLimit) / 4;
                }
            }
        } else {
            // Braking removes 1/16 of the speed plus 1056; for 16000 that gives 15000 - 1056 =
            // 13944. A stall stops at 0, while braking keeps at least 2048 so the car never stops
            // fully.
            super.speed -= super.speed << 4 >> 8;
            super.speed -= 1056;
            if (this.stalled && super.speed < 0) {
                super.speed = 0;
            } else if (this.braking && super.speed < 2048) {
                super.speed = 2048;
            }
        }

        if (this.drifting) {
            boolean counterSteering;
            // With the timer held, steering input deepens driftAngle by 204 per tick, down to
            // -1228, and resets the idle count. Steering the opposite way ends the drift, but the
            // angle step still runs on that tick.
            if (this.driftTimer > 0 && (this.steeringLeft || this.steeringRight)) {
                counterSteering = this.steeringRight && this.driftRight || this.steeringLeft && !this.driftRight;
                if (counterSteering) {
                    this.stopDrift();
                }

                this.driftAngle -= 204;
                if (this.driftAngle < -1228) {
                    this.driftAngle = -1228;
                }

                this.driftCounter = 0;
            } else {
                // With no steering, or after the hold ran out, the angle grows from the size of
                // steerVelocity and the idle count rises.
                this.driftAngle += Widget.mulFixed(Widget.abs(this.steerVelocity), 85);
                ++this.driftCounter;
            }
        } else if (this.steeringLeft) {
            // Steering left turns faster when steerVelocity already points right, up to
            // 2048*(8192+8192)/8192 = 4096. Computer cars turn at one eighth of that.
            int steeringPower = this.steerVelocity < 0 ? 2048 : 2048 * (8192 + this.steerVelocity) / 8192;
            if (!this.playerControlled) {
                steeringPower /= 8;
            }

            super.turnRate -= steeringPower;
            if (super.turnRate < -6144) {
                super.turnRate = -6144;
            }

            this.steerAngle -= 2048;
            if (this.steerAngle < -6144) {
                this.steerAngle = -6144;
            }
        } else if (this.steeringRight) {
            int steeringPower = this.steerVelocity > 0 ? 2048 : 2048 * (8192 - this.steerVelocity) / 8192;
            if (!this.playerControlled) {
                steeringPower /= 8;
            }

            super.turnRate += steeringPower;
            if (super.turnRate > 6144) {
                super.turnRate = 6144;
            }

            this.steerAngle += 2048;
            if (this.steerAngle > 6144) {
                this.steerAngle = 6144;
            }
        } else {
            // With no steering, turnRate eases back to 0 by 3072 per tick and steerAngle by 1536
            // per tick, without passing 0.
            if (super.turnRate < 0) {
                super.turnRate += 3072;
                if (super.turnRate > 0) {
                    super.turnRate = 0;
                }
            } else if (super.turnRate > 0) {
                super.turnRate -= 3072;
                if (super.turnRate < 0) {
                    super.turnRate = 0;
                }
            }

            if (this.steerAngle < 0) {
                this.steerAngle += 1536;
                if (this.steerAngle > 0) {
                    this.steerAngle = 0;
                }
            } else if (this.steerAngle > 0) {
                this.steerAngle -= 1536;
                if (this.steerAngle < 0) {
                    this.steerAngle = 0;
                }
            }
        }

    }

    /**
     * Keeps the car's box between the road edges. A strip-2 segment uses fixed edges of ±114688;
     * any other strip reads its edges from the segment range.
     */
    private void checkRoadBounds() {
        int leftEdge = -114688;
        int rightEdge = 114688;
        if (super.strip != 2) {
            int[] bounds;
            leftEdge = (bounds = RaceGame.getSegmentRange(super.strip, super.quarter))[4];
            rightEdge = bounds[5];
            // RaceGame flag bits 2 and 1 each remove 32768 of extra room on the left and right.
            if ((RaceGame.levelFlags & 2) == 0) {
                leftEdge -= 32768;
            }

            if ((RaceGame.levelFlags & 1) == 0) {
                rightEdge += 32768;
            }
        }

        boolean leftBlocked = false;
        boolean rightBlocked = false;
        // Moves the car halfway back toward the spot where its side touches the edge, and turns
        // sideways motion into the wall into a rebound of a third. Example: edge -114688, half
        // width 18432, x -100000 becomes (-100000 - 96256)/2 = -98128.
        if (super.posX - super.halfWidth < leftEdge) {
            leftBlocked = true;
            super.posX = (super.posX + leftEdge + super.halfWidth) / 2;
            if (super.turnRate < 0) {
                super.turnRate = -super.turnRate / 3;
            }

            if (this.steerVelocity < 0) {
                this.steerVelocity = -this.steerVelocity / 3;
            }
        } else if (super.posX + super.halfWidth > rightEdge) {
            rightBlocked = true;
            super.posX = (super.posX + rightEdge - super.halfWidth) / 2;
            if (super.turnRate > 0) {
                super.turnRate = -super.turnRate / 3;
            }

            if (this.steerVelocity > 0) {
                this.steerVelocity = -this.steerVelocity / 3;
            }
        }

        // Sparks fly only for the player on strip 2, at the side that touched the edge.
        if (this.playerControlled && (leftBlocked || rightBlocked) && super.strip == 2) {
            int dir = leftBlocked ? -super.halfWidth : super.halfWidth;
            ParticleSystem.spawn(1, 1024, this.getSkinIndex(), RaceGame.bridgeColor, super.posX + dir, super.posY, super.worldZ + super.halfLength, this.goingLeft ? -super.speed : super.speed);
        }

    }

    /**
     * Sets the player's input flags for this tick. It also fills or clamps the shared boost, adds
     * aggro while the car's left side is past the strip's limit, emits tire particles while on the
     * ground, and counts down the shared collision cooldown.
     */
    private void readInput() {
        boosting = this.surfaceCode == 5;
        // Standing on surface code 5 adds 65 boost per tick, up to 5000; updateSpeed drains it on
        // any other surface.
        if (boosting && (boostAmount += 65) > 5000) {
            boostAmount = 5000;
        }

        int outOfBounds = super.strip == 1 ? -16384 : 0;
        if (super.posX - super.halfWidth < outOfBounds) {
            RaceGame.increaseAggro(50);
        }

        this.steeringLeft = false;
        this.steeringRight = false;
        this.braking = false;
        int pressedKeys = GameScreen.getHeldKeys();
        // key masks for braking, steering left and steering right
        this.braking = (pressedKeys & 0x3a000140) != 0;
        this.steeringLeft = (pressedKeys & 0x9200004) != 0;
        this.steeringRight = (pressedKeys & 0x24800020) != 0;
        // A positive tilt steers left and a negative one steers right, and a hold time over 50
        // brakes; each is used only when the matching keys are not held.
        if (GameScreen.sensor != null && GameScreen.sensorActive) {
            if (GameScreen.axisValue > 0 && (pressedKeys & 0x9200004) == 0) {
                this.steeringLeft = true;
            }

            if (GameScreen.axisValue < 0 && (pressedKeys & 0x24800020) == 0) {
                this.steeringRight = true;
            }

            if (GameScreen.holdTime > 50 && (pressedKeys & 0x3a000140) == 0) {
                this.braking = true;
            }
        }

        // The player always accelerates unless braking, so there is no coasting state.
        this.accelerating = !this.braking;

        int sideX;
        if (super.posY == 0) {
            if (this.braking && super.speed > 2048) {
                emitTireParticles(15, (byte)1);
                emitTireParticles(15, (byte)2);
            } else if (this.accelerating && super.speed < 11264) {
                emitTireParticles(3, (byte)3);
            }

            boolean leftSideExtreme;
            // Looks 14336 to each side. A side counts as off the road when it is past ±114688 or
            // its pillar code is -1, and it then sprays from the wheel on that side.
            if (!(leftSideExtreme = (sideX = super.posX - 14336) < -114688)) {
                leftSideExtreme = (byte)RaceGame.getPillarInfo(sideX, super.strip, super.quarter)[3] == -1;
            }

            boolean rightSideExtreme;
            if (!(rightSideExtreme = (sideX = super.posX + 14336) > 114688)) {
                rightSideExtreme = (byte)RaceGame.getPillarInfo(sideX, super.strip, super.quarter)[3] == -1;
            }

            if (leftSideExtreme || rightSideExtreme) {
                emitTireParticles((leftSideExtreme ? 1 : 0) | (rightSideExtreme ? 2 : 0), (byte)4);
            }

            if (this.drifting) {
                emitTireParticles(15, (byte)5);
                if (this.driftTimer == 0) {
                    emitTireParticles(15, (byte)1);
                }
            }
        }

        if (collisionCooldown > 0) {
            --collisionCooldown;
        }

    }

    /**
     * Collision response. Car against car changes both cars' motion and positions. Kinds 1 and 2
     * are ignored. Obstacles scale the car's motion by the obstacle's factors. Only the obstacle
     * case returns true.
     */
    public final boolean overlaps(RoadObject obj) {
        if (this.playerControlled)
            Trace.log(new StringBuffer().append("Car.collision() Player collided with ").append(obj).toString());

        super.overlaps(obj);

        if (obj.kind == 0) { /* car */
            Car opponent = (Car) obj;

            boolean isPlayerCollision = this.playerControlled || opponent.playerControlled;
            // The shared cooldown means one crash with the player triggers effects once, and for
            // 25 ticks after that.
            boolean effectCooldownTriggered = isPlayerCollision && Car.collisionCooldown == 0;
            if (effectCooldownTriggered) {
                Car.collisionCooldown = 25;
            }

            if (isPlayerCollision) {
                // A car coming from behind and hitting the player while out of range is stopped
                // and moved back two half-lengths instead of colliding, and the rest of the
                // collision is skipped.
                if (!this.goingLeft && opponent.playerControlled && !this.inRange) {
                    Trace.log(new StringBuffer().append("Car.collision_car() Car hit player from behind (visible: ").append(this.inRange).append(")").toString());
                    this.speed = 0;
                    this.worldZ -= this.halfLength << 1;
                    return false;
                }

                if (effectCooldownTriggered) {
                    RaceGame.increaseAggro(2500);
                    Game.changeMood(0, -700);
                    int speedDiff = Widget.abs(this.speed - opponent.speed);
                    this.applyPush(speedDiff);
                    opponent.applyPush(speedDiff);
                    GameScreen.vibrate(200);
                }
            }

            int dx = this.posX - opponent.posX;
            int dz = this.worldZ - opponent.worldZ;
            // Uses long math for the squared distance so large offsets do not overflow int; at a
            // distance of 0 there is no normal, so all physics and effects are skipped.
            int dist = Widget.sqrtInt((long) dx * dx + (long) dz * dz);
            if (dist != 0) {
                int nx = Widget.divFixed(dx, dist);
                int nz = Widget.divFixed(dz, dist);

                // The motion vector has turnRate as x and signed speed as z; it is split into a
                // part along the centre-to-centre normal (u) and a part across it (v).
                int speedA = this.goingLeft ? -this.speed : this.speed;
                int speedB = opponent.goingLeft ? -opponent.speed : opponent.speed;

                int u2 = Widget.mulFixed(opponent.turnRate, nx) + Widget.mulFixed(speedB, nz);
                int v2 = Widget.mulFixed(-opponent.turnRate, nz) + Widget.mulFixed(speedB, nx);

                int u1 = Widget.mulFixed(this.turnRate, nx) + Widget.mulFixed(speedA, nz);
                int v1 = Widget.mulFixed(-this.turnRate, nz) + Widget.mulFixed(speedA, nx);

                // Only the normal parts are pushed toward each other; the cross parts stay as they
                // were. Then each vector is rebuilt and speed is made unsigned again for the car's
                // direction.
                int u2new = u2 + 2 * Widget.divFixed(u1 - u2, 2048);
                int u1new = u1 + 2 * Widget.divFixed(u2 - u1, 2048);

                this.turnRate = Widget.mulFixed(u1new, nx) - Widget.mulFixed(v1, nz);
                int sNewA = Widget.mulFixed(u1new, nz) + Widget.mulFixed(v1, nx);
                this.speed = this.goingLeft ? -sNewA : sNewA;

                opponent.turnRate = Widget.mulFixed(u2new, nx) - Widget.mulFixed(v2, nz);
                int sNewB = Widget.mulFixed(u2new, nz) + Widget.mulFixed(v2, nx);
                opponent.speed = opponent.goingLeft ? -sNewB : sNewB;

                // Both cars are placed around the midpoint of their centres, offset along the
                // normal by half their box size, which pulls them apart.
                int midX = opponent.posX + dx / 2;
                int midZ = opponent.worldZ + dz / 2;
                this.posX = midX + Widget.mulFixed(nx, this.halfWidth) / 2;
                this.worldZ = midZ + Widget.mulFixed(nz, this.halfLength) / 2;
                opponent.posX = midX - Widget.mulFixed(nx, opponent.halfWidth) / 2;
                opponent.worldZ = midZ - Widget.mulFixed(nz, opponent.halfLength) / 2;

                // In a head-on hit, the goingLeft computer car is marked as crashed (update then
                // keeps it stalled). Below a speed of 11264 it also stops colliding.
                if (this.goingLeft != opponent.goingLeft) {
                    if (this.goingLeft && !this.playerControlled) {
                        if (Widget.abs(this.speed) < 11264) {
                            this.collides = false;
                        }
                        this.crashedRecently = true;
                    }

                    if (opponent.goingLeft && !opponent.playerControlled) {
                        if (Widget.abs(opponent.speed) < 11264) {
                            opponent.collides = false;
                        }
                        opponent.crashedRecently = true;
                    }
                }

                if (isPlayerCollision && effectCooldownTriggered) {
                    // Impact intensity is the relative speed on a 1024 = 33792 scale; a difference
                    // of 16896 gives 512.
                    int relVelocity = (sNewA - sNewB) * 1024 / 33792;
                    int impactIntensity = Widget.abs(relVelocity);
                    int avgVelocity = (sNewA + sNewB) / 2;
                    // Debris speed is raised to a share of the player's own new speed, so the
                    // debris keeps up with the player.
                    if (this.playerControlled && avgVelocity < Widget.mulFixed(sNewA, 1126)) {
                        avgVelocity = Widget.mulFixed(sNewA, 1126);
                    } else if (opponent.playerControlled && avgVelocity < Widget.mulFixed(sNewB, 1126)) {
                        avgVelocity = Widget.mulFixed(sNewB, 1126);
                    }

                    ParticleSystem.spawn(0, impactIntensity, this.getSkinIndex(), opponent.getSkinIndex(), this.posX - dx / 2, this.posY, this.worldZ - dz / 2, avgVelocity);
                    ParticleSystem.spawn(0, impactIntensity, this.getSkinIndex(), opponent.getSkinIndex(), this.posX, this.posY, this.worldZ + this.halfLength, sNewA);
                    ParticleSystem.spawn(0, impactIntensity, this.getSkinIndex(), opponent.getSkinIndex(), opponent.posX, opponent.posY, opponent.worldZ + opponent.halfLength, sNewB);
                    RaceGame.addCracks(impactIntensity);
                    if (this.playerControlled) {
                        this.steerToward(opponent.posX);
                    } else {
                        opponent.steerToward(this.posX);
                    }
                }
            }

            return false;
        } else if (obj.kind == 2 || obj.kind == 1) {
            return false;
        } else if (obj instanceof Obstacle) {
            Obstacle opponent = (Obstacle) obj;

            if (this.speed > 0) {
                // Intensity uses the same 1024 = 33792 scale; an obstacle hit at 33792 gives 1024,
                // and debris type 3 is used for obstacle kind 7.
                int impactIntensity = (this.speed << 10) / 33792;
                this.turnRate = Widget.mulFixed(this.turnRate, opponent.hitTurnFactor);
                this.speed = Widget.mulFixed(this.speed, opponent.hitSpeedFactor);
                if (this.playerControlled) {
                    this.applyPush(this.speed);
                    RaceGame.addCracks(impactIntensity);
                    int type = opponent.kind == 7 ? 3 : 2;
                    ParticleSystem.spawn(type, impactIntensity, this.getSkinIndex(), opponent.getColor(), opponent.posX, opponent.posY, opponent.worldZ, this.speed);
                    ParticleSystem.spawn(type, impactIntensity, this.getSkinIndex(), opponent.getColor(), opponent.posX, opponent.posY, opponent.worldZ, Widget.mulFixed(this.speed, 1331));
                    Game.changeMood(0, -400);
                    GameScreen.vibrate(200);
                    this.steerToward(opponent.posX);
                }
            }

            return true;
        }

        return false;

    }

    /**
     * Sets steerAngle from RaceGame.lerp of the x offset to the target, with input bounds
     * ±halfWidth and output bounds ±6144 to match the steerAngle clamp.
     */
    private void steerToward(int targetX) {
        this.steerAngle = RaceGame.lerp(-6144, 6144, targetX - super.posX, -this.halfWidth, this.halfWidth, false);
    }

    /**
     * Only cars on the ground get the push. RaceGame.lerp spreads offsets from 0 to maxSpeed over
     * pushes from 1536 to 3072.
     */
    private void applyPush(int offset) {
        if (super.posY == 0) {
            this.lateralPush += RaceGame.lerp(1536, 3072, offset, 0, this.maxSpeed, false);
        }

    }

    /**
     * Picks the frame list from distance. dist = scale*maxDist/2048, clamped to 0..maxDist-1, and
     * listIndex = maxDist - dist, so it runs from maxDist down to 1; list 0 holds the drift
     * animation. Example: payloads length 4 and scale 1024 give dist 1, which means list 2.
     */
    public final void project(boolean rotate) {
        super.project(rotate);
        if (!this.inRange) {
            ++this.lapTimer;
        } else {
            if (this.lapTimer > 0) {
                this.lapTimer = 0;
            }


            int maxDist = super.model.payloads.length - 1;
            int dist;
            if ((dist = super.scale * maxDist >> 1 >> 10) < 0) {
                dist = 0;
            }

            if (dist >= maxDist) {
                dist = maxDist - 1;
            }

            int listIndex = maxDist + 1 - 1 - dist;
            // The drift animation plays only for the player and only at the nearest list. While
            // drifting, the frame follows the hold timer; after the drift it steps back one frame
            // per tick until animFrame reaches 0.
            if (this.playerControlled && listIndex == 1 && super.model.payloads[0] != null && super.model.payloads[0].length > 0 && (this.drifting || this.animFrame > 0)) {
                if (this.drifting) {
                    this.animFrame = super.model.payloads[0].length - RaceGame.lerp(1, super.model.payloads[0].length, this.driftTimer, 0, maxSlideTime, false);
                } else {
                    --this.animFrame;
                }

                super.frame = super.model.payloads[0][this.animFrame];
                if (this.driftRight) {
                    // A negative frame draws the sprite mirrored, as the frame < 0 checks in
                    // paintFront, drawWheels and emitTireParticles show.
                    super.frame = -super.frame;
                }
            } else {
                int length = super.model.payloads[listIndex].length;
                int frameCount = 1 + (length >> 1);
                int frameIndex = 0;
                if (frameCount > 1) {
                    // The middle frame is straight ahead. Steering shifts the frame by up to
                    // frameCount, and when rotate is false the x offset from the player adds a
                    // shift in view angle. Example: length 5 and steerAngle 6144 give offset 3, so
                    // the index is 2+3, clamped to 4.
                    int offset = this.steerAngle * frameCount / 6144;
                    if (!rotate) {
                        offset += (this.goingLeft ? -1 : 1) * (RaceGame.lastPlayerY - super.posX >> 10) * frameCount / 28;
                    }

                    frameIndex = Widget.clamp(length / 2 + offset, 0, length - 1);
                }

                super.frame = super.model.payloads[listIndex][frameIndex];
            }

            // Nearer cars get a larger offset of up to one fifth of the sprite height; a model
            // with one list always uses the full fifth.
            if (maxDist == 1) {
                this.labelOffset = super.model.defaultRect[3] / 5;
            } else {
                this.labelOffset = RaceGame.lerp(0, super.model.defaultRect[3] / 5, dist, 0, maxDist - 1, false);
            }
            super.screenY += this.labelOffset;
        }
    }

    /**
     * Draws from the back: the backdrop, then the player's speed streaks, the car sprite, the
     * wheel overlays, and last the player's tire particles. Nothing is drawn when the sprite's top
     * is below the clip bottom.
     */
    public final void paintBack(Graphics g) {
        if (!this.inRange) {
            return;
        }

        int posY;
        if ((posY = this.screenY - super.model.defaultRect[3]) > getClipBottom()) {
            return;
        }

        super.drawBackdrop(g);

        if (this.playerControlled && skidEnabled) {
            if (super.strip == 2) {
                g.setColor(4605510);
            } else {
                g.setColor(15197926);
            }

            // Streaks get longer with speed; RaceGame.lerp spreads speeds from 28160 to 33792 over
            // scales from 256 to 682.
            int streakScale = RaceGame.lerp(256, 682, super.speed, 28160, 33792, false);

            for (int i = 0; i < particleX.length; ++i) {
                if (particleLife[i] > 0) {
                    g.drawLine(particleX[i] >> 10, particleY[i] >> 10, particleX[i] + Widget.mulFixed(particleVX[i], streakScale) >> 10, particleY[i] + Widget.mulFixed(particleVY[i], streakScale) >> 10);
                }
            }
        }

        int drawX = super.screenX - (super.model.defaultRect[2] >> 1);
        super.model.drawFrame(g, drawX, posY, super.frame, (byte)0);
        short[] ref = this.getRefPoints(0);
        if (ref != null) {
            // Overlay rows come from getFrameIndex. Type 0 always uses row 4. Other cars use row 0
            // when braking away from the camera, rows 1 and 2 during AI lane changes, and row 3
            // when oncoming and yielding.
            if (this.carType == 0) {
                this.drawWheels(g, drawX, posY, ref, 4);
            } else {
                if (this.braking && !this.goingLeft) {
                    this.drawWheels(g, drawX, posY, ref, 0);
                }
                if (!this.playerControlled && !this.goingLeft) {
                    if (this.aiChangingLane < 0) {
                        this.drawWheels(g, drawX, posY, ref, 1);
                    } else if (this.aiChangingLane > 0) {
                        this.drawWheels(g, drawX, posY, ref, 2);
                    }
                }
                if (this.goingLeft && this.yieldingToCar) {
                    this.drawWheels(g, drawX, posY, ref, 3);
                }
            }
        }

        if (this.playerControlled) {
            // The emitter added lastPlayerY to the stored x, and subtracting it here means a
            // change in lastPlayerY since emission moves the particles the opposite way.
            int offsetX = -(RaceGame.lastPlayerY >> 10);
            for (int i = 0; i < tireLife.length; ++i) {
                byte life;
                if ((life = tireLife[i]) > 0) {
                    g.setColor(tireColor[i]);
                    byte shape;
                    if ((shape = tireKind[i]) == 2) {
                        // Dots get smaller as their life runs out: 3 pixels, then 2 below life 10,
                        // then 1 below life 5.
                        int size = life < 5 ? 1 : (life < 10 ? 2 : 3);
                        g.fillRect(offsetX + (tirePosX[i] >> 10), 0 + (tirePosY[i] >> 10), size, size);
                    } else if (shape == 1) {
                        int px = offsetX + (tirePosX[i] >> 10);
                        int py = 0 + (tirePosY[i] >> 10);
                        g.drawLine(px, py, px - (tireVelX[i] >> 10), py - (tireVelY[i] >> 10));
                    }
                }
            }
        }
        GameScreen.popClip(g, true);
    }

    /**
     * Draws the shadow as a filled ellipse inside the box from ref points 2, mirrored with the
     * sprite and moved down by labelOffset.
     */
    public final void paintFront(Graphics graphics) {
        if (!this.hasShadow || !this.inRange || super.model == null) {
            return;
        }
        GameScreen.pushClipRect(graphics, 0, 0, GameScreen.viewWidth, this.getClipBottom());
        graphics.setColor(RaceGame.trackColor);
        short[] ref;
        if ((ref = this.getRefPoints(2)) != null) {
            int x = ref[0];
            short y = ref[1];
            int width = ref[2] - x;
            int height = ref[3] - y;
            if (super.frame < 0) {
                x = super.model.defaultRect[2] - width - x;
            }

            int shadowY = super.screenEnd + this.labelOffset;
            graphics.fillArc(super.screenX - super.model.defaultRect[2] / 2 + x, shadowY - super.model.defaultRect[3] + y, width, height, 0, 360);
        }
        GameScreen.popClip(graphics, true);
    }

    /**
     * Draws the wheel sprite at the ref points of one overlay row. With a blink period p,
     * skidTimer is reloaded to 2p and the overlay shows only while skidTimer is above p. Example:
     * p 4 shows at timer 8..5 and hides at 4..1.
     */
    private void drawWheels(Graphics graphics, int x, int y, short[] refPoints, int row) {
        int blinkPeriod;
        if ((blinkPeriod = getFrameIndex(row, 4)) > 0) {
            if (this.skidTimer <= 0) {
                this.skidTimer = blinkPeriod << 1;
            } else if (this.skidTimer <= blinkPeriod) {
                return;
            }
        }

        boolean goingRight = this.frame < 0;
        int wheelFrame = getFrameIndex(row, 0);
        // A mirrored frame starts at a different ref pair, so rows 1 and 2 swap sides with the
        // mirroring.
        int start = getFrameIndex(row, goingRight ? 2 : 1);
        int wheelCount = getFrameIndex(row, 3);

        for (int i = start; i < start + (wheelCount << 1) && i < refPoints.length; i += 2) {
            int wx = x + (goingRight ? super.model.defaultRect[2] - refPoints[i] : refPoints[i]) - wheelSprite.defaultRect[2] / 2;
            int wy = y + refPoints[i + 1] - wheelSprite.defaultRect[3] / 2;
            wheelSprite.drawFrame(graphics, wx, wy, wheelFrame, (byte)0);
        }
    }

    /**
     * Ref point lists come from frame property 1: list 0 for wheel overlays, list 1 for tire
     * particles, list 2 for the shadow box. The result is null when the frame has none.
     */
    private short[] getRefPoints(int index) {
        short[][] refs;
        if ((refs = (short[][]) super.model.getFrameProperty(super.frame, 1)) != null && index < refs.length) {
            return refs[index];
        } else {
            return null;
        }
    }

    private static final int getCarData(int index, int offset) {
        return carTypeData[(index << 2) + offset];
    }

    private static int getFrameIndex(int row, int col) {
        return frameData[row * 5 + col];
    }

    /**
     * Returns the index of the closest lane centre; values past either end go to the end lane.
     * Ties go to the lower index, so x 0 is equally far from -24576 and 24576 and gives lane 2.
     */
    private static int findLane(int xPos) {
        if (xPos <= laneCenters[0]) {
            return 0;
        } else if (xPos >= laneCenters[laneCenters.length - 1]) {
            return laneCenters.length - 1;
        } else {
            int closestIndex = 0;
            int closestDist = Integer.MAX_VALUE;

            for (int i = 0; i < laneCenters.length; ++i) {
                int dist;
                if ((dist = Widget.abs(laneCenters[i] - xPos)) < closestDist) {
                    closestIndex = i;
                    closestDist = dist;
                }
            }

            return closestIndex;
        }
    }

    /**
     * Hint 2 tries only the next lane in the home direction (+1 for cars that are not goingLeft).
     * Hint 1 tries only the lane away from it, and only from edge lanes (0..1 for goingLeft, 4..5
     * otherwise). Hint 0 tries both, in that order. The input lane is returned when nothing fits.
     */
    private int chooseLane(int preferredLane, byte hint) {
        boolean edgeLane = this.goingLeft && preferredLane < 2 || !this.goingLeft && preferredLane > 3;
        int candidate;
        if ((hint == 2 || hint == 0) && isLaneDrivable(candidate = preferredLane + (this.goingLeft ? -1 : 1), super.worldZ, this.playerControlled)) {
            return candidate;
        } else if ((edgeLane && hint == 1 || hint == 0) && isLaneDrivable(candidate = preferredLane + (this.goingLeft ? 1 : -1), super.worldZ, this.playerControlled)) {
            return candidate;
        } else {
            return preferredLane;
        }
    }

    /**
     * Returns the nearest ready car more than one half-length ahead in the travel direction whose
     * lane, by x position, is this car's current lane. Oncoming cars count too, which lets update
     * tell them apart by goingLeft.
     */
    private Car findCarAhead() {
        int currentLane = findLane(super.posX);
        Car closestCar = null;
        int closestDistance = Integer.MAX_VALUE;

        for (int i = 0; i < RaceGame.cars.length; ++i) {
            if (RaceGame.cars[i].ready && RaceGame.cars[i] != this) {
                Car otherCar = RaceGame.cars[i];
                if ((this.goingLeft && otherCar.worldZ < super.worldZ - super.halfLength || !this.goingLeft && otherCar.worldZ > super.worldZ + super.halfLength) && findLane(otherCar.posX) == currentLane) {
                    int distance = Widget.abs(otherCar.worldZ - super.worldZ);
                    if (closestCar == null || distance < closestDistance) {
                        closestCar = RaceGame.cars[i];
                        closestDistance = distance;
                    }
                }
            }
        }

        return closestCar;
    }

    /**
     * Looks up the road cell at zPos: a negative value means not drivable, and value 5 is accepted
     * only when includeSpecial is true. Indexes outside 0..5 are never drivable.
     */
    static boolean isLaneDrivable(int index, int zPos, boolean includeSpecial) {
        if (index >= 0 && index < 6) {
            int[] cell = RaceGame.getSegmentColumn(zPos);
            byte value;
            return (value = RaceGame.segmentTable[cell[0] * 28 + cell[1] * 7 + laneIndexMap[index]]) >= 0 && (includeSpecial || value != 5);
        } else {
            return false;
        }
    }

    private boolean isLaneFree(int laneIndex) {
        for (int i = 0; i < RaceGame.cars.length; ++i) {
            RoadObject other = RaceGame.cars[i];
            if (other != this && other.ready) {
                // A lane is taken if any other car on the road in that lane is within 131072 along z, ahead or
                // behind.
                if (other.worldZ < super.worldZ + 131072 && other.worldZ > super.worldZ - 131072 && findLane(other.posX) == laneIndex) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Sets only the target lane; update steers toward it over the next ticks. The timer reset also
     * delays the next pull-back or overtake.
     */
    private void changeLane(int fromLane, int toLane) {
        if (this.playerControlled) {
            Trace.log(new StringBuffer().append("Car.changeLane() from ").append(this.currentLane).append(" to ").append(toLane).append(" currentLane ").append(fromLane).append(" aiChangingLane before ").append(this.aiChangingLane).toString());
        }

        this.currentLane = toLane;
        this.laneChangeTimer = 0;
        this.aiChangingLane = Widget.signum(toLane - fromLane);
    }

    public final int getSkinIndex() {
        return getCarData(this.carType, 3);
    }

    /**
     * Moves and slows the streak particles, and spawns at most one per tick while speed is above
     * 28160 in state 2. Each spawn sets the delay to particleBurst, which then drops by one, so
     * gaps shrink 16, 15, ... down to one per tick. Dropping below that speed resets the burst to
     * 16.
     */
    private void updateParticles() {
        boolean spawnNew;
        if (!(spawnNew = super.speed > 28160 && RaceGame.state == 2)) {
            particleBurst = 16;
        }

        for (int i = 0; i < particleX.length; ++i) {
            if (particleLife[i] > 0) {
                particleX[i] += particleVX[i];
                particleY[i] += particleVY[i];
                particleVX[i] = Widget.mulFixed(particleVX[i], 1843);
                particleVY[i] = Widget.mulFixed(particleVY[i], 1843);
                --particleLife[i];
            } else if (spawnNew && particleSpawnDelay == 0) {
                spawnNew = false;
                particleSpawnDelay = particleBurst;
                if (particleBurst > 0) {
                    --particleBurst;
                }

                int angle = 160 + Widget.randomIndex(220);
                // Spread and speed grow with car speed; at 33792 strength is 1536. Particles start
                // around a point near the screen's horizontal centre.
                int strength = 1536 * super.speed / 33792;
                particleX[i] = (GameScreen.centerX << 10) + (Widget.sin(angle) * strength * 30 >> 8);
                particleY[i] = ((GameScreen.viewHeight - 80 + RaceGame.horizonY) << 10) + (Widget.cos(angle) * strength * 30 >> 8);
                particleVX[i] = Widget.sin(angle) * strength << 1 >> 8;
                particleVY[i] = Widget.cos(angle) * strength >> 8;
                particleLife[i] = 8;
            }
        }

        if (particleSpawnDelay > 0) {
            --particleSpawnDelay;
        }

    }

    /**
     * Spawns tire particles at the wheels named by the bits of mask, using the tireMasks bits. The
     * kind sets the count, velocity, life and colour. Coordinates are screen pixels shifted left
     * by 10, stored in the shared ring.
     */
    private void emitTireParticles(int mask, byte kind) {
        boolean mirrored = super.frame < 0;
        short[] refPoints;
        if ((refPoints = this.getRefPoints(1)) == null) {
            Trace.log(new StringBuffer().append("Car.addTireParticles() No ref points for frame ").append(super.frame).toString());
        } else {
            int baseX = super.screenX - super.model.defaultRect[2] / 2 + (RaceGame.lastPlayerY >> 10);
            int baseY = super.screenY - super.model.defaultRect[3];
            // Current speed as a fraction of maxSpeed on a 1024 scale; it makes counts and
            // velocities grow with speed.
            int speedFactor = 1024 * super.speed / this.maxSpeed;

            for (int i = 0; i < tireMasks.length; ++i) {
                byte refIndex;
                if ((mask & tireMasks[i]) != 0 && (refIndex = tireRefIndex[(i << 1) + (mirrored ? 1 : 0)]) << 1 < refPoints.length) {
                    int localX = refPoints[refIndex << 1];
                    short localY = refPoints[(refIndex << 1) + 1];
                    if (mirrored) {
                        localX = super.model.defaultRect[2] - localX;
                    }

                    boolean isLeft = tireMasks[i] == 1 || tireMasks[i] == 4;
                    boolean fixedHeight = true;
                    int count = 0;
                    if (kind == 1) {
                        count = 4;
                    } else if (kind == 2) {
                        count = 1 + Widget.mulFixed(4, speedFactor);
                    } else if (kind == 3) {
                        count = 5;
                    } else if (kind == 4) {
                        count = 2 + Widget.mulFixed(6, speedFactor);
                    } else if (kind == 5) {
                        // Drift dust is heavier, and spreads upward, on the wheels of the outer
                        // side as given by mirroring.
                        if (isLeft && super.frame < 0 || !isLeft && super.frame > 0) {
                            count = 8 + Widget.mulFixed(6, speedFactor);
                            fixedHeight = false;
                        } else {
                            count = 4 + Widget.mulFixed(4, speedFactor);
                        }
                    }

                    for (; count > 0; --count) {
                        int velX = 0;
                        int velY = 0;
                        int life = 0;
                        int color = 0;
                        int shape = 0;
                        if (kind == 1) {
                            velX = Widget.randomIndex(512);
                            if (isLeft) {
                                velX = -velX;
                            }

                            velY = Widget.randomIndex(1024) + Widget.mulFixed(10240, speedFactor);
                            life = 8 + Widget.randomIndex(7);
                            color = 0;
                            shape = 1;
                        } else if (kind == 2) {
                            velX = Widget.randomIndex(1536);
                            if (isLeft) {
                                velX = -velX;
                            }

                            velY = Widget.randomIndex(2048) + Widget.mulFixed(2048, speedFactor);
                            life = 8 + Widget.randomIndex(7);
                            color = 14342874;
                            shape = 2;
                        } else if (kind == 3) {
                            velX = Widget.randomIndex(1024);
                            if (isLeft) {
                                velX = -velX;
                            }

                            velY = Widget.randomIndex(2048) + Widget.mulFixed(10240, speedFactor);
                            life = 8 + Widget.randomIndex(7);
                            color = 14342874;
                            shape = 2;
                        } else if (kind == 4) {
                            velX = Widget.randomIndex(2048);
                            if (isLeft) {
                                velX = -velX;
                            }

                            velY = Widget.randomIndex(2048) + Widget.mulFixed(4096, speedFactor);
                            life = 5 + Widget.randomIndex(3);
                            color = super.posX < -32768 ? RaceGame.objectColor : RaceGame.objectColorAlt;
                            shape = 2;
                        } else if (kind == 5) {
                            velX = 0;
                            velY = Widget.randomIndex(2048) + Widget.mulFixed(2048, speedFactor);
                            life = 5 + Widget.randomIndex(10);
                            color = 14342874;
                            shape = 2;
                        }

                        // Each particle is spread ±5 pixels around the wheel point, and its colour
                        // is scaled by a random factor so the spray is not uniform.
                        int offsetX = localX - 5 + Widget.randomIndex(10);
                        int offsetY = localY;
                        if (!fixedHeight) {
                            offsetY -= Widget.randomIndex(16);
                        }

                        int shaded = Widget.scaleColor(color, 341 + Widget.randomIndex(1536));
                        tirePosX[tireCursor] = baseX + offsetX << 10;
                        tirePosY[tireCursor] = baseY + offsetY << 10;
                        tireVelX[tireCursor] = velX;
                        tireVelY[tireCursor] = velY;
                        tireLife[tireCursor] = (byte)life;
                        tireColor[tireCursor] = shaded;
                        tireKind[tireCursor] = (byte)shape;
                        tireType[tireCursor] = kind;
                        if (++tireCursor >= 250) {
                            tireCursor = 0;
                        }
                    }
                }
            }

        }
    }

    /**
     * Moves every live tire particle and shortens its life by one tick. Dot kinds 2 to 5 also get
     * a speed-based change in y velocity each tick; kind 1 lines keep their velocity.
     */
    private void updateTireParticles() {
        int speedFactor = 1024 * super.speed / this.maxSpeed;

        for (int i = 0; i < tireLife.length; ++i) {
            if (tireLife[i] > 0) {
                byte type;
                if ((type = tireType[i]) == 2 || type == 4 || type == 5 || type == 3) {
                    tireVelY[i] -= Widget.mulFixed(256, speedFactor) + Widget.randomIndex(256);
                }

                tirePosX[i] += tireVelX[i];
                tirePosY[i] += tireVelY[i];
                --tireLife[i];
            }
        }

    }

    /**
     * Returns a random car type for the given direction, choosing only types whose model is
     * loaded. isLeft draws from rightLanes, the types with goingLeft 1. With no loaded candidate
     * the second loop has nothing to match and reaches the RuntimeException.
     */
    static int pickCivilCar(boolean isLeft) {
        int[] carTypes;
        if (isLeft) {
            carTypes = rightLanes;
        } else {
            carTypes = leftLanes;
        }

        int quantity = 0;

        for (int i = 0; i < carTypes.length; ++i) {
            if (carModels[getCarData(carTypes[i], 0)] != null) {
                ++quantity;
            }
        }

        int chosen = Widget.randomIndex(quantity);
        int index = 0;

        for (int i = 0; i < carTypes.length; ++i) {
            if (carModels[getCarData(carTypes[i], 0)] != null) {
                if (index == chosen) {
                    return carTypes[i];
                }

                ++index;
            }
        }

        throw new RuntimeException("No civil cars");
    }
}
