package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * A race as the player drives it. Races are reached by continuing a
 * saved game; where noted the test skips the countdown or places the car (CarEngine.place) to
 * stay short, and the race then runs on the game's own code.
 */
public class RaceTest extends GameDriverTest {
    // Red health bar in the HUD, at its right end (60 px from x 32).
    private boolean fullHealthBar() throws Exception {
        // The bar starts at x 32 and is 60 px wide, so its last pixel is at x 32 + 60 - 1 = 91.
        return game.pixel(91, 10) == 0xE03030;
    }

    // The countdown, then fire drives and the arrows steer; grass slows the car, a wall
    // damages it; the HUD shows the time left and the health.
    @Test
    public void countdownDrivingWallsSurfacesAndHud() throws Exception {
        game = race(3, 0);
        assertEquals(0, game.num("raceState"));
        int countdown = game.num("countdownTicks");
        // Read before the wait, so a lower value shows the countdown is running.
        waitFor("the countdown", 3000, () -> game.num("countdownTicks") < countdown);
        // messageState 2 is a line showing; the countdown waits until it is gone.
        waitFor("the briefing", 5000, () -> game.num("messageState") == 2);
        game.skipMessages();
        waitFor("the start", 8000, () -> game.num("raceState") == 1);
        // The clock (the level's 360) counts down once every 640 ms.
        int clock = game.num("timeLeft");
        // 359 when one tick passed before the read.
        assertTrue(clock == 360 || clock == 359);
        waitFor("the clock", 2000, () -> game.num("timeLeft") == clock - 1);

        // Level 3 starts on the road at (1608, 1128) heading right.
        assertEquals(1608, game.car()[0], 4);
        game.hold(FIRE, 1500);
        int roadSpeed = game.speed();
        // Above 150 on the road, against under 120 on grass below.
        assertTrue(roadSpeed > 150);
        assertTrue(game.car()[0] > 1650);
        game.keyDown(RIGHT);
        // The car starts at 90 degrees; a larger angle means the right arrow turned it.
        waitFor("a turn", 2000, () -> (Integer) game.callStatic("CarEngine", "getAngle") > 90);
        game.keyUp(RIGHT);

        // On grass the car stays slower.
        game.place(1608, 620, 90);
        game.hold(FIRE, 1500);
        assertTrue(game.speed() + " on grass", game.speed() < 120);

        // Into the wall block at (2112..2255, 576..719), from above.
        game.place(2160, 530, 180);
        assertTrue(fullHealthBar());
        game.keyDown(FIRE);
        // Health starts at 1000.
        waitFor("the wall", 3000, () -> game.health() < 1000);
        // Pushing on for 500 ms shows the wall holds the car.
        Thread.sleep(500);
        game.keyUp(FIRE);
        // A y under 576 means the car never entered the block.
        assertTrue("stopped at the wall", game.car()[1] < 576);
        waitFor("the health bar", 1000, () -> !fullHealthBar());
    }

