/*
 * Runs a TCPServer and a TCPClient over localhost, each on its own daemon thread, and checks what
 * their handlers report. Every handler pushes a string or a SocketSenderReceiver into one blocking
 * queue, and the test thread reads it with a timeout. The first test follows a packet exchange:
 * DailyValuePacket 7 from the server, then UserOrderPacket 14 back, then EndingPacket. The other
 * two check that when either end closes, the other side reports the disconnect. Handlers are
 * registered before the threads start.
 */
package evteNia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.syvoVia.client.ServerDisconnectedEvent;
import com.syvoVia.client.SpecificPacketReceivedFromServerEvent;
import com.syvoVia.client.TCPClient;
import com.syvoVia.common.SocketSenderReceiver;
import com.syvoVia.server.ClientConnectedEvent;
import com.syvoVia.server.ClientDisconnectedEvent;
import com.syvoVia.server.SpecificPacketReceivedEvent;
import com.syvoVia.server.TCPServer;

import evteNia.packet.DailyValuePacket;
import evteNia.packet.EndingPacket;
import evteNia.packet.UserOrderPacket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** com's own TCPServer and TCPClient, which come before syvoVia's on this module's class path */
class ComTest {
	/**
	 * JUnit 5 creates a new test instance per method by default, so each test starts with an empty
	 * queue.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

	/**
	 * Port 0 lets the OS choose a free port. The socket is closed on return so that the server
	 * under test can bind that port.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static Thread start(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true); // com's TCPServer has no stop
		thread.start();
		return thread;
	}

	/** Starts the client until it reaches the server, which binds in its own thread */
	private void connect(TCPClient client) throws InterruptedException {
		// Each round starts a new thread if the last one ended, for example after a refusal while
		// the server was not yet bound. The loop stops at the first queued event or after 100
		// rounds of 100 ms (about 10 s). The caller's handlers must queue something once
		// connected.
		Thread thread = null;
		for (int tries = 0; events.isEmpty() && tries < 100; tries++) {
			if (thread == null || !thread.isAlive())
				thread = start(client);
			Thread.sleep(100);
		}
	}

	private Object next() throws InterruptedException {
		// Returns null after 5 s, so a missing event fails the assertion instead of hanging the
		// test.
		return events.poll(5, TimeUnit.SECONDS);
	}

	@Test
	void evteNiaPacketsReachTheirTypedHandlers() throws Exception {
		int port = freePort();
		TCPServer server = new TCPServer(port);
		server.setClientConnectedEvent(new ClientConnectedEvent() {
			@Override
			public void clientConnected(SocketSenderReceiver client) {
				// This send on connect starts the exchange that the assertions below trace.
				client.put(new DailyValuePacket(7));
			}
		});
		server.addSpecificPacketReceivedEvent(new SpecificPacketReceivedEvent<UserOrderPacket>() {
			@Override
			public void specificPacketReceived(SocketSenderReceiver sender, UserOrderPacket packet) {
				events.add("order " + packet.getValue());
				sender.put(new EndingPacket());
			}
		});
		start(server);

		TCPClient client = new TCPClient("localhost", port);
		client.addSpecificPacketReceivedFromServerEvent(new SpecificPacketReceivedFromServerEvent<DailyValuePacket>() {
			@Override
			public void specificPacketReceivedFromServer(SocketSenderReceiver server, DailyValuePacket action) {
				events.add("daily " + action.getValue());
				// This string goes out before the order. The next expected event is "order 14", so
				// it must produce no handler event and not end the connection.
				server.put("not a packet");
				// 7 * 2 = 14, the value the server handler reports.
				server.put(new UserOrderPacket(action.getValue() * 2));
			}
		});
		client.addSpecificPacketReceivedFromServerEvent(new SpecificPacketReceivedFromServerEvent<EndingPacket>() {
			@Override
			public void specificPacketReceivedFromServer(SocketSenderReceiver server, EndingPacket action) {
				events.add("ending");
			}
		});
		connect(client);
		assertEquals("daily 7", next());
		assertEquals("order 14", next());
		assertEquals("ending", next());
	}

	@Test
	void clientThatClosesIsReportedByTheServer() throws Exception {
		int port = freePort();
		TCPServer server = new TCPServer(port);
		server.setClientConnectedEvent(new ClientConnectedEvent() {
			@Override
			public void clientConnected(SocketSenderReceiver client) {
				events.add(client);
			}
		});
		server.setClientDisconnectedEvent(new ClientDisconnectedEvent() {
			@Override
			public void clientDisconnected(SocketSenderReceiver client) {
				events.add(client);
			}
		});
		start(server);
		TCPClient client = new TCPClient("localhost", port);
		connect(client);
		// The object queued here is the server's handle for this client, which the disconnect
		// handler must report again.
		Object connected = next();
		client.getServer().close();
		assertEquals(connected, next());

		// setSoTimeout makes the read below throw after 5 s rather than block if the server never
		// closes.
		try (Socket socket = new Socket("localhost", port)) { // a peer that doesn't frame its messages
			socket.setSoTimeout(5000);
			socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
			Object peer = next();
			// The raw peer is reported connected and then disconnected, with the same object both
			// times.
			assertEquals(peer, next());
			// -1 means end of stream, so the server closed its side.
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	@Test
	void serverThatClosesIsReportedByTheClient() throws Exception {
		// A plain ServerSocket lets the test close the connection itself right after accepting it.
		try (ServerSocket server = new ServerSocket(0)) {
			TCPClient client = new TCPClient("localhost", server.getLocalPort());
			client.setServerDisconnectedEvent(new ServerDisconnectedEvent() {
				@Override
				public void serverDisconnectedEvent(SocketSenderReceiver server) {
					events.add("server left");
				}
			});
			Thread thread = start(client);
			server.accept().close();
			assertEquals("server left", next());
			thread.join(5000);
			// After the disconnect, the client's run must return so its thread ends.
			assertFalse(thread.isAlive());
		}
	}
}
