/*
 * Unit tests for the racing game's rules: menu layout and page stack, language and map parsing,
 * tile sampling, camera, traffic, checkpoints, number and text helpers, high scores, record
 * stores, the key queue, dialogs, animations, music reloading and text wrapping. All tests share
 * one game instance, started once before them and checked for errors once after them. Tests do not
 * reset it between runs, so each test first puts in place the state it reads, for example by
 * loading a level, opening a menu page or emptying the traffic slots. Fields and methods are
 * reached by name through GameDriver's set, get, num, call and callStatic.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the other tests rest on, each test a fault it would catch. They call the game's own code
 * in a game that was started to its main menu and then stopped, so that nothing runs beside
 * them; KeyMap, TextRenderer, Sprite and CarEngine, which need no canvas, are used directly.
 */
public class RulesTest {
    /**
     * The single game every test reads and changes, so no test may count on another test's
     * leftovers or on running first.
     */
    private static GameDriver game;

    /**
     * The runner thread's name before it is renamed, kept so that noErrors can give it back.
     */
    private static String threadName;

    @BeforeClass
    public static void startAndStop() throws Exception {
        game = start();
        game.toMainMenu();
        game.stop();
        // So named, a thread that repaints gets painted at once, instead of waiting for the
        // stopped game's event thread.
        threadName = Thread.currentThread().getName();
        Thread.currentThread().setName("event-thread");
    }

    @AfterClass
    public static void noErrors() {
        // Restores the name first, so the thread leaves this class as it came in even when the
        // error check below fails.
        Thread.currentThread().setName(threadName);
        game.assertNoErrors();
    }

    // Starts a race of the level as the game does, on its map (the countdown is not run).
    private static void race(int level) throws Exception {
        game.set("levelIndex", level);
        int track = ((int[]) game.get("levelTrackIds"))[level];
        if (game.num("trackIndex") != track) {
            game.call("clearLevelData");
            game.call("loadLevel", track);
        }
        game.call("loadAndStartRace");
    }

    // Places the car (whole pixels) as a race would have it there.
    private static void place(int x, int y, int heading, int speed) throws Exception {
        game.callStatic("CarEngine", "place", x, y, heading, speed);
    }

    /**
     * Reads an int field by reflection, through GameDriver's field helper, on the object's own
     * runtime class.
     */
    private static int intField(Object o, String name) throws Exception {
        return field(o.getClass(), name).getInt(o);
    }

    // y of the cursor row's top, from the list's scroll offset.
    private static int cursorTop() throws Exception {
        // Adds the measured height of the rows before the cursor row to the scrolled y of row 0.
        return game.num("firstRowY") + (Integer) game.call("measureRows", game.num("selectedRow") - 1, true);
    }

    @Test
    public void menuFitsCentredOrScrollsWithTheCursor() throws Exception {
        // Opens page 0 with 17 as its second argument, the same call that later empties the page
        // stack as the main menu.
        game.call("changeMenuPage", (byte) 0, (byte) 17);
        // boxWidth is the list box's top, boxRows its height; lastKey is row 0's y.
        int top = game.num("clipY"), height = game.num("clipHeight");
        // Six title-font rows plus five 8 px gaps; with a 16 px line height that is 96 + 40 = 136,
        // and in a 200 px clip row 0 would sit 32 px below its top.
        int content = 6 * intField(game.get("titleFont"), "lineHeight") + 5 * 8;
        assertEquals(top + (height - content) / 2, game.num("firstRowY"));
        // With the list centred, every one of the six rows is visible.
        assertEquals(0, game.num("firstVisible"));
        assertEquals(5, game.num("lastVisible"));

        // 30 rows of 12 px, 8 px apart, in a box 100 px high: whole rows only, and the cursor row
        // always inside the box.
        game.call("setupUniformList", 0, new int[] {0, 20, 176, 100}, 30, 12, 8, true, 0, 0, -1, null);
        top = game.num("clipY");
        height = game.num("clipHeight");
        // Seventy-two px is four whole 12 px rows and the three 8 px gaps between them (48 + 24).
        assertEquals(72, height);
        assertEquals(top, game.num("firstRowY"));
        // Key 0 moves the cursor down (it takes row 0 to row 1 in the stack test); 45 presses each
        // way are more than the 30 rows, so the ends of the list are reached too.
        for (int key = 0; key < 2; key++) {
            for (int i = 0; i < 45; i++) {
                game.call("moveSelection", key);
                int y = cursorTop();
                // The whole 12 px cursor row must lie between the clip's top and bottom after
                // every single move.
                assertTrue("row " + game.num("selectedRow") + " at " + y, y >= top && y + 12 <= top + height);
            }
        }
    }

