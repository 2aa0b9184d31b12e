/*
 * Base type for every message, with helpers that turn a packet into Java serialization bytes and
 * back. Decoding resolves only packet classes, primitives and java.lang classes, including arrays
 * of these.
 */
package com.syvoVia.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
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
		ObjectInput in = new ObjectInputStream(bis) {
			// only packets, and the java.lang values and arrays they hold, are read
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				Class<?> type = super.resolveClass(desc);
				Class<?> element = type;
				while (element.isArray())
					element = element.getComponentType();
				// Arrays are reduced to their element type first: String[][] checks
				// java.lang.String and passes, int[] passes as primitive, and java.util.ArrayList
				// is rejected with InvalidClassException.
				if (!element.isPrimitive() && !APacket.class.isAssignableFrom(element) && !element.getName().equals("java.lang." + element.getSimpleName()))
					throw new InvalidClassException(desc.getName(), "not a packet");
				return type;
			}
		};

		// Throws ClassCastException when the top-level object is not a packet, for example a bare
		// String.
		return (APacket) in.readObject();
	}
}
