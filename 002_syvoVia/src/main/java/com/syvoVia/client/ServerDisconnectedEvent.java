package com.syvoVia.client;

import com.syvoVia.common.SocketSenderReceiver;

/**
 * Like JTextField and addActionListener<br>
 * You have to override this class and add an object to an TCPClient
 *
 */
public abstract class ServerDisconnectedEvent {
	/**
	 * Called once the sender-receiver has been closed, so its socket is already released.
	 */
	public abstract void serverDisconnectedEvent(SocketSenderReceiver server);
}