    @Test
    public void menuPagesStackAndRestoreTheirCursor() throws Exception {
        // Page 0 empties the stack; each later page pushes the one it leaves, so here page 0 and
        // then page 2 are pushed, each with its cursor on row 1.
        game.call("changeMenuPage", (byte) 0, (byte) 17);
        game.call("moveSelection", 0);
        game.call("changeMenuPage", (byte) 2, (byte) 5);
        game.call("moveSelection", 0);
        game.call("changeMenuPage", (byte) 4, (byte) 5);
        assertEquals(1, game.num("stateStackTop"));
        // Each restore pops one page and brings back the row its cursor was on.
        game.call("restoreMenuState");
        assertEquals(2, game.page());
        assertEquals(1, game.num("selectedRow"));
        game.call("restoreMenuState");
        assertEquals(0, game.page());
        assertEquals(1, game.num("selectedRow"));
        assertEquals(-1, game.num("stateStackTop"));
        // The main menu empties the stack, which holds ten pages at most.
        game.call("changeMenuPage", (byte) 2, (byte) 5);
        game.call("changeMenuPage", (byte) 0, (byte) 17);
        assertEquals(-1, game.num("stateStackTop"));
        // Twelve pushes alternating pages 2 and 6 leave the top at 9: the stack keeps ten pages
        // and drops the rest.
        for (int i = 0; i < 12; i++) {
            game.call("changeMenuPage", (byte) (i % 2 == 0 ? 2 : 6), (byte) 5);
        }
        assertEquals(9, game.num("stateStackTop"));
    }

    @Test
    public void languageFilesParseIntoLabels() throws Exception {
        // Each language file parses to a string array with one label per index, so both languages
        // must have the same count.
        String[] en = (String[]) game.call("loadStringTable", "langen.dat");
        String[] es = (String[]) game.call("loadStringTable", "langes.dat");
        assertEquals(199, en.length);
        assertEquals(en.length, es.length);
        assertEquals("Main menu", en[0]);
        assertEquals("\u00bfActivar sonido?", es[4]);
        // A label may hold line breaks, here in the controls help.
        assertEquals("5 / Fire: accelerate\n0: reverse\n", en[34].substring(0, 32));
        for (String s : en) {
            // No carriage return or caret is left in any parsed label.
            assertFalse(s, s.contains("\r") || s.contains("^"));
        }
        // A language file that does not exist gives null rather than an exception.
        assertNull(game.call("loadStringTable", "langxx.dat"));
    }

    @Test
    public void mapsParseIntoConsistentLayers() throws Exception {
        // Width and height in blocks of each of the four tracks; track 0 is 13 by 6.
        int[] columns = {13, 4, 3, 3}, rows = {6, 4, 3, 5};
        int[] trackOf = (int[]) game.get("levelTrackIds");
        for (int t = 0; t < 4; t++) {
            game.call("loadLevel", t);
            short[] tiles = (short[]) game.get("tileMap");
            short[][] blocks = (short[][]) game.get("groundBlocks");
            short[][] ground = (short[][]) game.get("groundChunks");
            short[][] extras = (short[][]) game.get("overlayBlocks");
            short[][] decor = (short[][]) game.get("overlayChunks");
            byte[][] objects = (byte[][]) game.get("tileObjects");
            // The tile map holds one block index per map block, each a valid index into
            // groundBlocks.
            assertEquals(columns[t] * rows[t], tiles.length);
            for (short b : tiles) {
                assertTrue(b >= 0 && b < blocks.length);
            }
            for (int b = 0; b < blocks.length; b++) {
                // Each block's object data is a whole number of 7-byte records.
                assertEquals(0, objects[b].length % 7);
                for (short g : blocks[b]) {
                    // Only the low nine bits of a ground entry are checked as a chunk index.
                    assertTrue((g & 511) < ground.length);
                }
            }
            for (short o : (short[]) game.get("overlayMap")) {
                // Overlay ids are checked with <=, so an id may equal the number of overlay
                // blocks.
                assertTrue((o & 511) <= extras.length);
            }
            for (short[] e : extras) {
                for (short d : e) {
                    assertTrue((d & 511) <= decor.length);
                }
            }
            // Every level of the track starts on the road; every map-change zone leads elsewhere.
            int[] starts = (int[]) game.get("startPositions");
            for (int level = 0; level < 12; level++) {
                if (trackOf[level] == t) {
                    // Start positions take three ints per level, x and y first; surface 0 on layer
                    // 2 is road.
                    assertEquals("level " + level, 0, sample(starts[level * 3], starts[level * 3 + 1], 2));
                }
            }
            int[] zones = (int[]) game.get("spawnTable");
            assertTrue(game.num("zoneCount") > 0);
            for (int i = 0; i < game.num("zoneCount"); i++) {
                // Zones take four ints each; bits 8 to 11 of the third name the target track, so
                // 0x0230 leads to track 2.
                int target = zones[i * 4 + 2] >> 8 & 15;
                assertTrue(target < 4 && target != t);
            }
        }
    }

