package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * High scores, a new game, continuing, the cheats and what a restart
 * keeps. Where noted a test shortens the clock, lowers the car's health, skips the countdown or
 * ends the 4 s wait after a race; the rest is the game's own path.
 */
public class GameTest extends GameDriverTest {
    // Runs the clock out (shortened to 1) and goes from the game over screen to the menu.
    private void loseToMenu() throws Exception {
        game.quiet();
        // A clock of 1 runs out well within the 3 s wait; raceState 2 is the time out.
        game.set("timeLeft", 1);
        waitFor("the time out", 3000, () -> game.num("raceState") == 2);
        // Ends the 4 s wait after the race, so game over comes at once.
        game.endOfRace();
        waitFor("game over", 3000, () -> game.state() == 3);
        // The right soft key leaves the game over screen for the menu.
        game.press(SOFT_RIGHT);
        waitFor("the menu", 3000, () -> game.state() == 1);
    }

    // A game over with 4500 credits ranks them first in the high scores, which are saved.
    @Test
    public void newHighScoreIsRankedAndSaved() throws Exception {
        game = race(3, 4500);
        game.go();
        loseToMenu();
        // Page 100 is the high scores page, opened straight after a ranked game over.
        assertEquals(100, game.page());
        // Row 0: the new score is placed above the five empty ones.
        assertEquals(0, game.num("highScoreRow"));
        assertArrayEquals(new int[] {4500, 0, 0, 0, 0}, (int[]) game.get("Mid", "highScores"));
        DataInputStream saved = read(game.record("scores"));
        // The record starts with one byte, then the top score as an int.
        saved.readByte();
        assertEquals(4500, saved.readInt());
        game.press(SOFT_RIGHT);
        waitFor("the main menu", 2000, () -> game.page() == 0);
        game.choose("High scores");
        // Choosing High scores from the main menu opens the same page 100.
        waitFor("the high scores", 2000, () -> game.page() == 100);
    }

    // Play without a saved game: the three story panels (fire turns them), then level 1.
    @Test
    public void newGameShowsTheStoryThenLevelOne() throws Exception {
        game = start();
        game.toMainMenu();
        game.choose("Play");
        waitFor("the story", 2000, () -> game.state() == 6);
        // introStage counts the panels 0, 1, 2; each fire turns one.
        assertEquals(0, game.num("introPhase"));
        for (int page = 0; page < 3; page++) {
            assertEquals(page, game.num("introStage"));
            game.press(FIRE);
        }
        waitFor("the first race", 5000, () -> game.state() == 2);
        game.quiet();
        assertEquals(0, game.num("levelIndex"));
        assertEquals(0, game.num("raceState"));
        // Level 1's start position.
        assertArrayEquals(new int[] {504, 360}, game.car());
        // A fresh save holds two ints, both 0; the first is the level index, which reads 4 when
        // continuing level 5 below.
        DataInputStream saved = read(game.record("sg"));
        assertEquals(0, saved.readInt());
        assertEquals(0, saved.readInt());
    }

    // With a saved game, Play offers to continue it (level 5, on map 1) or to start anew,
    // which asks first.
    @Test
    public void continueOrConfirmedNewGame() throws Exception {
        // Level index 4 with 3000 bonus credits, as the asserts after Continue show.
        game = new GameDriver(savedGame(4, 3000));
        game.toMainMenu();
        game.choose("Play");
        waitFor("the play page", 2000, () -> game.page() == 1);
        assertEquals(Arrays.asList("Continue", "New game"), game.rows());
        game.choose("Continue");
        waitFor("the race", 5000, () -> game.state() == 2);
        assertEquals(4, game.num("levelIndex"));
        // Level 5 starts on map 1, not map 0.
        assertEquals(1, game.num("trackIndex"));
        assertEquals(3000, game.num("bonusScore"));

        game.go();
        game.press(SOFT_RIGHT);
        // raceState 4 is the pause page.
        waitFor("the pause page", 2000, () -> game.num("raceState") == 4);
        game.choose("Quit");
        waitFor("the question", 2000, () -> game.dialog() != null);
        // Fire answers yes to quitting the race.
        game.press(FIRE);
        waitFor("the main menu", 3000, () -> game.state() == 1 && game.page() == 0);
        game.choose("Play");
        waitFor("the play page", 2000, () -> game.page() == 1);
        game.choose("New game");
        waitFor("the question", 2000, () -> game.dialog() != null);
        // Label 20 is the question asked before a new game overwrites the save.
        assertEquals(game.label(20), game.dialogText());
        // The right soft key answers no: the page stays and the save keeps level index 4.
        game.press(SOFT_RIGHT);
        waitFor("no", 2000, () -> game.dialog() == null);
        assertEquals(1, game.page());
        assertEquals(4, read(game.record("sg")).readInt());
        game.choose("New game");
        waitFor("the question", 2000, () -> game.dialog() != null);
        // The left soft key answers yes; the save is reset to level 0 before the story shows.
        game.press(SOFT_LEFT);
        waitFor("the story", 3000, () -> game.state() == 6);
        assertEquals(0, read(game.record("sg")).readInt());
    }

