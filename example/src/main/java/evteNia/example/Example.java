/*
 * Starts a TCPServer on a thread, then runs a client against it until a three-step exchange ends.
 * In that exchange the server sends DailyValuePacket 42, the client answers UserOrderPacket 43,
 * and the server replies EndingPacket. The client handler for EndingPacket sets a flag and stops
 * the client. The main thread then stops the server and waits for its thread.
 */
package evteNia.example;

import com.syvoVia.client.SpecificPacketReceivedFromServerEvent;
import com.syvoVia.client.TCPClient;
import com.syvoVia.common.SocketSenderReceiver;
import com.syvoVia.server.ClientConnectedEvent;
import com.syvoVia.server.SpecificPacketReceivedEvent;
import com.syvoVia.server.TCPServer;

import evteNia.packet.DailyValuePacket;
import evteNia.packet.EndingPacket;
import evteNia.packet.UserOrderPacket;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A server and a client on localhost exchange the evteNia packets, then both stop.<br>
 * Usage: Example [port], 4500 by default
 */
public class Example {
	public static void main(String[] args) throws InterruptedException {
		// A non-numeric argument makes parseInt throw NumberFormatException.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4500;

		TCPServer server = new TCPServer(port);
		server.setClientConnectedEvent(new ClientConnectedEvent() {
			@Override
			public void clientConnected(SocketSenderReceiver client) {
				System.out.println("server: a client connected, sends DailyValuePacket 42");
				client.put(new DailyValuePacket(42));
			}
		});
		server.addSpecificPacketReceivedEvent(new SpecificPacketReceivedEvent<UserOrderPacket>() {
			@Override
			public void specificPacketReceived(SocketSenderReceiver sender, UserOrderPacket packet) {
				System.out.println("server: received UserOrderPacket " + packet.getValue() + ", answers EndingPacket");
				sender.put(new EndingPacket());
			}
		});
		Thread serverThread = new Thread(server);
		serverThread.start();

		final TCPClient client = new TCPClient("localhost", port);
		// Written on the client's thread and read on the main thread, hence atomic.
		final AtomicBoolean ended = new AtomicBoolean();
		client.addSpecificPacketReceivedFromServerEvent(new SpecificPacketReceivedFromServerEvent<DailyValuePacket>() {
			@Override
			public void specificPacketReceivedFromServer(SocketSenderReceiver server, DailyValuePacket action) {
				System.out.println("client: received DailyValuePacket " + action.getValue() + ", answers UserOrderPacket " + (action.getValue() + 1));
				server.put(new UserOrderPacket(action.getValue() + 1));
			}
		});
		client.addSpecificPacketReceivedFromServerEvent(new SpecificPacketReceivedFromServerEvent<EndingPacket>() {
			@Override
			public void specificPacketReceivedFromServer(SocketSenderReceiver server, EndingPacket action) {
				System.out.println("client: received EndingPacket, stops");
				// Setting the flag before stopping lets the retry loop exit once join returns.
				ended.set(true);
				client.stop();
			}
		});
		// the server binds in its own thread: a client refused before that ends its thread, and is started again
		for (int tries = 0; tries < 10 && !ended.get(); tries++) {
			Thread.sleep(300);
			// Each try wraps the same client in a new thread. After 10 tries, each waiting 300 ms
			// first, the program stops the server even if the exchange never ended.
			Thread clientThread = new Thread(client);
			clientThread.start();
			// Returns when the client's run ends, either on refusal or after client.stop().
			clientThread.join();
		}

		System.out.println("server: stops");
		// Stop lets the server's run return, so the join below can finish.
		server.stop();
		serverThread.join();
	}
}