    private static int sample(int x, int y, int layer) throws Exception {
        // sampleTile returns a Short, unboxed here to int.
        return (Short) game.call("sampleTile", x, y, layer);
    }

    @Test
    public void sampleTileReadsEachLayer() throws Exception {
        game.call("loadLevel", 0);
        byte[] surfaces = (byte[]) game.get("tileAttributes");
        // Road at the start of level 0, wall at the map's border.
        assertEquals(0, sample(504, 360, 2));
        assertEquals(5, sample(5, 5, 2));
        // Layer 2 is the surface attribute looked up by the low nine bits of the layer 0 tile.
        assertEquals(surfaces[sample(504, 360, 0) & 511], sample(504, 360, 2));
        for (int layer = 0; layer < 4; layer++) {
            assertEquals("outside the map reads its edge", sample(0, 0, layer), sample(-30, -30, layer));
        }
        assertEquals(0, sample(504, 360, 1));
        // A layer past the last one reads -1.
        assertEquals(-1, sample(504, 360, 4));
        // Overlay decor: blocking blocks (id 1) read 2, overhead ones (id 2) read 1, flowers 0.
        int found = 0;
        // Samples a 12 px grid over the whole track 0 map, 13 by 6 blocks of 384 px (4992 by 2304
        // px).
        for (int y = 6; y < 2304; y += 12) {
            for (int x = 6; x < 4992; x += 12) {
                int id = sample(x, y, 1) & 511;
                if (id != 0) {
                    assertEquals(id == 1 ? 2 : id == 2 ? 1 : 0, sample(x, y, 3));
                    found |= id == 1 ? 1 : id == 2 ? 2 : 4;
                }
            }
        }
        // Bits 1, 2 and 4 together make 7, so all three kinds of decor must occur somewhere on the
        // map.
        assertEquals(7, found);
    }

    @Test
    public void cameraFollowsTheCarInsideTheMap() throws Exception {
        game.call("loadLevel", 0);
        // The array is read once; updateCamera writes into it, so the asserts below see each new
        // position.
        int[] camera = (int[]) game.get("cameraPos");
        game.callStatic("CarEngine", "place", 10, 10, 0, 0);
        game.call("updateCamera", true);
        // Near the top-left corner the 16.16 camera is held at 0 rather than going negative.
        assertArrayEquals(new int[] {0, 0}, camera);
        game.callStatic("CarEngine", "place", 4990, 2300, 0, 0);
        game.call("updateCamera", true);
        // At the far corner it stops at the map size less a 180 px view on each axis.
        assertArrayEquals(new int[] {(4992 - 180) << 16, (2304 - 180) << 16}, camera);
        game.callStatic("CarEngine", "place", 2000, 1000, 0, 0);
        game.call("updateCamera", true);
        // Away from the edges the car sits 90 px from the camera's corner, half the 180 px view:
        // 2000 - 90 = 1910.
        assertArrayEquals(new int[] {1910 << 16, 910 << 16}, camera);
        // Without a snap it moves at most 12 px a step.
        game.callStatic("CarEngine", "place", 2100, 900, 0, 0);
        game.call("updateCamera", false);
        // The target is (2010, 810), 100 px from (1910, 910) on each axis, so the camera moves 12
        // px toward it: x to 1922, y to 898.
        assertArrayEquals(new int[] {1922 << 16, 898 << 16}, camera);
    }

    // Traffic slots: x, y (16.16) and a state word (-1 free) per car.
    private static int[] emptyTraffic(int playerX, int playerY) throws Exception {
        // Filling with -1 frees every slot; the count is set to match.
        int[] cars = (int[]) game.get("trafficCars");
        java.util.Arrays.fill(cars, -1);
        game.set("trafficCount", 0);
        place(playerX, playerY, 0, 0);
        // The car's block as row × 13 + column with 384 px blocks; (2020, 868) gives 2 × 13 + 5 =
        // 31.
        game.set("playerCell", playerY / 384 * 13 + playerX / 384);
        return cars;
    }

