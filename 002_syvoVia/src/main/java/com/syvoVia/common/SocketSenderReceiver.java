/*
 * Frames messages on one channel in both directions as a 4-byte big-endian length followed by the
 * payload. Outgoing frames are appended to a growable buffer under a fair lock, and the channel is
 * registered for write and read. When the selector reports writable, the owner calls
 * isWriteable(), which flushes and switches back to read-only interest once the buffer is empty.
 * Incoming bytes fill a buffer that alternates between a 4-byte header and a payload sized from
 * that header; decoded packets are queued for getPacket(). Only the send path is locked.
 */
package com.syvoVia.common;

import com.sun.istack.internal.logging.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SocketSenderReceiver {
	/** A longer packet is refused: its length header is taken as a peer that doesn't frame its messages, and the peer is disconnected */
	private static final int MAX_PACKET_LENGTH = 16 * 1024 * 1024;

	private ExtendableNetworkByteBuffer sendBuffer;

	private SocketChannel socket;
	private Queue<APacket> packetsRecv = new LinkedList<APacket>();

	// tmp variables for reading packets
	private int lenNextPacket = -1;
	/**
	 * Holds the 4-byte header or the current payload, depending on lenNextPacket.
	 */
	private ByteBuffer readBuffer = ByteBuffer.allocate(Integer.BYTES);
	private Selector selector;
	
	private final Lock mutex = new ReentrantLock(true);

	public SocketSenderReceiver(SocketChannel socket, Selector selector) {
		this.socket = socket;
		this.selector = selector;

		initSendBuffer(4096);
	}

	public SocketSenderReceiver(SocketChannel socket, Selector selector, int capacity) {
		this.socket = socket;
		this.selector = selector;

		initSendBuffer(capacity);
	}

	private void initSendBuffer(int capacity) {
		sendBuffer = new ExtendableNetworkByteBuffer(capacity);
	}

	public void isReadable() throws IOException {
		APacket packet = null;
		// Reads no more than readBuffer has room for, so one call finishes at most a header or a
		// payload. For a 10-byte packet, the first call may complete the header and allocate 10
		// bytes, and a later call completes and decodes the payload.
		if (socket.read(readBuffer) == -1)
			throw new EOFException("End of stream from " + socket);
		try {
			if ((packet = read()) != null)
				packetsRecv.add(packet);
		} catch (ProtocolException e) {
			// ProtocolException is an IOException, so it has to be caught first; otherwise a bad
			// length would be logged and swallowed instead of reaching the caller.
			throw e;
		} catch (ClassNotFoundException | ClassCastException | IOException e) {
			// An undecodable payload is dropped and the connection continues, because read() has
			// already reset the framing state.
			Logger.getLogger(SocketSenderReceiver.class).info("Received from " + socket + " ClassNotFoundException packet");
		}
	}

	public void close() {
		try {
			if (socket.keyFor(selector) != null) // null when it failed before registering
				socket.keyFor(selector).cancel();
			socket.close();
			socket = null;
			readBuffer = null;
			packetsRecv = null;
		} catch (IOException e) {
			Logger.getLogger(SocketSenderReceiver.class).warning("Unable to close " + socket);
		}
	}

	public void isWriteable() throws IOException {
		// Shares the lock with put(), so a flush never runs in the middle of an append.
		mutex.lock();
		try {
			sendBuffer.write(socket);
		} finally {
			mutex.unlock();
		}
	}

	private APacket read() throws IOException, ClassNotFoundException {
		if (!readBuffer.hasRemaining()) {
			if (lenNextPacket != -1) {
				readBuffer.flip();

				// The buffer was allocated with exactly lenNextPacket bytes, so the whole backing
				// array is the payload.
				byte[] data = readBuffer.array();

				// ready for the next message before decoding, so that one that can't be read is skipped
				lenNextPacket = -1;
				readBuffer = ByteBuffer.allocate(Integer.BYTES);
				return APacket.unserializeAction(data);
			} else {
				readBuffer.flip();

				lenNextPacket = readBuffer.getInt();
				// Zero is accepted and gives an empty payload buffer, which the next call decodes
				// at once.
				if (lenNextPacket < 0 || lenNextPacket > MAX_PACKET_LENGTH)
					throw new ProtocolException("Packet length " + lenNextPacket + " from " + socket);
				readBuffer = ByteBuffer.allocate(lenNextPacket);
			}
		}

		return null;
	}

	public void put(String str) {
		mutex.lock();
		try {
			sendBuffer.put(str);
			// Registering an already registered channel again updates its interest set, adding
			// write so that the queued bytes get flushed.
			socket.register(selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
		} catch (ClosedChannelException e) {
			Logger.getLogger(SocketSenderReceiver.class).warning("Unable to register " + socket);
			close();
		}
		mutex.unlock();
	}

	public void put(byte[] buffer) {
		mutex.lock();
		try {
			sendBuffer.put(buffer);
			socket.register(selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
		} catch (ClosedChannelException e) {
			Logger.getLogger(SocketSenderReceiver.class).warning("Unable to register " + socket);
			close();
		}
		mutex.unlock();
	}

	public void put(APacket packet) {
		mutex.lock();
		try {
			sendBuffer.put(packet);
			socket.register(selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
		} catch (ClosedChannelException e) {
			Logger.getLogger(SocketSenderReceiver.class).warning("Unable to register " + socket);
			close();
		} catch (IOException e) {
			// A serialization failure, such as a field that is not serializable, drops only this
			// packet and keeps the connection.
			Logger.getLogger(SocketSenderReceiver.class).info("Unable to send packet (no APacket children) " + socket);
		}
		mutex.unlock();
	}
	
	public int packetsRemaining() {
		return packetsRecv.size();
	}

	public boolean hasPacketsRemaining() {
		if (packetsRecv.size() > 0)
			return true;
		return false;
	}
	
	public APacket getPacket() {
		return packetsRecv.poll();
	}
	
	@Override
	public String toString() {
		return "SocketSenderReceiver [socket=" + socket + "]";
	}

	/**
	 * Bytes between readPosition and writePosition are framed but not yet sent. New frames are
	 * appended at writePosition.
	 */
	private class ExtendableNetworkByteBuffer {
		private ByteBuffer buffer;
		private int baseCapacity;
		private int capacity;
		private int writePosition = 0;
		private int readPosition = 0;

		public ExtendableNetworkByteBuffer(int capacity) {
			baseCapacity = capacity;
			this.capacity = capacity;
			buffer = ByteBuffer.allocate(capacity);
		}

		public void put(byte[] src) {
			// The check includes the 4-byte header. With capacity 4096, writePosition 4000 and a
			// 200-byte payload, 4204 bytes are needed, so the buffer grows to 8192.
			if ((writePosition + src.length) + Integer.BYTES > capacity) { // add int length
				extendBuffer((writePosition + src.length) + Integer.BYTES);
			}

			this.buffer.position(this.writePosition);
			this.buffer.putInt(src.length);
			this.buffer.put(src);
			this.writePosition = this.buffer.position();
		}

		public void put(String str) {
			// Uses the platform default charset.
			put(str.getBytes());
		}

		public void put(APacket packet) throws IOException {
			put(APacket.serializeAction(packet));
		}

		public void write(SocketChannel socket) throws IOException {
			buffer.position(this.readPosition);
			buffer.limit(writePosition);

			socket.write(buffer);
			// After a partial write, the sent prefix is skipped on the next flush. After a full
			// write, both positions return to 0 and the buffer is reused from its start.
			if (buffer.hasRemaining()) {
				this.readPosition = buffer.position(); // save new position
			} else {
				SocketSenderReceiver.this.socket.register(selector, SelectionKey.OP_READ);
				// now we don't have anything to send so we will change the
				// socket registration to select the read on socket and not
				// write on it (to put directly if the client send something for
				// us)

				this.readPosition = 0;
				this.writePosition = 0;
			}

			buffer.limit(buffer.capacity());
			buffer.position(this.writePosition);
		}

		private void extendBuffer(int minSizeNeeded) {
			// Grows in steps of the base capacity: with base 4096 and 10000 needed, capacity goes
			// 4096, 8192, 12288.
			while (capacity < minSizeNeeded) {
				this.capacity += this.baseCapacity;
			}

			ByteBuffer newBuffer = ByteBuffer.allocate(capacity);
			// Copies from 0, including bytes already sent, so readPosition and writePosition stay
			// valid in the new buffer.
			this.buffer.position(0);
			this.buffer.limit(this.writePosition);
			newBuffer.put(this.buffer);
			this.buffer = newBuffer;
		}
	}
}
