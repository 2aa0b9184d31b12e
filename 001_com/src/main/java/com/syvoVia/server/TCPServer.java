/*
 * Runs a TCP server that accepts any number of clients and serves them all from one selector loop
 * on the thread that calls run. Each accepted channel gets its own SocketSenderReceiver, kept in a
 * map from channel to wrapper; the loop looks the wrapper up to forward writable readiness to its
 * send side and readable readiness to its receive side. Decoded packets go first to the general
 * packet handler, then to the handler registered for their class. A failed read or write, or an
 * invalid key, removes the client from the map, cancels its key, closes it and fires the
 * disconnect event.
 */
package com.syvoVia.server;

import com.syvoVia.common.APacket;
import com.syvoVia.common.SocketSenderReceiver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class TCPServer implements Runnable {
	private Selector selector;
	private ServerSocketChannel server;

	private ClientConnectedEvent clientConnectedEvent;
	private ClientDisconnectedEvent clientDisconnectedEvent;
	private PacketReceivedEvent packetReceivedEvent;
	/**
	 * One handler per packet class; adding another for the same template class replaces the
	 * earlier one.
	 */
	private HashMap<Class<?>, SpecificPacketReceivedEvent<?>> specificPacketReceivedEvents = new HashMap<Class<?>, SpecificPacketReceivedEvent<?>>();

	/**
	 * Only holds clients that were accepted; read and write depend on finding the channel here.
	 */
	private HashMap<SocketChannel, SocketSenderReceiver> sockets = new HashMap<SocketChannel, SocketSenderReceiver>();
	private int port;

	public TCPServer(int port) {
		this.port = port;
	}

	@Override
	public void run() {
		try {
			init();
			// handle catches its own I/O errors, so only a failure in init reaches the catch below
			// and closes the listening channel.
			while (true) {
				handle();
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				server.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	private void init() throws IOException {
		server = ServerSocketChannel.open();
		server.configureBlocking(false);
		server.socket().bind(new InetSocketAddress(port));

		selector = Selector.open();
		server.register(selector, SelectionKey.OP_ACCEPT);
	}

	public void handle() {
		try {
			// The 100 ms timeout returns to run so the loop calls handle again even when nothing
			// is ready.
			if (selector.select(100) == 0) {
				return;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}

		Set<SelectionKey> readyKeys = selector.selectedKeys();
		Iterator<SelectionKey> iteratorKey = readyKeys.iterator();

		while (iteratorKey.hasNext()) {
			SelectionKey key = iteratorKey.next();

			// An invalid key means its channel was cancelled or closed; it is cleaned up before
			// any readiness check, which would throw on such a key.
			if (!key.isValid()) {
				disconnectClient((SocketChannel) key.channel());
			} else if (key.isAcceptable()) {
				try {
					accept(server.accept());
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (key.isWritable()) {
				write((SocketChannel) key.channel());
			} else if (key.isReadable()) {
				read((SocketChannel) key.channel());
			}

			// Removing the key from the selected set keeps the next select from reporting it
			// again.
			iteratorKey.remove();
		}
	}

	private void accept(SocketChannel socket) {
		try {
			SocketSenderReceiver client = new SocketSenderReceiver(socket, selector);
			// Stored before configuring, so if configureBlocking or register throws,
			// disconnectClient still finds and removes the entry.
			sockets.put(socket, client);
			socket.configureBlocking(false);

			// Only read interest at first; the wrapper's put methods add write interest when data
			// is queued.
			socket.register(selector, SelectionKey.OP_READ);
			
			if (clientConnectedEvent != null) {
				clientConnectedEvent.clientConnected(client);
			}
		} catch (IOException e1) {
			disconnectClient(socket);
		}
	}

	private void write(SocketChannel socket) {
		SocketSenderReceiver client = sockets.get(socket);

		try {
			client.isWriteable();
		} catch (IOException e) {
			e.printStackTrace();
			disconnectClient(socket);
		}
	}

	private void read(SocketChannel socket) {
		SocketSenderReceiver client = sockets.get(socket);
		
		try {
			client.isReadable();
		} catch (IOException e) {
			disconnectClient(socket);
			return;
		}
		APacket packet = null;
		// Drains every packet completed by this read; the lookup uses the exact runtime class, so
		// superclass handlers are not called.
		while ((packet = client.getPacket()) != null) {
			if (packetReceivedEvent != null) { 
				packetReceivedEvent.packetReceveid(client, packet);
			}
			
			@SuppressWarnings("unchecked")
			SpecificPacketReceivedEvent<APacket> specificPacketReceivedEvent = (SpecificPacketReceivedEvent<APacket>) this.specificPacketReceivedEvents
					.get(packet.getClass());
			if (specificPacketReceivedEvent != null) {
				specificPacketReceivedEvent.specificPacketReceived(client, packet);
			}
		}

	}

	protected void disconnectClient(SocketChannel socket) {
		// HashMap.remove returns null for a channel not in the map, so the disconnect handler can
		// receive null.
		SocketSenderReceiver client = sockets.remove(socket);
		
		if (socket.keyFor(selector) != null) { /* null when accept failed before registering */
			socket.keyFor(selector).cancel();
		}
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (clientDisconnectedEvent != null)
			clientDisconnectedEvent.clientDisconnected(client);
	}

	public ClientConnectedEvent getClientConnectedEvent() {
		return clientConnectedEvent;
	}

	public void setClientConnectedEvent(ClientConnectedEvent clientConnectedEvent) {
		this.clientConnectedEvent = clientConnectedEvent;
	}

	public ClientDisconnectedEvent getClientDisconnectedEvent() {
		return clientDisconnectedEvent;
	}

	public void setClientDisconnectedEvent(ClientDisconnectedEvent clientDisconnectedEvent) {
		this.clientDisconnectedEvent = clientDisconnectedEvent;
	}

	public PacketReceivedEvent getPacketReceivedEvent() {
		return packetReceivedEvent;
	}

	public void setPacketReceivedEvent(PacketReceivedEvent packetReceivedEvent) {
		this.packetReceivedEvent = packetReceivedEvent;
	}
	
	public void addSpecificPacketReceivedEvent(SpecificPacketReceivedEvent<? extends Object> specificPacketReceivedEvent) {
		// getTemplateClass is the key that read matches against each packet's runtime class.
		this.specificPacketReceivedEvents.put(specificPacketReceivedEvent.getTemplateClass(), specificPacketReceivedEvent);
	}

}