    private static void car(int[] cars, int slot, int x, int y, int direction) {
        cars[slot * 3] = x << 16;
        cars[slot * 3 + 1] = y << 16;
        // The direction goes in the low bits with the top 16 bits set, so for directions 0 to 7
        // the word is never -1, the free mark.
        cars[slot * 3 + 2] = direction | 0xffff0000;
    }

    @Test
    public void trafficSpawnsOnRoadsAroundTheCarAndIsDroppedBehindIt() throws Exception {
        race(0);
        // The player sits 100 px into block (5, 2).
        int[] cars = emptyTraffic(5 * 384 + 100, 2 * 384 + 100);
        int n = 0;
        for (int i = 0; i < 100 && n == 0; i++) {
            // Cleared before every call so that it never equals the car's cell, 31, when
            // updateTraffic runs; up to 100 calls are made until at least one car appears.
            game.set("playerCell", -1);
            game.call("updateTraffic");
            for (int slot = 0; slot < 15; slot++) {
                n += cars[slot * 3 + 2] != -1 ? 1 : 0;
            }
        }
        assertTrue(n > 0);
        assertEquals(n, game.num("trafficCount"));
        for (int slot = 0; slot < 15; slot++) {
            if (cars[slot * 3 + 2] != -1) {
                int x = cars[slot * 3] >> 16, y = cars[slot * 3 + 1] >> 16;
                // Each spawned car is in one of the eight blocks around the player's, never in the
                // player's own block.
                assertTrue("next to the car's block", Math.abs(x / 384 - 5) <= 1 && Math.abs(y / 384 - 2) <= 1
                        && (x / 384 != 5 || y / 384 != 2));
                assertEquals("on the road", 0, sample(x, y, 2));
            }
        }
        // Three blocks on, all of them are dropped.
        place(8 * 384 + 100, 2 * 384 + 100, 0, 0);
        game.call("updateTraffic");
        for (int slot = 0; slot < 15; slot++) {
            if (cars[slot * 3 + 2] != -1) {
                assertTrue(Math.abs((cars[slot * 3] >> 16) / 384 - 8) <= 1);
            }
        }
    }

    @Test
    public void trafficTurnsAtJunctionsOnlyToOpenExits() throws Exception {
        race(0);
        short[] tiles = (short[]) game.get("tileMap");
        byte[][] objects = (byte[][]) game.get("tileObjects");
        // The first junction with two or more exits, in block (1, 0) onwards.
        int jx = 0, jy = 0, exits = 0;
        // Starts at block 1; an object record holds x and y as high and low bytes, its kind in the
        // low nibble of byte 4 and the exits in byte 5.
        for (int b = 1; b < tiles.length && exits == 0; b++) {
            byte[] o = objects[tiles[b]];
            for (int i = 0; i < o.length; i += 7) {
                // Kind 2 with at least two of bits 0, 2, 4 and 6 set, the even directions that
                // mask 0x55 keeps.
                if ((o[i + 4] & 15) == 2 && Integer.bitCount(o[i + 5] & 0x55) >= 2) {
                    // The block's column times 384 plus a 16-bit offset, its low byte read
                    // unsigned.
                    jx = b % 13 * 384 + (o[i] << 8) + (o[i + 1] & 255);
                    jy = b / 13 * 384 + (o[i + 2] << 8) + (o[i + 3] & 255);
                    exits = o[i + 5] & 0x55;
                    break;
                }
            }
        }
        assertTrue(exits != 0);
        // Traffic is stepped with raceState at 1, as in the stopping test.
        game.set("raceState", 1);
        for (int trial = 0; trial < 10; trial++) {
            int[] cars = emptyTraffic(jx + 150, jy + 150);
            int in = Integer.numberOfTrailingZeros(exits);
            // The car starts five px back from the junction along direction in × 45°; sin and cos
            // scaled by 1024 and shifted by 10 give -1, 0 or 1, so in = 2 puts it at (jx - 5, jy).
            car(cars, 0, jx - 5 * (int) (RaceCanvas.sin(in * 45) >> 10), jy + 5 * (int) (RaceCanvas.cos(in * 45) >> 10), in);
            game.call("updateTraffic");
            // Bits 3 to 5 of the state word count the turning steps left; with eight directions
            // the short way is at most four.
            int steps = cars[2] >> 3 & 7;
            assertTrue("turns the short way", steps <= 4);
            for (int i = 0; i < steps; i++) {
                game.call("updateTraffic");
            }
            // After the turn the low three bits are the new direction, which must be one of the
            // junction's exits.
            int out = cars[2] & 7;
            assertTrue("exit " + out + " of " + exits, (exits >> out & 1) == 1);
        }
    }

