/*
 * Connects a non-blocking socket channel to the given host and port, then runs a selector loop in
 * run() that hands writable keys to the shared SocketSenderReceiver's flush and readable keys to
 * its read side. Each decoded packet goes first to the general packet callback, then to the
 * callback registered for that exact packet class. Callbacks must be set before run() starts for
 * the connect event to reach them. stop() closes the sender-receiver and fires the disconnect
 * callback, and the loop ends once the channel is closed.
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

import org.apache.logging.log4j.LogManager;

public class TCPClient implements Runnable {
	private String host;
	private int port;

	private SocketChannel server;
	private SocketSenderReceiver serverSenderReceiver;
	private Selector selector;

	private PacketReceivedFromServerEvent packetReceivedFromServerEvent = null;
	private ConnectedToServerEvent connectedToServerEvent = null;
	private ServerDisconnectedEvent serverDisconnectedEvent = null;
	/**
	 * Keyed by each handler's type argument; read() looks packets up by their exact runtime class,
	 * so a subclass of a registered type gets no specific handler.
	 */
	private HashMap<Class<? extends Object>, SpecificPacketReceivedFromServerEvent<? extends Object>> specificPacketReceivedFromServerEvents = new HashMap<Class<? extends Object>, SpecificPacketReceivedFromServerEvent<? extends Object>>();
	
	public TCPClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public void run() {
		try {
			init();
		} catch (IOException e) {
			LogManager.getLogger(TCPClient.class).error("Unable to initialize");
			LogManager.getLogger(TCPClient.class).error(e);
		}

		while (server.isOpen()) {
			try {
				// Waits at most 100 ms, so a channel closed from another thread is noticed within
				// that time even when no data arrives.
				if (selector.select(100) == 0) 
					continue;
			} catch (IOException e) {
				LogManager.getLogger(TCPClient.class).error("Selector encountered an error");
				LogManager.getLogger(TCPClient.class).error(e);
				stop();
				return;
			}

			Set<SelectionKey> readyKeys = selector.selectedKeys();
			Iterator<SelectionKey> iteratorKey = readyKeys.iterator();
			while (iteratorKey.hasNext()) {
				if (!server.isOpen())
					return;

				SelectionKey key = iteratorKey.next();
				if (!key.isValid()) {
					stop();
					return;
				}

				// When a key is both writable and readable, only the write is handled in this
				// pass; the read readiness is reported again by a later select.
				if (key.isWritable()) {
					write((SocketChannel) key.channel());
				} else if (key.isReadable()) {
					read((SocketChannel) key.channel());
				}

				// The selector never clears its selected-key set by itself, so without this the
				// same key would be handled again on the next pass.
				iteratorKey.remove();
			}
		}
	}

	private void init() throws IOException {
		server = SocketChannel.open();
		server.configureBlocking(false);

		server.connect(new InetSocketAddress(host, port));

		selector = Selector.open();
		server.register(selector, SelectionKey.OP_READ);

		// Polls every 100 ms until the connection completes; interrupts are swallowed so that
		// waiting continues.
		while (!server.finishConnect()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// ignored, keep waiting for the connection
			}
		}

		// Created only after the connection completes, so a connect handler can call put() on it
		// right away.
		serverSenderReceiver = new SocketSenderReceiver(server, selector);

		// connectedToServerEvent
		if (connectedToServerEvent != null)
			connectedToServerEvent.connectedToServer(serverSenderReceiver);

	}

	private void write(SocketChannel socket) {
		try {
			serverSenderReceiver.isWriteable();
		} catch (IOException e) {
			LogManager.getLogger(TCPClient.class).error("An error occured with the server");
			LogManager.getLogger(TCPClient.class).error(e);
			stop();
		}
	}

	/**
	 * One isReadable() call queues at most one packet, and the loop below drains the queue. Any
	 * IOException, end of stream included, stops the client without logging.
	 */
	private void read(SocketChannel socket) {
		try {
			serverSenderReceiver.isReadable();
		} catch (IOException e) {
			stop();
			return;
		}
		
		APacket packet = null;
		// The isOpen check stops dispatching once a callback has stopped the client. getPacket()
		// returns null on an empty queue, which ends the loop.
		while (server.isOpen() && (packet = serverSenderReceiver.getPacket()) != null) {
			// packetReceivedFromServerEvent
			if (packetReceivedFromServerEvent != null)
				packetReceivedFromServerEvent.packetReceivedFromServer(serverSenderReceiver, packet);
			
			// specificPacketReceivedFromServerEvents
			SpecificPacketReceivedFromServerEvent<? extends Object> specificPacketReceivedFromServerEvent = specificPacketReceivedFromServerEvents.get(packet.getClass());
			if (specificPacketReceivedFromServerEvent != null)
				specificPacketReceivedFromServerEvent.specificPacketReceivedFromServer(serverSenderReceiver, packet);
		}
	}

	public SocketChannel getServer() {
		return server;
	}
	
	private void disconnectServer() {
		LogManager.getLogger(TCPClient.class).info("Disconnected from server");
		// Closes before the callback runs, so the handler receives an already closed
		// sender-receiver.
		serverSenderReceiver.close();

		if (serverDisconnectedEvent != null)
			serverDisconnectedEvent.serverDisconnectedEvent(serverSenderReceiver);
	}

	public void stop() {
		disconnectServer();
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
	
	public void addSpecificPacketReceivedFromServerEvent(SpecificPacketReceivedFromServerEvent<? extends Object> specificPacketReceivedFromServerEvent) {
		// A second handler for the same packet class replaces the first.
		specificPacketReceivedFromServerEvents.put(specificPacketReceivedFromServerEvent.getTemplateClass(), specificPacketReceivedFromServerEvent);
	}
}
