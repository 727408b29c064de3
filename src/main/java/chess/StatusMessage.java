/*
 * Holds the status text, which paint shows while ticks, lowered on each timer run, is positive.
 */
package chess;

final class StatusMessage {
    String text = "";
    int ticks = 0;

    public final void setMessage(String text, int ticks) {
        this.text = text;
        this.ticks = ticks;
    }
}
