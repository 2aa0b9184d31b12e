/*
 * Adds no fields or methods to APacket beyond a serialization version id.
 */
package evteNia.packet;

import com.syvoVia.common.APacket;

public class EndingPacket extends APacket {
    private static final long serialVersionUID = -4858307860454321996L;
}
