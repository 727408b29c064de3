/*
 * Holds two long fields, key and lock, plus a validity flag, starting at zero and false.
 */
package chess;

public final class HashEntry {
    public long key;
    public long lock;
    public boolean valid;

    public HashEntry(Engine engine) {
        this.key = 0L;
        this.lock = 0L;
        this.valid = false;
    }
}
