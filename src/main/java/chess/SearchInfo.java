/*
 * Holds counters for nodes, depth, maximum depth, checks, quiescence and cutoffs, all zero, plus
 * two-element killer and counter move arrays.
 */
package chess;

public final class SearchInfo {
    public int nodes;
    public int depth;
    public int maxDepth;
    public int[] killerMoves;
    public int[] counterMoves;
    public int checks;
    public int quiescence;
    public int cutoffs;

    public SearchInfo(Engine engine) {
        this.nodes = 0;
        this.depth = 0;
        this.maxDepth = 0;
        this.killerMoves = new int[2];
        this.counterMoves = new int[2];
        this.checks = 0;
        this.quiescence = 0;
        this.cutoffs = 0;
    }
}
