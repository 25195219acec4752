package game;

// An overlay tile that is drawn again over the cars, at world pixel position (x, y).
public final class RoadObject {
    public short tile;
    public int x;
    public int y;

    // The row comes before the column, as the caller passes them.
    public RoadObject(RaceCanvas owner, int y, int x, short tile) {
        this.y = y;
        this.x = x;
        this.tile = tile;
    }
}
