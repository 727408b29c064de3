/*
 * Holds one public integer count that starts at zero.
 */
package chess;

public final class Tally {
    public int count;

    public Tally(Engine engine) {
        this.count = 0;
    }
}
