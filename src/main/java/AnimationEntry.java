/**
 * One named entry in a StatTable, holding a state, a flag, a count and animation frames.
 */
final class AnimationEntry {
    public String name;
    public byte state;
    public byte flag;
    public int count;
    public short[] frames;

    AnimationEntry(String name, byte flag) {
        this.name = name;
        this.state = (byte) 1;
        this.flag = flag;
    }
}
