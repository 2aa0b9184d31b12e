/*
 * Packet type carrying one int, set once in the constructor and read back through getValue.
 */
package evteNia.packet;

import com.syvoVia.common.APacket;

public class DailyValuePacket extends APacket {
    private static final long serialVersionUID = -7967059863490492063L;
    private int value;

    public DailyValuePacket(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
