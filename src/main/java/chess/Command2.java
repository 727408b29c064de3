/*
 * Holds one public, mutable text field, set empty by the constructor.
 */
package chess;

public final class Command2 {
    public String text;

    public Command2(Engine engine) {
        this.text = "";
    }
}
