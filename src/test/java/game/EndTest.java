package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * How a race is won or lost, and what comes after. To stay short the tests
 * skip the countdown and, where noted, place the car (or the jeep) near its goal, shorten the
 * clock, lower the car's health, or end the 4 s wait after the race; the rest is the game's own.
 */
public class EndTest extends GameDriverTest {
    private void won(int level) throws Exception {
        // raceState 3 is the won state, and the route shown must be that level's entry in
        // TrackData.winRoutes.
        waitFor("the win", 8000, () -> game.num("raceState") == 3);
        assertEquals(((int[]) game.get("TrackData", "winRoutes"))[level], game.num("currentRoute"));
    }

    // Rings: each one reversed into, in order (level 3's four rings, the car placed just
    // past each one).
    @Test
    public void ringsLevelWon() throws Exception {
        game = race(3, 0);
        game.go();
        // The rings are at x 1800, 1992, 2184 and 2376, all on y 1128.
        game.reverseIntoRings(1128, 1800, 1992, 2184, 2376);
        won(3);
        assertEquals("the reward", 4500, game.num("bonusScore"));
    }

    // Gates: level 1's four gates in order, ahead of the jeep (the car placed before each).
    @Test
    public void gatesWonAgainstTheJeep() throws Exception {
        game = race(1, 0);
        game.go();
        // Cloned because get returns the game's live array, which the jeep's movement updates in
        // place.
        int[] jeep = ((int[]) game.get("rivalPos")).clone();
        int[] gates = {672, 912, 1152, 1392};
        for (int i = 0; i < 4; i++) {
            // The car starts 40 px before each gate, at y 1080 with heading 90. Fire stays held
            // until the checkpoint count reaches the gate's number.
            game.place(gates[i] - 40, 1080, 90);
            game.keyDown(FIRE);
            // Copied to a final local so the lambda can use it.
            int passed = i + 1;
            waitFor("gate " + i, 3000, () -> game.num("checkpoint") == passed);
            game.keyUp(FIRE);
        }
        won(1);
        assertNotEquals("the jeep drives", jeep[0], ((int[]) game.get("rivalPos"))[0]);
    }

    // Collectibles: level 11's first pickup, straight down the road from the start.
    @Test
    public void collectLevelWon() throws Exception {
        game = race(11, 0);
        game.go();
        game.keyDown(FIRE);
        won(11);
        game.keyUp(FIRE);
        // One pickup collected is enough to win level 11.
        assertEquals(1, (int) (Integer) game.callStatic("CarEngine", "getCount"));
    }

    // Rival race: level 10's finish, reached before the rival (the car placed below it).
    @Test
    public void rivalRaceWon() throws Exception {
        game = race(10, 0);
        game.go();
        game.place(984, 860, 0);
        game.keyDown(FIRE);
        won(10);
        game.keyUp(FIRE);
        // rivalPos is 16.16 fixed point; the shift gives whole pixels.
        assertTrue("the rival is far behind", ((int[]) game.get("rivalPos"))[0] >> 16 < 600);
    }

    // The clock runs out (shortened to 2): game over, and fire races again; then the car is
    // wrecked (its health lowered to 20, then a wall): game over, and the right soft key goes to
    // the menu.
    @Test
    public void timeOutAndWreckEndInGameOver() throws Exception {
        game = race(3, 0);
        game.go();
        game.quiet();
        game.set("timeLeft", 2);
        waitFor("the time out", 3000, () -> game.num("raceState") == 2);
        // 13 is lossRoutes[3].
        assertEquals(13, game.num("currentRoute"));
        game.endOfRace();
        waitFor("game over", 3000, () -> game.state() == 3);
        game.press(FIRE);
        // Fire on game over races the same level again, starting from its countdown (raceState 0).
        waitFor("the race again", 3000, () -> game.state() == 2 && game.num("raceState") == 0);
        assertEquals(3, game.num("levelIndex"));

        game.wreck();
        // 18 is failCues[3].
        assertEquals(18, game.num("currentRoute"));
        game.endOfRace();
        waitFor("game over", 3000, () -> game.state() == 3);
        game.press(SOFT_RIGHT);
        waitFor("the main menu", 3000, () -> game.state() == 1 && game.page() == 0);
    }

    // The jeep reaches the finish first (placed just before it): game over.
    @Test
    public void jeepFirstEndsInGameOver() throws Exception {
        game = race(1, 0);
        game.go();
        game.quiet();
        int[] jeep = (int[]) game.get("rivalPos");
        // Written in 16.16 fixed point into the live array, so the jeep moves there without any
        // other call.
        jeep[0] = 1480 << 16;
        jeep[1] = 1080 << 16;
        game.set("rivalHeading", 270);
        game.set("rivalTargetHeading", 270);
        waitFor("the jeep at the finish", 3000, () -> game.num("raceState") == 2);
        assertEquals(17, game.num("currentRoute"));
        // The car has passed no gate.
        assertEquals(0, game.num("checkpoint"));
        game.endOfRace();
        waitFor("game over", 3000, () -> game.state() == 3);
    }

    // A win (by the 7799 cheat) at level 6 shows the score screen; fire saves and unlocks
    // level 7 and shows the mid-story panels before its race.
    @Test
    public void winShowsScoresSavesNextLevelAndMidStory() throws Exception {
        game = race(6, 5000);
        game.go();
        game.type("7799");
        won(6);
        game.endOfRace();
        waitFor("the score screen", 3000, () -> game.state() == 4);
        // The cheat win leaves the saved credits unchanged.
        assertEquals(5000, game.num("credits"));
        game.press(FIRE);
        waitFor("the story", 3000, () -> game.state() == 6);
        // Record sg, laid out as savedGame writes it: int level, then int credits.
        DataInputStream saved = read(game.record("sg"));
        assertEquals(7, saved.readInt());
        assertEquals(5000, saved.readInt());
        assertEquals(7, game.num("Mid", "unlockedLevels"));
        // introPhase 2 selects the mid-story panels; 1 selects the ending.
        assertEquals(2, game.num("introPhase"));
        // Three panels, one press each.
        for (int page = 0; page < 3; page++) {
            game.press(FIRE);
        }
        waitFor("level 7", 5000, () -> game.state() == 2 && game.num("levelIndex") == 7);
    }

    // The last level won: its reward on the score screen, then the ending, then the menu
    // with the new high score.
    @Test
    public void lastWinShowsTheEndingAndRanksTheScore() throws Exception {
        game = race(11, 20000);
        game.go();
        game.keyDown(FIRE);
        won(11);
        game.keyUp(FIRE);
        game.endOfRace();
        waitFor("the score screen", 3000, () -> game.state() == 4);
        // 20000 saved credits plus one pickup times 100.
        assertEquals(20000 + 1 * 100, game.num("credits"));
        game.press(FIRE);
        waitFor("the ending", 3000, () -> game.state() == 6 && game.num("introPhase") == 1);
        for (int page = 0; page < 3; page++) {
            game.press(FIRE);
        }
        // Page 100 is the high score page.
        waitFor("the high scores", 3000, () -> game.state() == 1 && game.page() == 100);
        assertEquals(20100, ((int[]) game.get("Mid", "highScores"))[0]);
        // After the last level, the saved level is back at 0.
        assertEquals(0, read(game.record("sg")).readInt());
    }
}
