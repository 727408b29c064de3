/*
 * Holds one public integer marker that starts at zero.
 */
package chess;

public final class Sentinel {
    public int marker;

    public Sentinel(Engine engine) {
        this.marker = 0;
    }
}