    // The digit sequences: 13131 stops the clock, 22222 and 3179 switch on their cheats,
    // 7799 wins the race at once; a wrong digit breaks a sequence.
    @Test
    public void cheatSequences() throws Exception {
        game = race(3, 0);
        game.go();
        boolean[] on = (boolean[]) game.get("cheatsUnlocked");
        // The 4 breaks the sequence, so cheat 0 stays off.
        game.type("1314");
        assertFalse(on[0]);
        game.type("13131");
        assertTrue(on[0]);
        int clock = game.num("timeLeft");
        // 1500 ms spans more than one 640 ms clock tick, so a running clock would have changed.
        Thread.sleep(1500);
        assertEquals("the clock stopped", clock, game.num("timeLeft"));
        game.type("22222");
        game.type("3179");
        // 22222 and 3179 switch on cheats 1 and 3.
        assertTrue(on[1] && on[3]);
        game.type("7799");
        waitFor("the win", 2000, () -> game.num("raceState") == 3);
        // Cheat 2 (7799) switches itself off once the win is given.
        assertFalse("used up", on[2]);
    }

    // Settings, progress and high scores are back after a restart. A first start in Spanish
    // without sound; level 1 won (1500 credits); a game over at level 2 (the car's health lowered
    // to 20, then a wall) ranks them; a new game's level 1 won by the cheat leaves level 2 saved.
    @Test
    public void progressSettingsAndScoresSurviveARestart() throws Exception {
        game = start();
        game.skipIntro();
        game.choose("Espa\u00f1ol");
        waitFor("the sound question", 2000, () -> game.page() == 4);
        game.toMainMenu();
        game.choose("Jugar");
        waitFor("the story", 2000, () -> game.state() == 6);
        // The right soft key skips the story panels.
        game.press(SOFT_RIGHT);
        waitFor("level 1", 5000, () -> game.state() == 2);
        game.go();
        // This win of level 1 gives the 1500 credits checked after the restart.
        game.reverseIntoRings(360, 648, 840, 1032, 1224, 1368);
        waitFor("the win", 2000, () -> game.num("raceState") == 3);
        game.endOfRace();
        waitFor("the score screen", 3000, () -> game.state() == 4);
        game.press(FIRE);
        waitFor("level 2", 5000, () -> game.state() == 2 && game.num("levelIndex") == 1);
        game.wreck();
        game.endOfRace();
        waitFor("game over", 3000, () -> game.state() == 3);
        game.press(SOFT_RIGHT);
        // The game over ranks the 1500 credits and shows the high scores.
        waitFor("the high scores", 3000, () -> game.page() == 100);
        game.press(SOFT_RIGHT);
        waitFor("the main menu", 3000, () -> game.page() == 0);

        game.choose("Jugar");
        waitFor("the story", 2000, () -> game.state() == 6);
        game.press(SOFT_RIGHT);
        waitFor("level 1", 5000, () -> game.state() == 2);
        game.type("7799");
        waitFor("the win", 2000, () -> game.num("raceState") == 3);
        game.endOfRace();
        waitFor("the score screen", 3000, () -> game.state() == 4);
        // Leaving the score screen keeps the saved level at 2 (index 1).
        game.press(SOFT_RIGHT);
        waitFor("the main menu", 3000, () -> game.state() == 1 && game.page() == 0);

        // The driver is reassigned, so the @After step stops the restarted game.
        game = game.restart();
        game.skipIntro();
        assertEquals("the sound question, in Spanish", "\u00bfActivar sonido?", game.label(4));
        assertFalse((Boolean) game.get("Mid", "soundEnabled"));
        // Index 1: level 2 is unlocked.
        assertEquals(1, game.num("Mid", "unlockedLevels"));
        assertEquals(1500, ((int[]) game.get("Mid", "highScores"))[0]);
        game.toMainMenu();
        game.choose("Jugar");
        waitFor("the play page", 2000, () -> game.page() == 1);
        // Continue resumes at level 2, saved by the cheat win on level 1.
        game.choose("Continuar");
        waitFor("level 2", 5000, () -> game.state() == 2 && game.num("levelIndex") == 1);
    }
}
