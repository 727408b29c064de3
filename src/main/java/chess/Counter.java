/*
 * Holds one public, mutable integer count that starts at zero.
 */
package chess;

public final class Counter {
    public int count;

    public Counter(Engine engine) {
        this.count = 0;
    }
}
