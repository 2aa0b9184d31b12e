/*
 * Packet type carrying one int, fixed at construction with no setter, and read through getValue.
 */
package evteNia.packet;

import com.syvoVia.common.APacket;

public class UserOrderPacket extends APacket {
    private static final long serialVersionUID = 4194254951933476330L;
    private int value;

    public UserOrderPacket(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
