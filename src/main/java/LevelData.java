/**
 * Static tables: the tile set of each level 1..6, and for each of the six stats the row that
 * StatTable.getValue reads: mp cost, cool-down in ms, then the value at levels 1, 2 and 3.
 */
public final class LevelData {
    public static final int[] loadModes = {1, 1, 2, 1, 2, 2};

    public static final short[][] statRows = {
        {0, 0, 10, 15, 20},
        {0, 0, 1, 2, 3},
        {10, 1000, 12, 18, 25},
        {25, 5000, 20, 30, 40},
        {30, 6000, 15, 25, 35},
        {50, 10000, 60, 100, 0},
    };
}
