/*
 * Holds two public strings, first and second, both starting empty.
 */
package chess;

public final class TextPair {
    public String first;
    public String second;

    public TextPair(Engine engine) {
        this.first = "";
        this.second = "";
    }
}
