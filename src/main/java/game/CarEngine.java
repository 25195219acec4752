package game;

import javax.microedition.lcdui.Graphics;

/**
 * The player's car: driving physics, damage, power-ups, stuck history and drawing. A singleton;
 * every member is static.
 *
 * Units: position is 16.16 pixels of the car centre; headings are whole degrees, 0 = up,
 * clockwise, in 24 steps of 15; speed is signed, 256 = full speed = 8 px per 80 ms tick.
 *
 * Sprites it needs:
 * - cabrio.ajo (RaceCanvas.carSprite): 24 frames of 24x24 px, no animations needed. Frame i is
 *   the car facing i*15 degrees clockwise from up (frame 0 nose up, 6 nose right, 12 nose down,
 *   18 nose left), drawn centred. The car body is about 12 px wide and 22 px long.
 * - crash.ajo (RaceCanvas.crashSprite): animation 0 = crash puff (one-shot, also looped over a
 *   wrecked car), animation 1 = bonus sparkle (one-shot), each drawn centred on its point.
 */
public class CarEngine {

    private static CarEngine instance;

    // Degrees per orientation step, and degrees the rival turns per tick.
    public static int angleStep = 15;
    public static int turnStep = 15;

    // Car centre, 16.16 px. Live: the canvas reads and writes it.
    public static int[] position = new int[2];

    // Steering direction (-1 left, 0 none, 1 right) and rate set by steer().
    public static int steerDir;
    private static int steerRate;
    private static int turnAcc;

    // Heading and speed used while driving out through a map-change zone (race state 5).
    public static int exitHeading;
    public static int exitSpeed;

    // Ticks of crash recovery after a hit: no acceleration, no pickups (getState() == 5).
    public static int lockTimer;

    // Stuck recovery: ring of 10 (x, y) positions, written and read by the canvas.
    public static int[] history = new int[20];
    public static int histWrite;
    public static int histIndex;
    public static int stuckTicks;

    // Current frame of RaceCanvas.carSprite.
    public static int frame;

    // 12 poses x {minX, minY, maxX, maxY} around the car centre, pose = (angle/15+1)%24>>1.
    public static int[] hitBoxes = {
        -5, -10, 5, 10, -9, -11, 9, 11, -11, -9, 11, 9, -10, -5, 10, 5,
        -11, -9, 11, 9, -9, -11, 9, 11, -5, -10, 5, 10, -9, -11, 9, 11,
        -11, -9, 11, 9, -10, -5, 10, 5, -11, -9, 11, 9, -9, -11, 9, 11
    };

    private static int heading;
    private static int speed;
    // Last setDrive() code: 0 wrecked, 1 coast, 2 slow to a stop, 3 reverse, 4 accelerate.
    private static int drive;
    private static int health;
    private static int count;
    // Surface parameters: 0 acceleration, 1 drag ((p1-1)/8 of speed per tick), 2 ticks per turn step,
    // 3 braking (x8 per tick), 4 top speed (x8, so 32 = 256).
    private static int[] params = {16, 1, 1, 1, 24};
    // Ticks left for each power: 0 turbo, 1 half power (oil, or after a hard crash), 3 grip.
    private static int[] powerTime = new int[4];
    // Ticks of invulnerability after a hit, |speed| at the last hit, pending speed change in %.
    private static int hitTimer;
    private static int impact;
    private static int pendingPct;
    // Position after the last move, to notice when the canvas moves the car back.
    private static int lastX, lastY;
    // Effects {worldX, worldY, active}: slot 0 crash, slot 1 bonus (= crash.ajo animation), start times.
    private static int[] effects = new int[6];
    private static long[] effectStart = new long[2];

    private CarEngine() {
    }

    public static CarEngine getInstance() {
        if (instance == null) {
            instance = new CarEngine();
            resetAll();
        }
        return instance;
    }

    // Fresh car for a new race: full health, no powers, no count, default surface.
    public static void resetAll() {
        health = 1000;
        drive = 1;
        count = speed = steerDir = steerRate = turnAcc = lockTimer = hitTimer = impact = pendingPct = 0;
        stuckTicks = histWrite = histIndex = 0;
        params = new int[] {16, 1, 1, 1, 24};
        powerTime = new int[4];
        effects[2] = effects[5] = 0;
    }

