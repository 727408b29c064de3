/*
 * Groups a Position, a HistoryTables, stop, check and mated flags, a ply counter, and start and
 * end times, created or zeroed here. The kept Engine is passed to both constructors.
 */
package chess;

public final class Search {
    public Position position;
    public HistoryTables table;
    public boolean stopped;
    public boolean checked;
    public int ply;
    public boolean mated;
    public long startTime;
    public long endTime;
    private final Engine engine;

    public Search(Engine engine) {
        this.engine = engine;
        this.position = new Position(this.engine);
        this.table = new HistoryTables(this.engine);
        this.stopped = this.checked = false;
        this.ply = 0;
        this.mated = false;
        this.startTime = this.endTime = 0L;
    }
}
