/*
 * Holds a count and a 15-element history array, both starting at zero.
 */
package chess;

public class SearchSlots {
    public int count;
    public int[] history;

    public SearchSlots(Engine engine) {
        this.count = 0;
        this.history = new int[15];
    }
}
