package com.ericsson.research.util;

public interface ISerializable {
	// -----------------------------------------------------------------
	// SERIALIZE
	// -----------------------------------------------------------------
	/**
	Serialize the object into a SerializeObject.

	@param s Target SerializeObject.
	**/
	public void serialize(SerializeObject s);

	// -----------------------------------------------------------------
	// DESERIALIZE
	// -----------------------------------------------------------------
	/**
	Deserialize the object from a SerializeObject.

	@param s Source SerializeObject.
	**/
	public void deserialize(SerializeObject s);

	// -----------------------------------------------------------------
	// GET SERIALIZE ID
	// -----------------------------------------------------------------
	/**
	Get the serialize id.

	@return Serialize id.
	**/
	public String getSerializeId();

}
