package com.syvoVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syvoVia.client.ConnectedToServerEvent;
import com.syvoVia.client.PacketReceivedFromServerEvent;
import com.syvoVia.client.ServerDisconnectedEvent;
import com.syvoVia.client.SpecificPacketReceivedFromServerEvent;
import com.syvoVia.client.TCPClient;
import com.syvoVia.common.APacket;
import com.syvoVia.common.SocketSenderReceiver;
import com.syvoVia.server.ClientConnectedEvent;
import com.syvoVia.server.ClientDisconnectedEvent;
import com.syvoVia.server.PacketReceivedEvent;
import com.syvoVia.server.SpecificPacketReceivedEvent;
import com.syvoVia.server.TCPServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TCPTest {
	/**
	 * A packet with a payload, whose text describe() reports.
	 */
	static class Text extends APacket {
		private static final long serialVersionUID = 1L;
		final String text;

		Text(String text) {
			this.text = text;
		}
	}

	/** Not a packet: records whether the receiver ran its code */
	static class NotAPacket implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * This is set on the receiving thread and read on the test thread.
		 */
		static volatile boolean read;

		/**
		 * This runs only if the receiver deserializes this class, and the test asserts it never
		 * does.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			read = true;
			in.defaultReadObject();
		}
	}

	private final BlockingQueue<Object> serverEvents = new LinkedBlockingQueue<Object>();
	private final BlockingQueue<Object> clientEvents = new LinkedBlockingQueue<Object>();
	private int port;
	private TCPServer tcpServer;
	private TCPClient tcpClient;
	private Thread serverThread;
	private Thread clientThread;
	private SocketSenderReceiver toServer;
	private SocketSenderReceiver toClient;

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static Object next(BlockingQueue<Object> events) throws InterruptedException {
		return events.poll(5, TimeUnit.SECONDS);
	}

	static byte[] serialized(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(object);
		return bytes.toByteArray();
	}

	static String describe(APacket packet) {
		return packet instanceof Text ? ((Text) packet).text : packet.getClass().getSimpleName();
	}

	/** Starts a server and a client whose events all land in serverEvents and clientEvents */
	private void connect() throws Exception {
		port = freePort();
		tcpServer = new TCPServer(port);
		tcpServer.setClientConnectedEvent(new ClientConnectedEvent() {
			@Override
			public void clientConnected(SocketSenderReceiver client) {
				// The first server event is the handle to the client, which connect() takes as
				// toClient.
				serverEvents.add(client);
			}
		});
		tcpServer.setClientDisconnectedEvent(new ClientDisconnectedEvent() {
			@Override
			public void clientDisconnected(SocketSenderReceiver client) {
				serverEvents.add("disconnected");
			}
		});
		tcpServer.setPacketReceivedEvent(new PacketReceivedEvent() {
			@Override
			public void packetReceveid(SocketSenderReceiver sender, APacket packet) {
				serverEvents.add(describe(packet));
			}
		});
		tcpServer.addSpecificPacketReceivedEvent(new SpecificPacketReceivedEvent<Text>() {
			@Override
			public void specificPacketReceived(SocketSenderReceiver sender, Text packet) {
				serverEvents.add("typed " + packet.text);
			}
		});
		serverThread = new Thread(tcpServer);
		serverThread.start();

		tcpClient = new TCPClient("localhost", port);
		tcpClient.setConnectedToServerEvent(new ConnectedToServerEvent() {
			@Override
			public void connectedToServer(SocketSenderReceiver server) {
				clientEvents.add(server);
			}
		});
		tcpClient.setServerDisconnectedEvent(new ServerDisconnectedEvent() {
			@Override
			public void serverDisconnectedEvent(SocketSenderReceiver server) {
				clientEvents.add("disconnected");
			}
		});
		tcpClient.setPacketReceivedFromServerEvent(new PacketReceivedFromServerEvent() {
			@Override
			public void packetReceivedFromServer(SocketSenderReceiver server, APacket action) {
				clientEvents.add(describe(action));
			}
		});
		tcpClient.addSpecificPacketReceivedFromServerEvent(new SpecificPacketReceivedFromServerEvent<Text>() {
			@Override
			public void specificPacketReceivedFromServer(SocketSenderReceiver server, Text action) {
				clientEvents.add("typed " + action.text);
			}
		});
		// the server binds in its own thread: a client refused before that ends its thread, and starts again
		for (int tries = 0; toServer == null && tries < 100; tries++) {
			if (clientThread == null || !clientThread.isAlive()) {
				clientThread = new Thread(tcpClient);
				clientThread.start();
			}
			// Each try waits 100 ms, so there are up to about 10 s in all. The first client event
			// is the handle to the server.
			toServer = (SocketSenderReceiver) clientEvents.poll(100, TimeUnit.MILLISECONDS);
		}
		// Left null if the server never reported the client within 5 s.
		toClient = (SocketSenderReceiver) next(serverEvents);
	}

	@AfterEach
	void stop() throws InterruptedException {
		// Only live sides are stopped, since some tests have already stopped one.
		if (clientThread != null && clientThread.isAlive())
			tcpClient.stop();
		if (serverThread != null && serverThread.isAlive())
			tcpServer.stop();
	}

	@Test
	void packetsCrossBothWaysToEveryHandler() throws Exception {
		connect();
		// This gives 10,000 characters, so a packet spanning many socket reads must arrive whole.
		String big = String.join("", Collections.nCopies(5000, "ab"));
		toServer.put(new APacket());
		toServer.put(new Text(big));
		// The general handler sees every packet. The typed handler sees only Text, and fires after
		// the general one.
		assertEquals("APacket", next(serverEvents));
		assertEquals(big, next(serverEvents));
		assertEquals("typed " + big, next(serverEvents));

		toClient.put(new Text("pong"));
		assertEquals("pong", next(clientEvents));
		assertEquals("typed pong", next(clientEvents));
	}

	@Test
	void packetSerializesAndBack() throws Exception {
		assertEquals("hello", describe(APacket.unserializeAction(APacket.serializeAction(new Text("hello")))));
	}

	/** Each side fires its disconnected event once, and the threads that lost their peer end */
	private void assertDisconnectedOnceAndEnded(Thread... threads) throws InterruptedException {
		assertEquals("disconnected", next(serverEvents));
		assertEquals("disconnected", next(clientEvents));
		for (Thread thread : threads) {
			thread.join(5000);
			assertFalse(thread.isAlive());
		}
		// Waits 300 ms to catch a second disconnected event. The client queue is then checked with
		// no further wait.
		assertNull(serverEvents.poll(300, TimeUnit.MILLISECONDS));
		assertNull(clientEvents.poll(0, TimeUnit.MILLISECONDS));
	}

	@Test
	void clientThatStopsIsReportedOnBothSides() throws Exception {
		connect();
		tcpClient.stop();
		assertDisconnectedOnceAndEnded(clientThread);
	}

	@Test
	void serverThatStopsIsReportedOnBothSidesAndClosesItsPort() throws Exception {
		connect();
		tcpServer.stop();
		assertDisconnectedOnceAndEnded(serverThread, clientThread);
		// A refused connection shows the stopped server closed its port.
		assertThrows(IOException.class, () -> new Socket("localhost", port).close());
	}

	@Test
	void unreadableMessageIsSkipped() throws Exception {
		connect();
		toServer.put(new Text("before"));
		// A String, not a packet, which must be skipped without dropping the connection.
		toServer.put("hello");
		toServer.put(serialized(7)); // an object, but no packet
		toServer.put(serialized(new NotAPacket())); // a class that no packet is made of is not even read
		toServer.put(new Text("after"));
		assertEquals("before", next(serverEvents));
		assertEquals("typed before", next(serverEvents));
		assertEquals("after", next(serverEvents));
		assertEquals("typed after", next(serverEvents));
		// Proves the receiver rejected the class before running its readObject.
		assertFalse(NotAPacket.read);
	}

	@Test
	void peerThatDoesNotFrameItsMessagesIsDisconnected() throws Exception {
		connect();
		try (Socket socket = new Socket("localhost", port)) {
			socket.setSoTimeout(5000);
			socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes()); // read as a length of 1.1 GB
			assertEquals(-1, socket.getInputStream().read());
		}
		next(serverEvents); // the peer, connected
		assertEquals("disconnected", next(serverEvents));
		// Dropping the bad peer must leave the other client served.
		toServer.put(new Text("still served"));
		assertEquals("still served", next(serverEvents));
	}

	/** A start that fails is logged and ends the thread, with no exception left over */
	private static void assertEndsCleanly(Runnable runnable) throws InterruptedException {
		AtomicReference<Throwable> uncaught = new AtomicReference<Throwable>();
		Thread thread = new Thread(runnable);
		// Records any exception that escapes run(), which must stay null.
		thread.setUncaughtExceptionHandler((t, e) -> uncaught.set(e));
		thread.start();
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertNull(uncaught.get());
	}

	@Test
	void startThatFailsEndsItsThread() throws Exception {
		// freePort() has already closed its socket, so nothing listens and the connection is
		// refused.
		assertEndsCleanly(new TCPClient("localhost", freePort()));
		// The port stays bound until the try ends, so the server's bind fails.
		try (ServerSocket busy = new ServerSocket(0)) {
			assertEndsCleanly(new TCPServer(busy.getLocalPort()));
		}
	}
}