    // Puts the car centre at whole pixels x, y with a heading and a speed; refills the history.
    public static void place(int x, int y, int degrees, int startSpeed) {
        position[0] = x << 16;
        position[1] = y << 16;
        // Any degrees value maps into 0..359, e.g. -15 becomes 345 and 375 becomes 15.
        heading = (degrees % 360 + 360) % 360;
        speed = startSpeed;
        lastX = position[0];
        lastY = position[1];
        // Every history slot gets the new spot, so stuck detection never compares against where
        // the car was before the jump.
        for (int i = 0; i < 20; i += 2) {
            history[i] = position[0];
            history[i + 1] = position[1];
        }
        stuckTicks = histWrite = histIndex = 0;
        frame = heading / angleStep;
    }

    public static void setDrive(int code) {
        drive = code;
    }

    // rate: turn units per tick (10 = one step per tick on road); dir: -1 left, 1 right, 0 none.
    public static void steer(int rate, int dir) {
        if (dir != steerDir) {
            // Turning the other way, or letting go, drops the turn already built up, so the new
            // direction never turns at once.
            turnAcc = 0;
        }
        steerRate = rate;
        steerDir = dir;
    }

    public static void setParam(int index, int value) {
        params[index] = value;
    }

    // One 80 ms step.
    public static void update() {
        // While driving out, steering, powers, timers and drag are all skipped; the car only
        // moves.
        if (RaceCanvas.raceState == 5) {
            // Driving out through a map-change zone: straight on along exitHeading at exitSpeed.
            heading = exitHeading;
            speed = exitSpeed;
            move();
            return;
        }
        // The canvas moved the car back (stuck recovery): start again from rest.
        if (position[0] != lastX || position[1] != lastY) {
            speed = 0;
        }
        for (int i = 0; i < 4; i++) {
            if (powerTime[i] > 0) {
                powerTime[i]--;
            }
        }
        if (hitTimer > 0) {
            hitTimer--;
        }
        if (lockTimer > 0) {
            lockTimer--;
        }
        // impact holds only this tick's first hit, so isHardHit() reads it before the next
        // update().
        impact = 0;
        // The oldest history entry is the one about to be overwritten.
        histIndex = histWrite;

        // Steering turns the car one step every params[2] ticks, only while it moves.
        if (steerDir != 0 && speed != 0) {
            turnAcc += steerRate;
            // With rate 10, params[2] = 1 turns one step per tick and params[2] = 3 needs 30
            // units, one step every third tick. Values below 1 count as 1.
            int need = 10 * Math.max(1, params[2]);
            if (turnAcc >= need) {
                turnAcc -= need;
                // In reverse the same steering turns the nose the other way.
                int dir = speed > 0 ? steerDir : -steerDir;
                // Adding 360 keeps the heading non-negative when turning left from 0, e.g. 0 - 15
                // gives 345.
                heading = (heading + dir * angleStep + 360) % 360;
            }
        }

        // With the default params[4] of 24, top is 192 and the reverse limit top >> 1 is 96.
        int top = params[4] * 8;
        int accel = params[0];
        // During crash recovery, accelerate and reverse act as coasting, while slowing to a stop
        // and wrecked keep their own braking.
        int cmd = lockTimer > 0 && drive >= 3 ? 1 : drive;
        switch (cmd) {
            case 4:
                // The outer max stops acceleration from pulling down a speed already above top;
                // the ease below lowers it gradually instead.
                speed = Math.max(speed, Math.min(top, speed + accel));
                break;
            case 3:
                if (speed > 0) {
                    // Reverse first brakes at twice the acceleration, down to 0 and no further,
                    // e.g. 32 per tick with the default 16.
                    speed = Math.max(0, speed - 2 * accel);
                } else if (speed > -(top >> 1)) {
                    // Then it backs up at half the acceleration, 8 per tick by default, down to
                    // -96.
                    speed = Math.max(-(top >> 1), speed - (accel >> 1));
                }
                break;
            case 2:
                speed = toward(speed, 8 * params[3]);
                break;
            case 0:
                speed = toward(speed, 16);
                break;
            default:
                speed = toward(speed, 4);
                break;
        }
        // Drag of the surface, then ease down to the top speed (e.g. when entering mud).
        speed -= speed * Math.max(0, params[1] - 1) / 8;
        if (speed > top) {
            // The + 1 makes sure the speed still reaches top when it is less than 4 over, e.g. 300
            // over a top of 192 becomes 272.
            speed -= (speed - top) / 4 + 1;
        } else if (speed < -(top >> 1)) {
            speed += (-(top >> 1) - speed) / 4 + 1;
        }
        move();
    }

