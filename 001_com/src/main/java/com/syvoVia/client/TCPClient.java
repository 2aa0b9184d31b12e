/*
 * Runs a client that opens one non-blocking TCP connection and serves it from a single selector
 * loop on the thread that calls run. init connects, wraps the channel in a SocketSenderReceiver
 * and fires the connect event; the loop then hands writable readiness to the wrapper's send side
 * and readable readiness to its receive side. Each decoded packet goes first to the general packet
 * handler, then to the handler registered for its class. An I/O failure on read or write cancels
 * the key, closes the channel and fires the disconnect event, which also ends the loop.
 */
package com.syvoVia.client;

import com.syvoVia.common.APacket;
import com.syvoVia.common.SocketSenderReceiver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class TCPClient implements Runnable {
	private String host;
	private int port;
	private SocketChannel server;/* Connection to server */
	private SocketSenderReceiver serverSenderReceiver;
	private Selector selector;

	private PacketReceivedFromServerEvent packetReceivedFromServerEvent = null;
	private ConnectedToServerEvent connectedToServerEvent = null;
	private ServerDisconnectedEvent serverDisconnectedEvent = null;
	/**
	 * Keyed by each handler's getTemplateClass, so a class has at most one handler and a later add
	 * for the same class replaces the earlier one.
	 */
	private HashMap<Class<?>, SpecificPacketReceivedFromServerEvent<?>> specificPacketReceivedFromServerEvents = new HashMap<Class<?>, SpecificPacketReceivedFromServerEvent<?>>();

	public TCPClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public void run() {
		try {
			init();

			// disconnectServer closes the channel, which ends this loop; the 100 ms select timeout
			// makes sure isOpen is checked again even when nothing is ready.
			while (server.isOpen()) {
				if (selector.select(100) == 0) {
					continue;
				}

				Set<SelectionKey> readyKeys = selector.selectedKeys();
				Iterator<SelectionKey> iteratorKey = readyKeys.iterator();
				while (iteratorKey.hasNext()) {
					SelectionKey key = iteratorKey.next();

					// A key ready for both operations is only written this round; it is still
					// ready for reading, so the next select reports it again and the read happens
					// then.
					if (key.isWritable()) {
						write((SocketChannel) key.channel());
					} else if (key.isReadable()) {
						read((SocketChannel) key.channel());
					}
					// The selector never clears its selected-key set itself, so a handled key must
					// be removed or the next select would report it again.
					iteratorKey.remove();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void init() throws IOException {
		server = SocketChannel.open();
		server.configureBlocking(false);
		server.connect(new InetSocketAddress(host, port));

		selector = Selector.open();
		// The channel is registered for reading before the connection completes, and the loop
		// below spins until finishConnect returns true.
		server.register(selector, SelectionKey.OP_READ);

		while (!server.finishConnect()) {
		}

		serverSenderReceiver = new SocketSenderReceiver(server, selector);
		// This runs on the run thread during init, so the handler has to be set before run starts
		// or the connect is not reported.
		if (connectedToServerEvent != null) {
			connectedToServerEvent.connectedToServer(serverSenderReceiver);
		}
	}

	private void write(SocketChannel socket) {
		try {
			serverSenderReceiver.isWriteable();
		} catch (IOException e) {
			e.printStackTrace();
			disconnectServer();
		}
	}

	private void read(SocketChannel socket) {
		try {
			serverSenderReceiver.isReadable();
		} catch (IOException e) {
			disconnectServer();
			return;
		}
		APacket packet = null;
		// Drains every packet queued by isReadable; the class lookup uses the exact runtime class,
		// so a handler for a superclass does not receive subclasses.
		while ((packet = serverSenderReceiver.getPacket()) != null) {
			if (packetReceivedFromServerEvent != null) {
				packetReceivedFromServerEvent.packetReceivedFromServer(serverSenderReceiver, packet);
			}

			@SuppressWarnings("unchecked")
			SpecificPacketReceivedFromServerEvent<APacket> specificPacketReceivedFromServerEvent = (SpecificPacketReceivedFromServerEvent<APacket>) specificPacketReceivedFromServerEvents
					.get(packet.getClass());
			if (specificPacketReceivedFromServerEvent != null) {
				specificPacketReceivedFromServerEvent.specificPacketReceivedFromServer(serverSenderReceiver, packet);
			}
		}
	}

	public SocketChannel getServer() {
		return server;
	}

	private void disconnectServer() {
		// The key is cancelled before closing; the disconnect handler receives the wrapper so it
		// can tell which connection ended.
		server.keyFor(selector).cancel();
		try {
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (serverDisconnectedEvent != null) {
			serverDisconnectedEvent.serverDisconnectedEvent(serverSenderReceiver);
		}
	}

	public void setConnectedToServerEvent(ConnectedToServerEvent connectedToServerEvent) {
		this.connectedToServerEvent = connectedToServerEvent;
	}

	public void setPacketReceivedFromServerEvent(PacketReceivedFromServerEvent packetReceivedFromServerEvent) {
		this.packetReceivedFromServerEvent = packetReceivedFromServerEvent;
	}

	public void setServerDisconnectedEvent(ServerDisconnectedEvent serverDisconnectedEvent) {
		this.serverDisconnectedEvent = serverDisconnectedEvent;
	}

	public void addSpecificPacketReceivedFromServerEvent(
			SpecificPacketReceivedFromServerEvent<? extends Object> specificPacketReceivedFromServerEvent) {
		specificPacketReceivedFromServerEvents.put(specificPacketReceivedFromServerEvent.getTemplateClass(),
				specificPacketReceivedFromServerEvent);
	}
}