    @Test
    public void trafficStopsBehindCarsAndThePlayer() throws Exception {
        race(0);
        game.set("raceState", 1);
        // All three cars head in direction 2, at 1000, 1020 and 1500, with the player at 1512.
        int[] cars = emptyTraffic(1512, 360);
        car(cars, 0, 1000, 360, 2);
        car(cars, 1, 1020, 360, 2);
        car(cars, 2, 1500, 360, 2);
        game.call("updateTraffic");
        // A free car moves 5 px per call: the car at 1000 is within 20 px of the one ahead and
        // stays, the one at 1020 moves to 1025, and the one at 1500, 12 px behind the player,
        // stays.
        assertEquals("held behind the car ahead", 1000, cars[0] >> 16);
        assertEquals(1025, cars[3] >> 16);
        assertEquals("held behind the player", 1500, cars[6] >> 16);
        // Just after a hit the player can be driven through.
        game.callStatic("CarEngine", "triggerEvent", 1, 2);
        game.call("updateTraffic");
        assertEquals(1505, cars[6] >> 16);
    }

    @Test
    public void gatesAndRingsCountOnlyInOrder() throws Exception {
        race(1);
        game.set("raceState", 1);
        int[] gates = (int[]) game.get("checkpointPositions");
        // Passing gate 1 first counts nothing, gate 0 then counts 1, gate 0 again adds nothing,
        // and gate 1 makes 2.
        int[] order = {1, 0, 0, 1};
        int[] expected = {0, 1, 1, 2};
        for (int i = 0; i < 4; i++) {
            // Positions are stored as 16.16 pairs, so shifting by 16 gives whole pixels.
            place(gates[order[i] * 2] >> 16, gates[order[i] * 2 + 1] >> 16, 90, 100);
            game.call("handleCollisions", 3);
            assertEquals("after gate " + order[i], expected[i], game.num("checkpoint"));
        }
        // Rings count in order too, and only when reversed through.
        race(0);
        game.set("raceState", 1);
        int[] rings = (int[]) game.get("checkpointPositions");
        // Ring 1 reversed comes out of order, ring 0 driven forward is not counted, and only ring
        // 0 and then ring 1 reversed count.
        int[] speeds = {-100, 100, -100, -100};
        int[] counted = {0, 0, 1, 2};
        for (int i = 0; i < 4; i++) {
            place(rings[order[i] * 2] >> 16, rings[order[i] * 2 + 1] >> 16, 270, speeds[i]);
            game.call("handleCollisions", 9);
            assertEquals("after ring " + order[i] + " at speed " + speeds[i], counted[i], game.num("checkpoint"));
        }
    }

    @Test
    public void sinFormatNumberAndReplace() throws Exception {
        assertEquals(0L, RaceCanvas.sin(0));
        // Angles are in degrees and results are scaled by 1024; the sine is symmetric about 90°,
        // negative angles are accepted, and an angle past 180° gives the negative of the angle
        // less 180°.
        assertEquals(511L, RaceCanvas.sin(30));
        assertEquals(1024L, RaceCanvas.sin(90));
        assertEquals(511L, RaceCanvas.sin(150));
        assertEquals(-RaceCanvas.sin(20), RaceCanvas.sin(200));
        assertEquals(-1024L, RaceCanvas.sin(270));
        assertEquals(-1024L, RaceCanvas.sin(-90));
        assertEquals(-1024L, RaceCanvas.cos(180));
        // Numbers are padded with leading zeros to the width, but a longer number is kept whole,
        // never cut.
        assertEquals("0042", game.call("formatNumber", 42, 4));
        assertEquals("0000000", game.call("formatNumber", 0, 7));
        assertEquals("123", game.call("formatNumber", 123, 2));
        // Every occurrence is replaced; an empty pattern leaves the text as it was.
        assertEquals("acbc", game.call("replace", "a$Xb$X", "$X", "c"));
        assertEquals("More games at:\nwww", game.call("replace", "More games at:\n$URL", "$URL", "www"));
        assertEquals("abc", game.call("replace", "abc", "", "x"));
    }

