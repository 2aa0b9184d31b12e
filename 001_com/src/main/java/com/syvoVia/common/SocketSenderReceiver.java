/*
 * Frames messages over a non-blocking socket channel as a 4-byte length followed by that many
 * bytes of a serialized APacket. Outgoing data is appended to a growable buffer under a lock, and
 * the channel's interest is switched to write plus read; when the selector reports the channel
 * writable, isWriteable drains as much as the socket takes and drops write interest once the
 * buffer is empty. Incoming bytes go through a two-state reader that alternates between a header
 * buffer and a body buffer, and finished packets are queued until getPacket takes them. An end of
 * stream or an out-of-range length is raised as an IOException so the owning loop can disconnect.
 */
package com.syvoVia.common;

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
	/* A longer packet is refused: its length header is taken as a peer that doesn't frame its messages, and the peer is disconnected */
	private static final int MAX_PACKET_LENGTH = 16 * 1024 * 1024;

	private ExtendableNetworkByteBuffer sendBuffer;
	private SocketChannel socket;
	/**
	 * Filled by isReadable and emptied in arrival order by getPacket.
	 */
	private Queue<APacket> packetsRecv = new LinkedList<APacket>();

	/**
	 * -1 means readBuffer is collecting the 4-byte header; any other value is the body length
	 * readBuffer was sized to.
	 */
	private int lenNextPacket = -1;
	private ByteBuffer readBuffer = ByteBuffer.allocate(Integer.BYTES);

	private Selector selector;

	/**
	 * Fair lock shared by the put methods and isWriteable, so appending to and draining sendBuffer
	 * never overlap; waiting threads get it in arrival order.
	 */
	private final Lock mutex = new ReentrantLock(true);

	public SocketSenderReceiver(SocketChannel socket, Selector selector) {
		this.socket = socket;
		this.selector = selector;
		this.initSendBuffer(4096);
	}

	public SocketSenderReceiver(SocketChannel socket, Selector selector, int capacity) {
		this.socket = socket;
		this.selector = selector;
		this.initSendBuffer(capacity);
	}

	private void initSendBuffer(int capacity) {
		this.sendBuffer = new ExtendableNetworkByteBuffer(capacity);
	}

	/**
	 * Each call does one channel read and at most one step of the header/body state, so a header
	 * and its body finish on separate calls; a length of 0 yields an empty body buffer that
	 * completes on the following call.
	 */
	public void isReadable() throws IOException {
		APacket packet = null;
		if (socket.read(readBuffer) == -1) {
			throw new EOFException("End of stream from " + socket);
		}
		try {
			if ((packet = read()) != null) {
				packetsRecv.add(packet);
			}
		} catch (ProtocolException e) {
			throw e;
		} catch (ClassNotFoundException | ClassCastException | IOException e) {
			e.printStackTrace();
		}
	}

	public void isWriteable() throws IOException {
		this.mutex.lock();
		try {
			sendBuffer.write(socket);
		} finally {
			this.mutex.unlock();
		}
	}

	private APacket read() throws IOException, ClassNotFoundException {
		if (!readBuffer.hasRemaining()) {
			/* Already know the length */
			if (lenNextPacket != -1) {
				readBuffer.flip();
				byte[] data = readBuffer.array();
				/* Ready for the next message before decoding, so that one that can't be read is skipped */
				lenNextPacket = -1;
				readBuffer = ByteBuffer.allocate(Integer.BYTES);
				return APacket.unserializeAction(data);
			} else {
				readBuffer.flip();
				// ByteBuffer reads big-endian by default: header bytes 00 00 01 00 give 256, so a
				// 256-byte body buffer is allocated next.
				lenNextPacket = readBuffer.getInt();
				if (lenNextPacket < 0 || lenNextPacket > MAX_PACKET_LENGTH) {
					throw new ProtocolException("Packet length " + lenNextPacket + " from " + socket);
				}
				readBuffer = ByteBuffer.allocate(lenNextPacket);
			}
		}
		return null;
	}

	public void put(String str) {
		this.mutex.lock();
		try {
			this.sendBuffer.put(str);
			// Registering an already registered channel updates its interest set, so the selector
			// starts reporting it writable and isWriteable flushes the new data.
			socket.register(selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
		} catch (ClosedChannelException e) {
			e.printStackTrace();
		}
		this.mutex.unlock();
	}

	public void put(byte[] buffer) {
		this.mutex.lock();
		try {
			this.sendBuffer.put(buffer);
			socket.register(selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
		} catch (ClosedChannelException e) {
			e.printStackTrace();
		}
		this.mutex.unlock();
	}

	public void put(APacket packet) {
		this.mutex.lock();
		try {
			this.sendBuffer.put(packet);
			socket.register(selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
		} catch (ClosedChannelException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.mutex.unlock();
	}

	public int packetsRemaining() {
		return this.packetsRecv.size();
	}

	public boolean hasPacketsRemaining() {
		if (this.packetsRecv.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public APacket getPacket() {
		return this.packetsRecv.poll();
	}

	private class ExtendableNetworkByteBuffer {
		/* Used to add the length header to outgoing data */
		private ByteBuffer buffer;
		private int baseCapacity;
		private int capacity;
		private int writePosition = 0; /* Position to write new data in buffer */
		private int readPosition = 0; /* Position to start reading data on write */

		public ExtendableNetworkByteBuffer(int capacity) {
			this.baseCapacity = capacity;
			this.capacity = capacity;
			buffer = ByteBuffer.allocate(capacity);
		}

		public void put(byte[] src) {
			// Room is needed for the 4-byte length plus the data, e.g. with capacity 4096,
			// writePosition 4000 and a 200-byte array, 4204 is needed and the buffer grows to
			// 8192.
			if (this.writePosition + src.length + Integer.BYTES > this.capacity) {
				this.extendBuffer(this.writePosition + src.length + Integer.BYTES);
			}

			this.buffer.position(this.writePosition);
			this.buffer.putInt(src.length);
			this.buffer.put(src);
			this.writePosition = this.buffer.position();
		}

		public void put(String str) {
			this.put(str.getBytes());
		}

		public void put(APacket packet) throws IOException {
			this.put(APacket.serializeAction(packet));
		}

		/**
		 * Sends bytes from readPosition up to writePosition; a partial write keeps the new
		 * readPosition for the next writable event, while a full drain resets both positions so
		 * the buffer is reused from the start.
		 */
		public void write(SocketChannel socket) throws IOException {
			this.buffer.position(this.readPosition);
			this.buffer.limit(this.writePosition);
			socket.write(buffer);
			if (this.buffer.hasRemaining()) {
				this.readPosition = this.buffer.position();
			} else {
				// Dropping write interest once everything is sent stops the selector from
				// reporting the channel writable on every select.
				SocketSenderReceiver.this.socket.register(SocketSenderReceiver.this.selector, SelectionKey.OP_READ);
				this.readPosition = 0;
				this.writePosition = 0;
			}
			this.buffer.limit(this.buffer.capacity());
			this.buffer.position(this.writePosition);

		}

		/**
		 * Capacity grows in whole multiples of baseCapacity until it reaches the size needed, and
		 * only bytes 0 to writePosition are copied, including ones already sent but not yet reset.
		 */
		private void extendBuffer(int minSizeNeeded) {
			while (this.capacity < minSizeNeeded) {
				this.capacity += this.baseCapacity;
			}

			ByteBuffer newBuffer = ByteBuffer.allocate(this.capacity);
			this.buffer.position(0);
			this.buffer.limit(this.writePosition);
			newBuffer.put(this.buffer);
			buffer = newBuffer;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SocketSenderReceiver [socket=");
		builder.append(socket);
		builder.append("]");
		return builder.toString();
	}
}
