/*
 * Holds one decoded field: its number, a type code and two byte arrays, bytes and raw, fixed once
 * constructed.
 */
package helium314.keyboard.latin.gesture;

public final class WireField {
    public final int number;
    public final int type;
    public final byte[] bytes;
    public final byte[] raw;

    public WireField(int number, int type, byte[] bytes, byte[] raw) {
        this.number = number;
        this.type = type;
        this.bytes = bytes;
        this.raw = raw;
    }
}
