/**
 * Marks a class that the engine ticks; Game's methods are all static, so it declares nothing.
 */
public interface Tickable {
}