    // Moves the car by speed along heading and sets the frame.
    private static void move() {
        // 256 << 11 = 8 << 16, so full speed is 8 px per tick in 16.16.
        long d = (long) speed << 11;
        position[0] += (int) (d * RaceCanvas.sin(heading) >> 10);
        // Heading 0 points up and screen y grows downwards, hence the subtraction.
        position[1] -= (int) (d * RaceCanvas.sin(heading + 90) >> 10);
        lastX = position[0];
        lastY = position[1];
        frame = heading / angleStep;
    }

    private static int toward(int v, int step) {
        // The speed moves toward 0 by at most step and never crosses it.
        return v > 0 ? Math.max(0, v - step) : Math.min(0, v + step);
    }

    // 1: hit at probe arg (0..2 front, 3..5 rear, 6/7 sides; 0/3/6 left, 1/4/7 right);
    // 2: checkpoint passed (small repair); 3: level goal reached.
    public static void triggerEvent(int code, int arg) {
        if (code == 1) {
            // This records the speed before the bounce below reduces it, so damage and isHardHit()
            // use the speed at contact.
            if (impact == 0) {
                impact = RaceCanvas.abs(speed);
            }
            // Bounce away from the contact and push the car out by 2 px.
            int back = arg <= 2 ? -1 : (arg <= 5 ? 1 : 0);
            int side = arg == 0 || arg == 3 || arg == 6 ? 1 : (arg == 1 || arg == 4 || arg == 7 ? -1 : 0);
            if (back < 0 && speed > 0) {
                // A front hit while going forward sends the car back at half speed. A rear hit
                // while reversing does the same forward, e.g. -100 becomes 50.
                speed = -(speed >> 1);
            } else if (back > 0 && speed < 0) {
                speed = -speed >> 1;
            } else if (back == 0) {
                speed = speed * 3 / 4;
            }
            long fx = RaceCanvas.sin(heading);
            long fy = -RaceCanvas.sin(heading + 90);
            // The push is back along the heading plus side across it; a left probe (side 1) pushes
            // the car to the right of its heading.
            long px = back * fx - side * fy;
            long py = back * fy + side * fx;
            position[0] += (int) (px << 17 >> 10);
            position[1] += (int) (py << 17 >> 10);
            lastX = position[0];
            lastY = position[1];
            if (!isInvulnerable()) {
                // A full-speed hit (256) costs 20 + 80 = 100 of the 1000 health. Health never
                // drops below 0.
                health = Math.max(0, health - 20 - impact * 80 / 256);
                // 12 ticks is about 1 s without further damage; draw() blinks during it.
                hitTimer = 12;
                lockTimer = 4;
                startEffect(0, position[0] >> 16, position[1] >> 16);
            }
        } else {
            if (code == 2) {
                health = Math.min(1000, health + 50);
            }
            startEffect(1, position[0] >> 16, position[1] >> 16);
        }
    }

    // Wall contact: halves the speed.
    public static void brake() {
        speed /= 2;
    }

    // True when the last hit this tick came at half speed or more.
    public static boolean isHardHit() {
        // 128 is half of full speed (256).
        return impact >= 128;
    }

    // Queues a speed change in percent (-100 = stop), applied by applySpeed().
    public static void addSpeed(int pct) {
        pendingPct += pct;
    }

