/*
 * Holds integer fields from, to, piece and captured, plus a 256-element history array, all
 * starting at zero.
 */
package chess;

public final class Killers {
    public int from;
    public int to;
    public int piece;
    public int captured;
    public int[] history;

    public Killers(Engine engine) {
        this.from = 0;
        this.to = 0;
        this.piece = 0;
        this.captured = 0;
        this.history = new int[256];
    }
}
