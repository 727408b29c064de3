/*
 * Holds ply, score, count and elapsed values at zero, and three zero-filled two-element arrays:
 * bounds, scores and flags.
 */
package chess;

public final class SearchState {
    public int ply;
    public int score;
    public int count;
    public int[] bounds;
    public int[] scores;
    public int[] flags;
    public int elapsed;

    public SearchState(Engine engine) {
        this.ply = 0;
        this.score = 0;
        this.count = 0;
        this.bounds = new int[2];
        this.scores = new int[2];
        this.flags = new int[2];
        this.elapsed = 0;
    }
}
