package com.syvoVia.server;

import com.syvoVia.common.SocketSenderReceiver;

/**
 * Invoked after the server stops tracking the client and closes it.
 */
public abstract class ClientDisconnectedEvent {
	/**
	 * This method will be called when the client has been disconnected
	 * The client has already been closed when this method is called
	 * @param client the diconnected client
	 */
	public abstract void clientDisconnected( SocketSenderReceiver client );
}
