package com.syvoVia.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class APacket implements Serializable {
	private static final long serialVersionUID = 5770184371847411542L;

	public static byte[] serializeAction(APacket action) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = new ObjectOutputStream(bos);

		out.writeObject(action);

		return bos.toByteArray();
	}

	public static APacket unserializeAction(byte[] data) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ObjectInput in = new ObjectInputStream(bis);

		APacket ret = (APacket) in.readObject();

		return ret;
	}
}