    // Applies the queued change; a full stop also limps the car (half top speed) for 2 s.
    public static void applySpeed() {
        // The queued change is clamped to -100..100 %, e.g. speed 200 with -50 gives 100, and +100
        // doubles it.
        int pct = Math.max(-100, Math.min(100, pendingPct));
        speed = speed * (100 + pct) / 100;
        if (pct <= -100) {
            // 25 ticks of 80 ms is 2 s.
            powerTime[1] = 25;
        }
        pendingPct = 0;
    }

    // Bonus kind as the help page lists them: 0 turbo (power 0), 1 oil (power 1, half power),
    // 2 tyres (power 3, grip). sx, sy: car position relative to the camera, px, without the HUD
    // offset.
    public static void collectBonus(int type, int sx, int sy) {
        // 60 ticks is 4.8 s. A second bonus of the same kind restarts the time rather than adding
        // to it.
        powerTime[type == 2 ? 3 : type & 1] = 60;
        // The effect is stored in world pixels so it stays in place while the camera moves.
        startEffect(1, sx + (RaceCanvas.cameraPos[0] >> 16), sy + (RaceCanvas.cameraPos[1] >> 16));
    }

    public static boolean hasPower(int index) {
        return powerTime[index] > 0;
    }

    public static boolean isInvulnerable() {
        return hitTimer > 0;
    }

    public static int getAngle() {
        return heading;
    }

    public static int getSpeed() {
        return speed;
    }

    // The drive code, or 5 while recovering from a hit.
    public static int getState() {
        return lockTimer > 0 ? 5 : drive;
    }

    public static int getHealth() {
        return health;
    }

    public static int getCount() {
        return count;
    }

    public static void addProgress(int value) {
        count += value;
    }

    private static void startEffect(int slot, int x, int y) {
        effects[slot * 3] = x;
        effects[slot * 3 + 1] = y;
        effects[slot * 3 + 2] = 1;
        effectStart[slot] = RaceCanvas.gameTime;
    }

    // Draws the car centred on its position; it blinks while invulnerable after a hit.
    public static void draw(Graphics g) {
        int sx = (position[0] - RaceCanvas.cameraPos[0]) >> 16;
        // 48 px at the top of the screen belong to the HUD.
        int sy = ((position[1] - RaceCanvas.cameraPos[1]) >> 16) + 48;
        // The car is hidden on odd hitTimer values, so it blinks every tick and always shows once
        // the timer is 0.
        if ((hitTimer & 1) == 0) {
            drawCar(g, sx, sy);
        }
    }

    // The wrecked car: the car with the crash animation looping over it.
    public static void drawWrecked(Graphics g) {
        int sx = (position[0] - RaceCanvas.cameraPos[0]) >> 16;
        int sy = ((position[1] - RaceCanvas.cameraPos[1]) >> 16) + 48;
        drawCar(g, sx, sy);
        if (RaceCanvas.crashSprite != null) {
            RaceCanvas.crashSprite.drawAnimation(g, 0, RaceCanvas.gameTime, sx, sy, 0, true);
        }
    }

    private static void drawCar(Graphics g, int sx, int sy) {
        Sprite s = RaceCanvas.carSprite;
        if (s != null) {
            s.drawFrame(g, frame, sx - (s.getFrameWidth(frame) >> 1), sy - (s.getFrameHeight(frame) >> 1), 0);
        }
    }

    // Crash and bonus animations, each played once at its world position.
    public static void drawEffects(Graphics g) {
        Sprite s = RaceCanvas.crashSprite;
        for (int slot = 0; slot < 2; slot++) {
            int i = slot * 3;
            long t = RaceCanvas.gameTime - effectStart[slot];
            // A slot is cleared when there is no sprite, when gameTime is before its start, or
            // when its one-shot animation has ended.
            if (effects[i + 2] != 0 && (s == null || t < 0
                    || s.drawAnimation(g, slot, t, effects[i] - (RaceCanvas.cameraPos[0] >> 16),
                            effects[i + 1] - (RaceCanvas.cameraPos[1] >> 16) + 48, 0, false) == -1)) {
                effects[i + 2] = 0;
            }
        }
    }
}
