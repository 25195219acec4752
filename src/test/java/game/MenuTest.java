package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

// The intro, the first start, the main menu, options, help and the dialogs.
public class MenuTest extends GameDriverTest {
    // The intro plays by itself, and a key skips the rest of it.
    @Test
    public void introRunsAndAKeySkipsIt() throws Exception {
        game = start();
        // The placeholder logo is a blue block in the middle of the screen.
        waitFor("the intro logo", 5000, () -> game.pixel(48, 130) == 0x2080C0);
        assertEquals(0, game.state());
        long pressed = System.currentTimeMillis();
        game.press(FIRE);
        waitFor("the menu", 2000, () -> game.state() == 1);
        // The whole intro lasts over 6 s.
        assertTrue(System.currentTimeMillis() - pressed < 2000);
        // Step 8 is the end of the intro, reached by the skip.
        assertEquals(8, game.num("introStep"));
    }

    // The first start asks the language and the sound, shows the title, then the main menu;
    // a later start knows the language and goes straight to the sound question.
    @Test
    public void firstStartAsksLanguageAndSoundLaterStartRemembers() throws Exception {
        game = start();
        game.skipIntro();
        // Page 3, the language list, is shown on a first start only.
        assertEquals(3, game.page());
        assertEquals(Arrays.asList("English", "Espa\u00f1ol"), game.rows());
        game.choose("Espa\u00f1ol");
        waitFor("the sound question", 2000, () -> game.page() == 4);
        // Label 4, the sound question, is already in Spanish.
        assertEquals("\u00bfActivar sonido?", game.label(4));
        game.choose("No");
        waitFor("the title", 3000, () -> game.state() == 5);
        assertFalse((Boolean) game.get("Mid", "soundEnabled"));
        game.press(FIRE);
        waitFor("the main menu", 3000, () -> game.state() == 1 && game.page() == 0);
        // The first main menu row, now in Spanish.
        assertEquals("Jugar", game.rows().get(0));

        game = game.restart();
        game.skipIntro();
        // The language is known, so the start opens the sound page (4), not the language page (3).
        assertEquals(4, game.page());
        assertEquals(1, game.num("Mid", "languageIndex"));
        // Label 11, the Play row, loads in Spanish.
        assertEquals("Jugar", game.label(11));
        assertFalse((Boolean) game.get("Mid", "soundEnabled"));
    }

    // Up and down move the cursor round the main menu, fire opens a page, the right soft key
    // goes back; exit asks first, and yes ends the MIDlet.
    @Test
    public void mainMenuMovesSelectsAndExitsAfterConfirm() throws Exception {
        game = start();
        game.toMainMenu();
        assertEquals(Arrays.asList("Play", "Options", "High scores", "More games", "Help", "About"), game.rows());
        assertEquals(0, game.num("selectedRow"));
        game.press(DOWN);
        assertEquals(1, game.num("selectedRow"));
        // From row 1, the first up goes to row 0 and the second wraps to row 5.
        game.press(UP);
        game.press(UP);
        assertEquals("wraps to the last row", 5, game.num("selectedRow"));
        // Down from the last row wraps back to row 0.
        game.press(DOWN);
        assertEquals(0, game.num("selectedRow"));
        game.choose("Options");
        waitFor("the options", 2000, () -> game.page() == 2);
        game.press(SOFT_RIGHT);
        waitFor("back to the main menu", 2000, () -> game.page() == 0);
        // The main menu keeps row 1, where Options was chosen.
        assertEquals("cursor kept", 1, game.num("selectedRow"));

        // The right soft key on the main menu asks to exit.
        game.press(SOFT_RIGHT);
        waitFor("the exit question", 2000, () -> game.dialog() != null);
        assertEquals("Exit the game?", game.dialogText());
        // The right soft key answers no.
        game.press(SOFT_RIGHT);
        waitFor("the question closed", 2000, () -> game.dialog() == null);
        assertEquals(0, game.page());
        // A no leaves the game running.
        assertTrue((Boolean) game.get("gameReady"));

        game.press(SOFT_RIGHT);
        waitFor("the exit question", 2000, () -> game.dialog() != null);
        // The left soft key answers yes.
        game.press(SOFT_LEFT);
        waitFor("the MIDlet to end", 3000, () -> (Boolean) game.get("Mid", "destroyed"));
        assertNotNull("settings saved on exit", game.record("settings"));
    }

