package com.syvoVia.client;

import com.syvoVia.common.APacket;
import com.syvoVia.common.SocketSenderReceiver;

import java.lang.reflect.ParameterizedType;

/**
 * Like JTextField and addActionListener<br>
 * You have to override this class and add an object to an TCPClient<br>
 * For example if you set T to me packetToSend you will have this method :<br>
 * specificPacketReceivedFromServer(SocketSenderReceiver server, mypacketToSend packet)
 */
public abstract class SpecificPacketReceivedFromServerEvent<T extends APacket> {
	/**
	 * T is read from the direct superclass, so a subclass must extend this class directly with a
	 * concrete packet type, or construction fails with a ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private Class<T> classT = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

	public abstract void specificPacketReceivedFromServer(SocketSenderReceiver server, T action);

	public Class<T> getTemplateClass() {
		return classT;
	}
	
	/**
	 * The cast is not checked here, because the client only passes packets whose exact class is T.
	 */
	@SuppressWarnings("unchecked")
	public void specificPacketReceivedFromServer(SocketSenderReceiver server, Object packet) {
		specificPacketReceivedFromServer(server, (T)packet);
	}
}
