/*
 * Holds stop and ponder flags, both false, alpha and beta both at 10000, and a zero start time.
 */
package chess;

public final class SearchWindow {
    public boolean stopped;
    public boolean pondering;
    public int alpha;
    public int beta;
    public long startTime;

    public SearchWindow(Engine engine) {
        this.stopped = this.pondering = false;
        this.alpha = 10000;
        this.beta = 10000;
        this.startTime = 0L;
    }
}
