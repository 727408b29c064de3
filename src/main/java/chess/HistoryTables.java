/*
 * Holds a count and two 256-element integer tables, scores and counts, all zero.
 */
package chess;

public final class HistoryTables {
    public int count;
    public int[] scores;
    public int[] counts;

    public HistoryTables(Engine engine) {
        this.count = 0;
        this.scores = new int[256];
        this.counts = new int[256];
    }
}
