/**
 * Holds six AnimationEntry records indexed by entry id. Count, level and max level are read and
 * written per entry, and its values come from the shared static rows table, which must be filled
 * before getValue is called.
 */
public final class StatTable {
    public static short[][] rows;
    public byte state;
    public AnimationEntry[] entries;
    public byte currentIndex;

    StatTable(byte initialIndex, String[] entryNames, byte[] maxLevels) {
        this.state = 6;
        this.entries = new AnimationEntry[6];
        for (byte i = 0; i < 6; i++) {
            this.entries[i] = new AnimationEntry(entryNames[i], maxLevels[i]);
        }
        this.currentIndex = 0;
    }

    public final void setCount(byte entryId, int count) {
        this.entries[entryId].count = count;
    }

    public final int getCount(byte entryId) {
        return this.entries[entryId].count;
    }

    public final void setLevel(byte entryId, byte level) {
        this.entries[entryId].level = level;
    }

    public final byte getLevel(byte entryId) {
        return this.entries[entryId].level;
    }

    public final byte getMaxLevel(byte entryId) {
        return this.entries[entryId].maxLevel;
    }

    /**
     * Each call rebinds the entry's values to row entryId of rows. With max level 0, offset 0
     * reads values[1] and offset 1 reads values[3].
     */
    public final int getValue(byte entryId, byte offset) {
        this.entries[entryId].values = rows[entryId];
        if (offset == this.entries[entryId].maxLevel) {
            return this.entries[entryId].values[offset + 1];
        }
        return this.entries[entryId].values[offset + 2];
    }
}