    // Options: the sound question sets the sound and comes back; a new language renames the
    // menus at once and is saved.
    @Test
    public void optionsSetSoundAndLanguage() throws Exception {
        game = start();
        game.toMainMenu();
        game.choose("Options");
        waitFor("the options", 2000, () -> game.page() == 2);
        game.choose("Sound");
        waitFor("the sound question", 2000, () -> game.page() == 4);
        game.choose("Yes");
        // From the options the answer returns there, not to the title as on a first start.
        waitFor("back to the options", 2000, () -> game.page() == 2);
        assertTrue((Boolean) game.get("Mid", "soundEnabled"));
        game.choose("Sound");
        waitFor("the sound question", 2000, () -> game.page() == 4);
        game.choose("No");
        waitFor("back to the options", 2000, () -> game.page() == 2);
        assertFalse((Boolean) game.get("Mid", "soundEnabled"));

        game.choose("Language");
        waitFor("the languages", 2000, () -> game.page() == 3);
        game.choose("Espa\u00f1ol");
        waitFor("back to the options", 2000, () -> game.page() == 2);
        // The rows are renamed without leaving the page.
        assertEquals(Arrays.asList("Sonido", "Idioma"), game.rows());
        DataInputStream settings = read(game.record("settings"));
        // The settings record holds the language index as an int, then the sound flag.
        assertEquals(1, settings.readInt());
        assertFalse(settings.readBoolean());
    }

    // Help: the controls and how-to-play texts, the power-up list; about and more games.
    @Test
    public void helpPagesItemsAboutAndMoreGames() throws Exception {
        game = start();
        game.toMainMenu();
        game.choose("Help");
        waitFor("the help page", 2000, () -> game.page() == 6);
        game.choose("Controls");
        waitFor("the controls", 2000, () -> game.dialog() != null);
        assertTrue(game.dialogText().startsWith("5 / Fire: accelerate\n0: reverse"));
        // Fire closes a text dialog.
        game.press(FIRE);
        waitFor("closed", 2000, () -> game.dialog() == null);
        game.choose("How to play");
        waitFor("how to play", 2000, () -> game.dialog() != null);
        assertTrue(game.dialogText().startsWith("Win races"));
        // The left soft key closes it too, and the help page stays.
        game.press(SOFT_LEFT);
        waitFor("closed", 2000, () -> game.dialog() == null);
        assertEquals(6, game.page());

        game.choose("Items");
        waitFor("the power-up list", 2000, () -> game.page() == 9);
        assertEquals(4, ((short[]) game.get("commandMap")).length);
        // The page is drawn on black, with the turbo icon left of its text.
        assertEquals(0, game.pixel(2, 100));
        game.press(SOFT_RIGHT);
        waitFor("back to help", 2000, () -> game.page() == 6);
        game.press(SOFT_RIGHT);
        waitFor("back to the main menu", 2000, () -> game.page() == 0);

        game.choose("About");
        waitFor("about", 2000, () -> game.dialog() != null);
        assertTrue(game.dialogText(), game.dialogText().contains("V.1.0"));
        game.press(FIRE);
        waitFor("closed", 2000, () -> game.dialog() == null);
        game.choose("More games");
        waitFor("more games", 2000, () -> game.dialog() != null);
        assertEquals("More games at:\n", game.dialogText());
        game.press(FIRE);
        // Closing returns to the main menu, page 0.
        waitFor("back to the main menu", 2000, () -> game.dialog() == null && game.page() == 0);
    }
}
