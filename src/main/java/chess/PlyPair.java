/*
 * Holds an array of exactly two SearchSlots, each built with this object's Engine.
 */
package chess;

public final class PlyPair {
    public SearchSlots[] plies;
    private final Engine engine;

    public PlyPair(Engine engine) {
        this.engine = engine;
        plies = new SearchSlots[]{new SearchSlots(this.engine), new SearchSlots(this.engine)};
    }
}
