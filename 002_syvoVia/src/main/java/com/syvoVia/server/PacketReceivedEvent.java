package com.syvoVia.server;

import com.syvoVia.common.APacket;
import com.syvoVia.common.SocketSenderReceiver;

/**
 * Receives every packet, before any handler registered for that packet's class.
 */
public abstract class PacketReceivedEvent {
	/**
	 * This method will be called when a packet was received
	 * @param sender the socket which sent the packet
	 * @param packet the received packet
	 */
	public abstract void packetReceveid( SocketSenderReceiver sender, APacket packet );
}
