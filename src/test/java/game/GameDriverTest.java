package game;

import org.junit.After;

// A test that drives the game: it stops the game after each test and fails if the game printed an
// error.
public abstract class GameDriverTest {
    protected GameDriver game;

    @After
    public void end() throws Exception {
        if (game != null) {
            // Stop before asserting: a failed assertion would otherwise leave the game running.
            game.stop();
            game.assertNoErrors();
        }
    }
}