    @Test
    public void highScoreIsInsertedInRankAndSaved() throws Exception {
        int[] scores = (int[]) game.get("Mid", "highScores");
        // Fills the five-entry table in falling order before each insert.
        System.arraycopy(new int[] {500, 400, 300, 200, 100}, 0, scores, 0, 5);
        game.set("credits", 350);
        assertTrue((Boolean) game.call("recordHighScore"));
        // 350 goes in at index 2 and pushes the others down, so 100 falls off the end.
        assertArrayEquals(new int[] {500, 400, 350, 300, 200}, scores);
        assertEquals(2, game.num("highScoreRow"));
        // A tie ranks below the score it ties with; a low score is not kept.
        game.set("credits", 300);
        assertTrue((Boolean) game.call("recordHighScore"));
        // A tie goes in after the equal score: the second 300 takes index 4 and 200 is dropped.
        assertArrayEquals(new int[] {500, 400, 350, 300, 300}, scores);
        game.set("credits", 100);
        assertFalse((Boolean) game.call("recordHighScore"));
        // The scores record starts with a count byte and then holds the scores as ints, in rank
        // order.
        DataInputStream saved = read(game.record("scores"));
        assertEquals(5, saved.readByte());
        assertEquals(500, saved.readInt());
        assertEquals(400, saved.readInt());
        assertEquals(350, saved.readInt());
    }

    @Test
    public void progressAndSettingsRecordsRoundTrip() throws Exception {
        game.set("levelIndex", 7);
        game.set("credits", 9000);
        game.call("saveProgress");
        game.set("levelIndex", 0);
        game.set("credits", 0);
        game.call("loadProgress");
        assertEquals(7, game.num("levelIndex"));
        assertEquals(9000, game.num("credits"));
        // A short record starts over at level 0 and is written back whole.
        RecordStore store = game.rms.openRecordStore("sg", false);
        // Record 1 is cut to two bytes before loading again.
        store.setRecord(1, new byte[] {0, 0}, 0, 2);
        store.closeRecordStore();
        game.call("loadProgress");
        assertEquals(0, game.num("levelIndex"));
        // After the short record, the level falls back to 0 and the record is written again at its
        // full 8 bytes.
        assertEquals(8, game.record("sg").length);

        // Each setting is changed, saved, overwritten with another value and loaded back, so only
        // a value read from the record can pass.
        game.set("Mid", "languageIndex", 1);
        game.set("Mid", "soundEnabled", false);
        game.set("Mid", "unlockedLevels", 5);
        ((byte[]) game.get("Mid", "levelStates"))[2] = -1;
        game.callStatic("Mid", "saveSettings");
        game.set("Mid", "languageIndex", 0);
        game.set("Mid", "soundEnabled", true);
        game.set("Mid", "unlockedLevels", 0);
        ((byte[]) game.get("Mid", "levelStates"))[2] = 0;
        game.callStatic("Mid", "loadSettings");
        assertEquals(1, game.num("Mid", "languageIndex"));
        assertFalse((Boolean) game.get("Mid", "soundEnabled"));
        assertEquals(5, game.num("Mid", "unlockedLevels"));
        assertEquals(-1, ((byte[]) game.get("Mid", "levelStates"))[2]);
    }

    @Test
    public void keyQueueKeepsOrderAndDropsRepeatsAndOverflow() {
        // The keypad is static and shared, so it is reset first.
        KeyMap keys = RaceCanvas.keypad;
        keys.reset();
        keys.press(FIRE);
        keys.press(FIRE);
        keys.press('5');
        keys.press('A');
        keys.release(FIRE);
        keys.release(FIRE);
        keys.release(SOFT_LEFT);
        // The queue keeps the FIRE press (char 2, state 0), '5' and the FIRE release (state 1); a
        // repeated press, 'A', a second release and the release of a key never pressed add
        // nothing.
        assertEquals('\2', keys.nextChar());
        assertEquals(0, keys.state);
        assertEquals('5', keys.nextChar());
        assertEquals('\2', keys.nextChar());
        assertEquals(1, keys.state);
        assertFalse(keys.hasPending);
        // An empty queue gives char 0 with state -1.
        assertEquals(0, keys.nextChar());
        assertEquals(-1, keys.state);
        // A full queue drops what comes after; reset forgets held keys.
        for (int i = 0; i < 20; i++) {
            keys.press('0' + i % 10);
            keys.release('0' + i % 10);
        }
        int n = 0;
        while (keys.hasPending) {
            keys.nextChar();
            n++;
        }
        // The 20 press-and-release pairs are 40 events, but only 32 are queued.
        assertEquals(32, n);
        keys.press(UP);
        keys.reset();
        // A release after reset adds nothing, since reset dropped UP as held.
        keys.release(UP);
        assertFalse(keys.hasPending);
    }