    // A solid obstacle pushes the car out against the way it moves: reversing into the one at
    // (456, 504) on level 2 stops the car at it instead of letting it creep through.
    @Test
    public void reversingIntoAnObstacleStopsAtIt() throws Exception {
        game = race(2, 0);
        game.go();
        // Heading 0 (up) at y 466; reversing with '0' moves it down toward the obstacle at 504.
        game.place(456, 466, 0);
        game.keyDown('0');
        // The largest y over 2.5 s: a car creeping through would pass 481.
        int deepest = 0;
        for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            deepest = Math.max(deepest, game.car()[1]);
        }
        game.keyUp('0');
        assertTrue("hit the obstacle", game.health() < 1000);
        assertTrue("reached y " + deepest, deepest <= 481);
    }

    // Traffic drives its lanes and hurts when hit; a power-up item is picked up by driving
    // over it.
    @Test
    public void trafficAndPowerUps() throws Exception {
        game = race(3, 0);
        game.go();
        int[] items = (int[]) game.get("bonusPositions");
        int item = -1;
        // 15 slots of three ints: x and y in 16.16 fixed point (hence >> 16), then the kind, -1
        // for an empty slot.
        for (int i = 0; i < 15 && item < 0; i++) {
            item = items[i * 3 + 2] >= 0 ? i : -1;
        }
        assertTrue("items are placed around the car", item >= 0);
        int kind = items[item * 3 + 2];
        // 24 px below the item, heading up, so driving forward reaches it.
        game.place(items[item * 3] >> 16, (items[item * 3 + 1] >> 16) + 24, 0);
        // Kinds 0 turbo, 1 oil (half power), 2 tyres (grip, power 3).
        int power = kind == 2 ? 3 : kind;
        game.keyDown(FIRE);
        waitFor("the item", 2500, () -> (Boolean) game.callStatic("CarEngine", "hasPower", power));
        game.keyUp(FIRE);
        int slot = item;
        // A picked item's slot gets kind -1.
        waitFor("the item gone", 2000, () -> items[slot * 3 + 2] == -1);

        // Traffic: wait for a car to move, then drive head-on into it.
        int[] cars = (int[]) game.get("trafficCars");
        int c = -1;
        for (int tries = 0; c < 0 && tries < 20; tries++) {
            // Alternating between x 1608 and 2008 on the road brings traffic into the 15 slots.
            game.place(1608 + (tries % 2) * 400, 1128, 90);
            Thread.sleep(200);
            for (int i = 0; i < 15 && c < 0; i++) {
                c = cars[i * 3 + 2] != -1 ? i : -1;
            }
        }
        assertTrue("traffic around the car", c >= 0);
        int x = cars[c * 3], y = cars[c * 3 + 1];
        int car = c;
        // A moving car is driving its lane, not just placed.
        waitFor("the car to move", 1000, () -> cars[car * 3] != x || cars[car * 3 + 1] != y);
        // A fresh car, without the item's power (and not just hit).
        game.quiet();
        game.callStatic("CarEngine", "resetAll");
        // & 6 keeps the direction 0, 2, 4 or 6, which times 45 gives 0, 90, 180 or 270 degrees.
        int direction = cars[c * 3 + 2] & 6;
        int heading = direction * 45;
        int ahead = 60;
        // 60 px ahead of the traffic car along its heading, facing back at it; sin and cos are
        // scaled by 1024, hence >> 10. Heading 90: x + 60, facing 270.
        game.place((cars[c * 3] >> 16) + (int) (ahead * RaceCanvas.sin(heading) >> 10),
                (cars[c * 3 + 1] >> 16) - (int) (ahead * RaceCanvas.cos(heading) >> 10), (heading + 180) % 360);
        game.hold(FIRE, 1200);
        assertTrue("hit by traffic: " + game.health(), game.health() < 1000);
    }

    // Driving into a map-change zone takes the car out of the map and into the next one.
    @Test
    public void mapChangeZone() throws Exception {
        game = race(3, 0);
        game.go();
        // The zone on the right edge of map 0, on the road at y 1056..1151, leads to map 1.
        game.place(4860, 1100, 90);
        game.keyDown(FIRE);
        // raceState 5 is the drive out of the map.
        waitFor("the drive out", 3000, () -> game.num("raceState") == 5);
        game.keyUp(FIRE);
        // raceState 7 is the drive into the next map.
        waitFor("map 1", 8000, () -> game.num("trackIndex") == 1 && game.num("raceState") == 7);
        int[] at = game.car();
        // It comes in 60 px past map 1's entry line at x 48, as on the other edges.
        assertTrue(Arrays.toString(at), at[0] == 48 + 60 && at[1] >= 672 && at[1] < 768);
        waitFor("racing on", 4000, () -> game.num("raceState") == 1);
        game.hold(FIRE, 500);
        // Fire moves the car on right on the new map.
        assertTrue(game.car()[0] > at[0]);
    }

    // The race's message lines: a speaker and a text; the countdown waits while one shows;
    // fire shows the next line, the right soft key skips the rest.
    @Test
    public void messageLines() throws Exception {
        game = race(0, 0);
        waitFor("the first line", 10000, () -> game.num("messageState") == 2);
        // Label 154 is the first line, from speaker 5.
        assertEquals(game.label(154), game.get("currentMessage"));
        assertEquals(5, game.num("speakerIndex"));
        // The message box colour under the line.
        assertEquals("the message box", 0xFF9966, game.pixel(5, 151));
        int countdown = game.num("countdownTicks");
        Thread.sleep(300);
        // The countdown stays put for 300 ms while a line shows.
        assertEquals("the countdown waits", countdown, game.num("countdownTicks"));
        game.press(FIRE);
        waitFor("the second line", 3000, () -> game.label(155).equals(game.get("currentMessage"))
                && game.num("messageState") == 2);
        game.press(SOFT_RIGHT);
        // currentRoute -1: no lines are left.
        waitFor("no more lines", 1000, () -> game.num("messageState") == 0 && game.num("currentRoute") == -1);
        waitFor("the countdown again", 1000, () -> game.num("countdownTicks") < countdown);
        // The last text stays set, but the box is no longer drawn.
        assertEquals(game.label(155), game.get("currentMessage"));
        assertNotEquals(0xFF9966, game.pixel(5, 151));
    }

    // The pause page: resume, sound, restart and quit (after a yes).
    @Test
    public void pausePage() throws Exception {
        game = race(3, 0);
        game.go();
        game.press(SOFT_RIGHT);
        waitFor("the pause page", 2000, () -> game.num("raceState") == 4);
        assertEquals(Arrays.asList("Resume", "Sound:", "Restart", "Quit"), game.rows());
        int clock = game.num("timeLeft");
        Thread.sleep(800);
        // 800 ms spans more than one 640 ms clock tick.
        assertEquals("the clock stops", clock, game.num("timeLeft"));
        game.choose("Sound:");
        // Choosing the row switches the sound on here.
        waitFor("sound on", 1000, () -> (Boolean) game.get("Mid", "soundEnabled"));
        game.choose("Resume");
        waitFor("racing", 1000, () -> game.num("raceState") == 1);

        // The car moves off, so the restart's return to the start shows.
        game.hold(FIRE, 500);
        game.press(SOFT_RIGHT);
        waitFor("the pause page", 2000, () -> game.num("raceState") == 4);
        game.choose("Restart");
        waitFor("a new countdown", 2000, () -> game.num("raceState") == 0);
        // Level 3's start position again.
        assertArrayEquals(new int[] {1608, 1128}, game.car());

        game.go();
        game.press(SOFT_RIGHT);
        waitFor("the pause page", 2000, () -> game.num("raceState") == 4);
        game.choose("Quit");
        waitFor("the question", 2000, () -> game.dialog() != null);
        // Yes to quitting keeps level index 3 in the save.
        game.press(SOFT_LEFT);
        waitFor("the main menu", 3000, () -> game.state() == 1 && game.page() == 0);
        assertEquals(3, read(game.record("sg")).readInt());
    }
}
