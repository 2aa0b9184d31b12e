package com.syvoVia.server;

import com.syvoVia.common.APacket;
import com.syvoVia.common.SocketSenderReceiver;

import java.lang.reflect.ParameterizedType;

public abstract class SpecificPacketReceivedEvent<T extends APacket> {
	private Class<T> classT;
	
	@SuppressWarnings("unchecked")
	public SpecificPacketReceivedEvent() {
		// The type argument is read from the direct superclass, so a subclass must name a concrete
		// type, such as new SpecificPacketReceivedEvent<MyPacket>(){}, or this cast fails.
		this.classT = (Class<T>)((ParameterizedType)getClass().
			      getGenericSuperclass()).
			        getActualTypeArguments()[0];
	}
	
	/**
	 * This method will be called when the server has received a packet of type T from a client
	 * @param sender the client
	 * @param packet the received packet
	 */
	public abstract void specificPacketReceived( SocketSenderReceiver sender, T packet );
	
	/**
	 * Return the class of the template
	 * @return the class of the template T
	 */
	public Class<T> getTemplateClass() {
		return this.classT;
	}
	
	/**
	 * Casts the received packet to T and forwards it to the typed handler
	 * @param sender the client
	 * @param packet the received packet
	 */
	@SuppressWarnings("unchecked")
	public void specificPacketReceived( SocketSenderReceiver sender, Object packet ) {
		// The cast is unchecked; TCPServer only passes packets whose exact class equals the
		// template class.
		specificPacketReceived( sender, (T)packet );
	}
}
