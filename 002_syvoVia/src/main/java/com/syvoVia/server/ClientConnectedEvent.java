package com.syvoVia.server;

import com.syvoVia.common.SocketSenderReceiver;

/**
 * Invoked by TCPServer after the new client is registered for reading.
 */
public abstract class ClientConnectedEvent {
	/**
	 * This method will be called when a new client has been accepted by the server
	 * @param client the new client
	 */
	public abstract void clientConnected( SocketSenderReceiver client );
}
