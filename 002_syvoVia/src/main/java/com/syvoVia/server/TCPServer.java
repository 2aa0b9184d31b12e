/*
 * Runs a single-threaded, non-blocking TCP server. run() opens the listening channel, then calls
 * handle() in a loop until the running flag is cleared, and finally disconnects every remaining
 * client and closes the channel and selector. handle() waits on the selector and sends each ready
 * key to accept, write or read. Each accepted channel is mapped to its SocketSenderReceiver in
 * sockets, which read, write and disconnectClient look up. read takes every complete packet from a
 * client and passes it first to the general listener, then to the listener registered for the
 * packet's exact class.
 */
package com.syvoVia.server;

import com.syvoVia.common.APacket;
import com.syvoVia.common.SocketSenderReceiver;
import com.sun.istack.internal.logging.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;

/**
 * Meant to run on its own thread, while stop() and the listener setters may be called from other
 * threads.
 */
public class TCPServer implements Runnable{
	private Selector selector;
	private ServerSocketChannel server;
	private ClientConnectedEvent clientConnectedEvent;
	private ClientDisconnectedEvent clientDisconnectedEvent;
	private PacketReceivedEvent packetReceivedEvent;
	/**
	 * Keyed by exact packet class, so each class has at most one handler. The lookup uses
	 * packet.getClass(), so a subclass packet does not reach a handler registered for its
	 * superclass.
	 */
	private HashMap<Class<? extends Object>, SpecificPacketReceivedEvent<? extends Object>> specificPacketReceivedEvents = new HashMap<Class<? extends Object>, SpecificPacketReceivedEvent<? extends Object>>();
	private HashMap<SocketChannel, SocketSenderReceiver> sockets = new HashMap<SocketChannel, SocketSenderReceiver>();
	private int port;
	/**
	 * Volatile so that a stop() from another thread is seen by the loops in run, handle and read.
	 */
	private volatile boolean running = true;
	
	public TCPServer( int port ) {
		this.port = port;
	}
	
	@Override
	public void run() {
		try {
			// If init fails, running is set to false, so the loop is skipped and cleanup runs at
			// once.
			init();
		} catch (IOException e) {
			LogManager.getLogger(TCPServer.class).error("Unable to initialize");
			LogManager.getLogger(TCPServer.class).error(e);
			running = false;
		}
		while( running ) {
			handle();
		}
		// iterate over a copy, disconnectClient removes entries from sockets
		for ( Map.Entry<SocketChannel, SocketSenderReceiver> entry : new HashMap<SocketChannel, SocketSenderReceiver>(sockets).entrySet() ) {
			disconnectClient( entry.getKey() );
		}
		try {
			server.close();
			if ( selector != null ) // null when init failed
				selector.close(); // releases the channels closed above
		} catch (IOException e) {
			Logger.getLogger(TCPServer.class).warning("Unable to close "+server);
		}
	}
	
	private void init() throws IOException {
		LogManager.getLogger(TCPServer.class).info("Server started on "+port );
		server = ServerSocketChannel.open();
		server.configureBlocking( false );
		server.socket().bind( new InetSocketAddress(port));
		selector = Selector.open();
		server.register( selector, SelectionKey.OP_ACCEPT );
	}
	
	public void handle() {		
		try {
			// The 100 ms timeout lets the loop re-check running at least that often even when
			// there is no traffic.
			if ( selector.select(100) == 0 ) return;
		} catch (IOException e) {
			LogManager.getLogger(TCPServer.class).error("Selector encountered an error");
			LogManager.getLogger(TCPServer.class).error(e);
			stop();
			return;
		}
		Set<SelectionKey> readyKeys = selector.selectedKeys();
		Iterator<SelectionKey> iteratorKey = readyKeys.iterator();
		
		while( iteratorKey.hasNext() ) {
			// After stop(), the keys left in the set are not removed and stay unprocessed.
			if ( running == false )return;
			
			SelectionKey key = iteratorKey.next();
			// A cancelled key's channel is dropped together with its client.
			if ( !key.isValid() ) {
				disconnectClient( (SocketChannel)key.channel() );
			} else if (key.isAcceptable()) {
				try {
					accept( server.accept() );
				} catch (IOException e) {
					LogManager.getLogger(TCPServer.class).warn("Unable to accept a client");
					LogManager.getLogger(TCPServer.class).warn(e);
				}
			} else if (key.isWritable()) {
				write( (SocketChannel)key.channel() );
			} else if (key.isReadable()) {
				read( (SocketChannel)key.channel() );
			}
			
			// The selector never clears its selected-key set by itself, so without this the key
			// would be handled again on the next round.
			iteratorKey.remove();
		}
		
	}

	private void accept( SocketChannel socket ) {
		try {
			SocketSenderReceiver client = new SocketSenderReceiver( socket, selector );
			// The channel is registered for reads only.
			sockets.put( socket, client ); // before anything can fail, so that disconnectClient finds it
			socket.configureBlocking(false);
			socket.register(selector, SelectionKey.OP_READ);

			if ( clientConnectedEvent != null ) {
				clientConnectedEvent.clientConnected( client );
			}
		} catch (IOException e1) {
			disconnectClient( socket );
		}
	}

	private void write( SocketChannel socket ) {
		SocketSenderReceiver client = sockets.get(socket);
		try {
			// Hands the write-ready event to the client; any IOException drops the client.
			client.isWriteable();
		} catch (IOException e) {
			LogManager.getLogger(TCPServer.class).error("An error occured with the client "+socket );
			LogManager.getLogger(TCPServer.class).error(e);
			disconnectClient( socket );
		}
	}
	
	private void read( SocketChannel socket ) {
		SocketSenderReceiver client = sockets.get(socket);
		try {
			client.isReadable();
		} catch (IOException e) {
			disconnectClient( socket );
			return;
		}
		APacket packet = null;
		// getPacket returns null once no complete packet remains, so one read event can deliver
		// several packets.
		while( running == true && (packet=client.getPacket()) != null) {
			
			if ( packetReceivedEvent != null ) {
				packetReceivedEvent.packetReceveid( client, packet );
			}
			SpecificPacketReceivedEvent<? extends Object> specificPacketReceivedEvent = this.specificPacketReceivedEvents.get( packet.getClass() );
			if ( specificPacketReceivedEvent != null ) {
				specificPacketReceivedEvent.specificPacketReceived( client, packet );
			}
		}
	}

	protected void disconnectClient( SocketChannel socket ) {
		// The mapping is removed before the listener runs, so the listener gets a client that is
		// already closed and no longer tracked.
		SocketSenderReceiver client = sockets.remove(socket);
		client.close();
		if ( this.clientDisconnectedEvent != null ) {
			this.clientDisconnectedEvent.clientDisconnected( client );
		}
	}
	
	public void stop() {
		// the server's thread disconnects the clients and closes the port once handle() returns
		running = false;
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
		// The key comes from the type argument of the handler's concrete subclass, so a handler
		// registered later for the same class replaces the earlier one.
		this.specificPacketReceivedEvents.put( specificPacketReceivedEvent.getTemplateClass(), specificPacketReceivedEvent );
	}
}
