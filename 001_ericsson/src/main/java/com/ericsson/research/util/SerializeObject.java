package com.ericsson.research.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class SerializeObject {
	// Input data members
	private ByteArrayInputStream inputBuffer = null;
	private DataInputStream input = null;
	private byte[] inputData = null;

	// Output data members
	private ByteArrayOutputStream outputBuffer = null;
	private DataOutputStream output = null;

	// CONSTRUCTOR
	public SerializeObject(byte[] indata) {
		// Is data provided?
		if (indata == null) {
			// No, data is coming...
			this.outputBuffer = new ByteArrayOutputStream();
			this.output = new DataOutputStream(this.outputBuffer);
		}
		else {
			//
			// Data provided, prepare input. Output not needed.
			//
			this.inputBuffer = new ByteArrayInputStream(indata);
			this.input = new DataInputStream(this.inputBuffer);
			this.inputData = indata;
		}
	}

	// -----------------------------------------------------------------
	// SERIALIZETOOL::WRITE BYTE
	// -----------------------------------------------------------------
	/**
	Write a byte to the output buffer
	@param value value as byte
	*/
	public void writeByte(byte value) throws IOException {
		this.output.writeByte(value);
	}

	// -----------------------------------------------------------------
	// SERIALIZETOOL::WRITE BOOLEAN
	// -----------------------------------------------------------------
	/**
	Write a boolean to the output buffer
	@param active true or false
	*/
	public void writeBoolean(boolean active) throws IOException {
		this.output.writeBoolean(active);
	}

	// -----------------------------------------------------------------
	// SERIALIZETOOL::WRITE INTEGER
	// -----------------------------------------------------------------
	/**
	Write an integer to the output buffer
	@param value Source
	*/
	public void writeInt(int value) throws IOException {
		this.output.writeInt(value);
	}

	// -----------------------------------------------------------------
	// SERIALIZETOOL::WRITE LONG
	// -----------------------------------------------------------------
	/**
	Write a long to the output buffer
	@param value Source
	*/
	public void writeLong(long value) throws IOException {
		this.output.writeLong(value);
	}

	// -----------------------------------------------------------------
	// SERIALIZETOOL::WRITE UTF
	// -----------------------------------------------------------------
	/**
	Write a string to the output buffer
	@param uri Source string
	*/
	public void writeUTF(String uri) throws IOException {
		if (uri == null) {
			this.output.writeByte((byte) 0);
		}
		else {
			this.output.writeByte((byte) 1);
			this.output.writeUTF(uri);
		}
	}

	// -----------------------------------------------------------------
	// WRITE SERIALIZEABLE
	// -----------------------------------------------------------------
	/**
	Write one ISerializable object
	@param serializable Source object
	*/
	public void writeSerializable(ISerializable serializable) throws IOException {
		// Is object reference passed?
		if (serializable == null) {
			// NO! Mark the encounter to deserialize
			this.output.writeByte((byte) 0);
		}
		else {
			// Mark the encounter to deserialize
			this.output.writeByte((byte) 1);

			// Write the class name
			writeUTF(serializable.getClass().getName());

			// Write the actual resource
			serializable.serialize(this);
		}
	}

	// -----------------------------------------------------------------
	// WRITE VECTOR
	// -----------------------------------------------------------------
	/**
	Write a vector of ISerializable objects
	@param items Source vector
	*/
	public void writeSerializables(Vector items) throws IOException {
		// Number of entries
		writeInt(items.size());

		// Write the entries
		Enumeration iterator = items.elements();

		while (iterator.hasMoreElements()) {
			ISerializable element = (ISerializable) iterator.nextElement();
			writeSerializable(element);
		}
	}

	// -----------------------------------------------------------------
	// SERIALIZETOOL::READ BYTE
	// -----------------------------------------------------------------
	/**
	Read a byte from the input buffer
	@return value as byte
	*/
	public byte readByte() throws IOException {
		return this.input.readByte();
	}

	// -----------------------------------------------------------------
	// SERIALIZETOOL::READ BOOLEAN
	// -----------------------------------------------------------------
	/**
	Read a boolean from the input buffer
	@return true or false
	*/
	public boolean readBoolean() throws IOException {
		return this.input.readBoolean();
	}

	// -----------------------------------------------------------------
	// READ INTEGER
	// -----------------------------------------------------------------
	/**
	Read an integer from the input buffer
	@return value as integer
	*/
	public int readInt() throws IOException {
		return this.input.readInt();
	}

	// -----------------------------------------------------------------
	// READ LONG
	// -----------------------------------------------------------------
	/**
	Read a long from the input buffer
	@return value as long
	*/
	public long readLong() throws IOException {
		return this.input.readLong();
	}

	// -----------------------------------------------------------------
	// READ UTF
	// -----------------------------------------------------------------
	/**
	Read a string from the input buffer
	@return String
	*/
	public String readUTF() throws IOException {
		String str = null;

		// Read marker in order to deserialize?
		if (this.input.readByte() != 0) {
			// Read String
			str = this.input.readUTF();
		}

		return str;
	}

	// -----------------------------------------------------------------
	// READ SERIALIZEABLE
	// -----------------------------------------------------------------
	/**
	Read one ISerializable object
	@param item Target object
	*/
	public void readSerializable(ISerializable item) throws IOException {
		byte readMarker;

		// Read marker
		readMarker = this.input.readByte();

		// Read marker in order to deserialize?
		if (readMarker != 0) {
			// Skip the class name, written with its own marker by writeUTF
			readUTF();

			// Deserialize the object
			item.deserialize(this);
		}
	}

	// -----------------------------------------------------------------
	// READ VECTOR
	// -----------------------------------------------------------------
	/**
	Read a vector of ISerializable objects
	@return Vector of objects
	*/
	public Vector readSerializables() throws IOException {
		// Initialize
		Vector items = null;
		int size;

		// Number of entries
		size = readInt();

		// Create vector
		items = new Vector(size);

		// Read entries
		while (size > 0) {
			items.addElement(readSerializable());
			--size;
		}

		return items;
	}

	// -----------------------------------------------------------------
	// READ SERIALIZEABLE
	// -----------------------------------------------------------------
	/**
	Read one ISerializable object
	@return ISerializable object
	*/
	public ISerializable readSerializable() throws IOException {
		byte readMarker;
		ISerializable item;
		Object o;

		// Read marker
		readMarker = this.input.readByte();

		// Read marker in order to deserialize?
		if (readMarker != 0) {
			// Class name
			String className;

			try {
				// Read class name
				className = readUTF();

				// Look up the class
				Class cls = Class.forName(className);

				// Is this a true ISerializable?
				if (!ISerializable.class.isAssignableFrom(cls)) {
					// Pass on an empty serializeable
					return null;
				}

				// Create a new serialized capable object
				o = cls.newInstance();

				// Is this a true ISerializable?
				if (!(o instanceof ISerializable)) {
					// Pass on an empty serializeable
					return null;
				}

				item = (ISerializable) o;

				// Deserialize the object
				item.deserialize(this);
			}
			catch (Exception e) {
				// Log
				System.out.println(e.getClass().getName() + " in readSerializeable()");
				e.printStackTrace();

				// The object's data cannot be consumed, so the stream cannot continue
				throw new IOException(e.getClass().getName() + " in readSerializeable()");
			}
		}
		else {
			item = null;
		}

		return item;
	}

	// -----------------------------------------------------------------
	// TO BYTE ARRAY
	// -----------------------------------------------------------------
	/**
	Get byte array of serialized data
	@return byte[]
	*/
	public byte[] toByteArray() {
		if (this.outputBuffer != null) {
			return this.outputBuffer.toByteArray();
		}
		else if (this.inputData != null) {
			return this.inputData;
		}
		else {
			return null;
		}
	}

	// -----------------------------------------------------------------
	// TO HAS MORE DATA
	// -----------------------------------------------------------------
	/**
	More data to read?
	*/
	public boolean hasMoreSerializables() {
		try {
			return (this.input.available() > 0);
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

}
