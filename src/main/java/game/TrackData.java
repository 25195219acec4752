package game;

/**
 * Static tables for the in-race messages. A route is a short list of lines shown one at a time;
 * each line is {speaker, label}, where speaker indexes RaceCanvas.characterIndex and label indexes
 * the language table (route lines use labels 154 and up). -1 means no message.
 */
public final class TrackData {

    // Speakers used: 5 coach, 11 friend, 14 mechanic, 18 marshal, 22 jeep driver / rival.
    // Routes 7, 14, 15, 16, 26 and 27 are started by number from the ring checks.
    public static final int[][][] routeTable = {
            {{5, 154}, {5, 155}, {14, 156}}, // 0: level 0 briefing (rings)
            {{22, 157}, {5, 158}}, // 1: level 1 briefing (gates vs jeep)
            {{14, 159}, {14, 160}}, // 2: level 2 briefing (collect)
            {{5, 161}, {5, 162}}, // 3: level 3 briefing (rings)
            {{22, 163}, {5, 164}}, // 4: level 4 briefing (gates vs jeep)
            {{11, 165}, {11, 166}}, // 5: level 5 briefing (rings)
            {{18, 167}, {5, 168}}, // 6: level 6 briefing (rings through the village)
            {{5, 169}, {5, 170}}, // 7: level 0: first ring passed
            {{14, 171}, {14, 172}}, // 8: level 7 briefing (collect)
            {{5, 173}, {5, 174}}, // 9: level 8 briefing (rings)
            {{11, 175}, {11, 176}}, // 10: level 9 briefing (collect)
            {{22, 177}, {5, 178}}, // 11: level 10 briefing (rival race)
            {{18, 179}, {5, 180}}, // 12: level 11 briefing (collect, final)
            {{5, 181}}, // 13: time up
            {{5, 182}}, // 14: level 3: ring 1 passed
            {{5, 183}}, // 15: level 3: ring 2 passed
            {{5, 184}}, // 16: level 3: ring 3 passed
            {{22, 185}, {5, 186}}, // 17: the jeep reached the finish first
            {{14, 187}}, // 18: car wrecked
            {{5, 188}}, // 19: rings level won
            {{22, 189}, {5, 190}}, // 20: gates level won (jeep beaten)
            {{14, 191}}, // 21: collect level won
            {{22, 192}, {5, 193}}, // 22: rival race won
            {{18, 194}}, // 23: final level won
            {{22, 195}}, // 24: rival race: time up
            {{22, 196}}, // 25: rival race: car wrecked
            {{18, 197}}, // 26: level 6: first ring passed
            {{5, 198}}  // 27: level 6: ring 2 to 4 passed
    };

    /** Per level: briefing route shown during the countdown. */
    public static final int[] briefingRoutes = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12};

    /** Per level: route when the time runs out, or (kind 2) when the jeep reaches the finish first. */
    public static final int[] lossRoutes = {13, 17, 13, 13, 17, 13, 13, 13, 13, 13, 24, 13};

    /** Per level: route when the car's health reaches 0. */
    public static final int[] failCues = {18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 25, 18};

    /** Per level: route when the level is won (by kind: 3 rings, 2 gates, 0 collect, 4 rival). */
    public static final int[] winRoutes = {19, 20, 21, 19, 20, 19, 19, 21, 19, 21, 22, 23};

    /**
     * Holds only static tables, so it is never instantiated. The four per-level tables each hold
     * 12 entries, one for each level from 0 to 11. Every entry must be a valid index into
     * routeTable (0 to 27), and every label in routeTable must exist in the language table. A new
     * level needs one entry in each of the four tables.
     */
    private TrackData() {
    }
}