    // Opens a dialog on the game's canvas, presses key, returns the answer.
    private static int answer(int kind, String body, int... keys) throws Exception {
        // A one-element array, so the thread's lambda can hand back the answer; it stays -1 if
        // show never returns.
        int[] result = {-1};
        Thread t = new Thread(() -> {
            try {
                result[0] = (Integer) game.callStatic("Dialog", "show", kind, 1, body.toCharArray(),
                        "Title".toCharArray(), game.get("fontWide"), game.canvas, 96);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Named so, the emulator paints at once instead of waiting for the stopped game's
            // event thread.
        }, "event-thread");
        // Pressed before the dialog exists; the dialog must not take it as an answer.
        game.call("keyPressed", FIRE);
        t.start();
        // Polls for up to 2000 ms until the canvas shows a dialog.
        waitFor("the dialog", 2000, () -> game.dialog() != null);
        Thread.sleep(50);
        assertTrue("a key pressed before it opened is dropped", t.isAlive());
        for (int key : keys) {
            game.call("keyPressed", key);
            game.call("keyReleased", key);
            // The pauses give the dialog's thread time to handle each key.
            Thread.sleep(50);
        }
        // Waits up to 2 s for show to return; the dialog must be gone from the canvas by then.
        t.join(2000);
        assertNull(game.dialog());
        return result[0];
    }

    @Test
    public void dialogAnswersYesOrNo() throws Exception {
        // Kind 1 asks yes or no: SOFT_RIGHT gives 0, SOFT_LEFT and '5' give 1; kind 0 is a plain
        // message.
        assertEquals(0, answer(1, "Quit?", SOFT_RIGHT));
        assertEquals(1, answer(1, "Quit?", SOFT_LEFT));
        assertEquals(1, answer(1, "Quit?", '5'));
        assertEquals("a message has no yes", 0, answer(0, "Hello", FIRE));
    }

    @Test
    public void longDialogScrollsWithinItsText() throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            body.append("line ").append(i).append('\n');
        }
        int[] offsets = new int[4];
        // This thread waits for the dialog that answer opens and sends its keys; answer gets no
        // keys of its own, and the closing FIRE comes from here.
        Thread keys = new Thread(() -> {
            try {
                waitFor("the dialog", 2000, () -> game.dialog() != null);
                Object dialog = game.dialog();
                int[] presses = {DOWN, UP, UP};
                for (int i = 0; i < 3; i++) {
                    game.call("keyPressed", presses[i]);
                    game.call("keyReleased", presses[i]);
                    Thread.sleep(60);
                    offsets[i] = intField(dialog, "scrollOffset");
                }
                // Sixty presses are more than the lines of text, so the text is scrolled to its
                // end.
                for (int i = 0; i < 60; i++) {
                    game.call("keyPressed", DOWN);
                    game.call("keyReleased", DOWN);
                    Thread.sleep(25);
                }
                offsets[3] = intField(dialog, "scrollOffset");
                game.call("keyPressed", FIRE);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        keys.start();
        answer(0, body.toString());
        keys.join();
        Object font = game.get("fontWide");
        int pitch = intField(font, "lineHeight") + intField(font, "lineSpacing");
        // One DOWN scrolls a single line pitch; UP returns to 0, and a second UP stays at 0.
        assertEquals(pitch, offsets[0]);
        assertEquals(0, offsets[1]);
        assertEquals(0, offsets[2]);
        // 40 lines in a box 179 px high.
        assertEquals(40 * pitch - 179, offsets[3]);
    }

    @Test
    public void oneShotAnimationsEndAndClearWhatTheyShow() throws Exception {
        // The second argument to the Sprite constructor is 0 here.
        Sprite crash = new Sprite(ResourceLoader.getInstance().loadBytes("crash.ajo"), 0);
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        // Animation 1 of crash.ajo (the bonus sparkle) lasts 480 ms in 3 steps.
        assertEquals(0, crash.drawAnimation(g, 1, 0, 88, 110, 0, false));
        assertEquals(2, crash.drawAnimation(g, 1, 479, 88, 110, 0, false));
        assertEquals(-1, crash.drawAnimation(g, 1, 480, 88, 110, 0, false));
        assertEquals(0, crash.drawAnimation(g, 1, 480, 88, 110, 0, true));

        // The car's sparkle plays once at its place, then is gone.
        RaceCanvas.crashSprite = crash;
        RaceCanvas.cameraPos = new int[2];
        RaceCanvas.gameTime = 1000;
        CarEngine.place(88, 62, 0, 0);
        CarEngine.triggerEvent(2, 0);
        int[] pixel = new int[1];
        // Drawn 100 ms in, then 600 ms in, after the 480 ms animation ended, and then 100 ms in
        // again: a blank last frame shows the effect was cleared, not just past its time.
        long[] times = {1100, 1600, 1100};
        boolean[] drawn = new boolean[3];
        for (int i = 0; i < 3; i++) {
            RaceCanvas.gameTime = times[i];
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            CarEngine.drawEffects(g);
            image.getRGB(pixel, 0, 1, 88, 110, 1, 1);
            drawn[i] = (pixel[0] & 0xFFFFFF) != 0;
        }
        assertTrue("playing", drawn[0]);
        assertFalse("ended", drawn[2]);

        // A picked-up item (-2) plays its pickup animation, which frees its slot at the end;
        // another item on the screen stays.
        race(3);
        place(1608, 1128, 90, 0);
        game.call("updateCamera", true);
        int[] items = (int[]) game.get("bonusPositions");
        java.util.Arrays.fill(items, -1);
        // Three ints a slot, x, y (16.16) and a state: slot 0 an item on screen (0), slot 1 a
        // picked-up item (-2).
        int[] item = {1580 << 16, 1100 << 16, 0, 1640 << 16, 1150 << 16, -2};
        System.arraycopy(item, 0, items, 0, 6);
        game.set("pickupType", 1);
        game.set("pickupTime", 0);
        // Set for painting and cleared afterwards; each paint moves the pickup on until pickupType
        // returns to -1, at most 20 frames.
        game.set("gameReady", true);
        for (int i = 0; i < 20 && game.num("pickupType") != -1; i++) {
            game.call("paint", g);
        }
        game.set("gameReady", false);
        assertEquals("the picked item's slot", -1, items[5]);
        assertEquals("the other item", 0, items[2]);
    }

    // A sound file already loaded keeps its id: the menu music, loaded again with the menu
    // assets after each race, does not add a player each time.
    @Test
    public void reloadedMusicKeepsItsPlayer() throws Exception {
        // Released and loaded twice, so the second load meets a sound that is already known.
        game.call("releaseMenuAssets");
        game.call("loadMenuAssets");
        int music = game.num("menuMusic");
        game.call("releaseMenuAssets");
        game.call("loadMenuAssets");
        assertEquals(music, game.num("menuMusic"));
    }

    @Test
    public void textWrapsAtSpacesLineBreaksAndLongWords() {
        TextRenderer font = TextRenderer.fromBytes(ResourceLoader.getInstance().loadBytes("smallfont_white.ajofont"));
        String text = "Start the engine and race across the desert";
        // Lines come back as start and end index pairs into the text.
        short[][] lines = font.wrapText(text.toCharArray(), 60);
        assertTrue(lines.length > 1);
        StringBuilder joined = new StringBuilder();
        for (short[] line : lines) {
            String s = text.substring(line[0], line[1]);
            assertFalse(s, s.startsWith(" ") || s.endsWith(" "));
            assertTrue(s, width(font, s) <= 60);
            joined.append(joined.length() > 0 ? " " : "").append(s);
        }
        // Joining the lines with single spaces gives the text back, so each break used up exactly
        // one space.
        assertEquals(text, joined.toString());
        // Two line breaks give three lines, one of them empty; empty text still gives one line.
        assertEquals(3, font.wrapText("a\n\nb".toCharArray(), 60).length);
        assertEquals(1, font.wrapText(new char[0], 60).length);
        // A word wider than 30 px is split so each piece fits.
        for (short[] line : font.wrapText("Supercalifragilistic".toCharArray(), 30)) {
            assertTrue(width(font, "Supercalifragilistic".substring(line[0], line[1])) <= 30);
        }
    }

    // Width of a line as the font draws it: the span of its glyph blocks.
    private static int width(TextRenderer font, String s) {
        // Draws on black and returns the rightmost lit column plus one, so spacing after the last
        // glyph does not count; widths of 200 px or more are not measured.
        Image image = Image.createImage(200, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 200, 20);
        font.drawString(g, s, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] row = new int[200];
        int right = 0;
        for (int y = 0; y < 20; y++) {
            image.getRGB(row, 0, 200, 0, y, 200, 1);
            for (int x = 0; x < 200; x++) {
                if ((row[x] & 0xFFFFFF) != 0) {
                    right = Math.max(right, x + 1);
                }
            }
        }
        return right;
    }
}
