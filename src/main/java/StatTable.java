/**
 * Holds six AnimationEntry records indexed by entry id. Count, state and flag are read and written
 * per entry, and frame values come from the shared static animations table, which must be filled
 * before getFrameValue is called.
 */
public final class StatTable {
    public static short[][] animations;
    public byte state;
    public AnimationEntry[] entries;
    public byte currentIndex;

    StatTable(byte initialIndex, String[] entryNames, byte[] indices) {
        this.state = (byte) 6;
        this.entries = new AnimationEntry[6];
        for (byte i = 0; i < 6; i = (byte) (i + 1)) {
            this.entries[i] = new AnimationEntry(entryNames[i], indices[i]);
        }
        this.currentIndex = (byte) 0;
    }

    public final void setCount(byte entryId, int count) {
        this.entries[entryId].count = count;
    }

    public final int getCount(byte entryId) {
        return this.entries[entryId].count;
    }

    public final void setState(byte entryId, byte state) {
        this.entries[entryId].state = state;
    }

    public final byte getState(byte entryId) {
        return this.entries[entryId].state;
    }

    public final byte getFlag(byte entryId) {
        return this.entries[entryId].flag;
    }

    /**
     * Each call rebinds the entry's frames to row entryId of animations. With flag 0, offset 0
     * reads frames[1] and offset 1 reads frames[3].
     */
    public final int getFrameValue(byte entryId, byte offset) {
        this.entries[entryId].frames = animations[entryId];
        if (offset == this.entries[entryId].flag) {
            return this.entries[entryId].frames[offset + 1];
        }
        return this.entries[entryId].frames[offset + 2];
    }
}
