/*
 * Groups a position, a hash entry, node and depth counters, and start and stop times, all created
 * or zeroed here. The kept Engine is passed to the Position and HashEntry constructors.
 */
package chess;

public final class Game {
    public Position position;
    public HashEntry hash;
    public int nodes;
    public int depth;
    public int selDepth;
    public int quiescence;
    public long startTime;
    public long stopTime;
    private final Engine engine;

    public Game(Engine engine) {
        this.engine = engine;
        this.position = new Position(this.engine);
        this.hash = new HashEntry(this.engine);
        this.nodes = this.depth = this.selDepth = this.quiescence = 0;
        this.startTime = this.stopTime = 0L;
    }
}
