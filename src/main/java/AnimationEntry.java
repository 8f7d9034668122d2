/**
 * One named entry in a StatTable, holding a level, a max level, a count and its values.
 */
final class AnimationEntry {
    public String name;
    public byte level;
    public byte maxLevel;
    public int count;
    public short[] values;

    AnimationEntry(String name, byte maxLevel) {
        this.name = name;
        this.level = 1;
        this.maxLevel = maxLevel;
    }
}
