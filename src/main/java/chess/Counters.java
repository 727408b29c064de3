/*
 * Holds a public value and two three-element integer arrays, white and black, all zero.
 */
package chess;

public final class Counters {
    public int value;
    public int[] white;
    public int[] black;

    public Counters(Engine engine) {
        this.value = 0;
        this.white = new int[]{0, 0, 0};
        this.black = new int[]{0, 0, 0};
    }
}
