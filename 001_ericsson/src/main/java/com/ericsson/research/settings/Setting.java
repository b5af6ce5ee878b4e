/*
 * Holds a setting as an identification and a string value, and turns it into bytes for record
 * storage and back. toByteArray writes the identification name and then the value as two
 * length-prefixed UTF strings. valueOf and fromByteArray read them back in the same order and
 * resolve the name through ImsSettingIdentification, so only those names keep their
 * identification.
 */
package com.ericsson.research.settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Setting implementation
 */

public class Setting implements ISetting
{
	private ISettingIdentification identification;
	private String value;
	
	public Setting(ISettingIdentification id, String value)
	{
		this.identification = id;
		this.value = value;
	}	
	
	/**
	 * Gets the ISettingIdentification of this setting
	 * 
	 * @return The ISettingIdentification of this setting.
	 */
	public ISettingIdentification getId()
	{
		return this.identification;
	}

	/**
	 * Gets the value of this setting
	 * 
	 * @return The value of this setting.
	 */
	public String getValue()
	{
		return this.value;
	}
   
   /**
    * Two settings are equal when their unique identifications are equal.
    */
   public boolean equals(Setting setting)
   {
      // Only the identifications are compared, so settings with different values are still equal,
      // and a null argument throws NullPointerException.
      if(setting.getId().getUniqueIdentification().equals(this.getId().getUniqueIdentification()))
      {
         return true;
      }
      
      return false;
   }
   
	public byte[] toByteArray() throws IOException{
		byte[] arr = null;


        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        // writeUTF stores a two-byte length first, so a value longer than 65535 encoded bytes
        // throws an exception.
        dout.writeUTF(this.getId().getUniqueIdentification());
        dout.writeUTF(this.getValue());        
        arr = bout.toByteArray();

        dout.close();
        bout.close();

		return arr;
	}

	public static ISetting valueOf(byte[] data) throws IOException{
      Setting set=null;
      ByteArrayInputStream bin = new ByteArrayInputStream(data);
      DataInputStream din = new DataInputStream(bin);

      // An unknown name gives a null identification rather than an error, and truncated data
      // throws EOFException.
      set= new Setting(ImsSettingIdentification.valueOf(din.readUTF()),din.readUTF());

      din.close();
      bin.close();

      return (ISetting)set;

	}
	
	public void fromByteArray(byte[] data) throws IOException{

		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream din = new DataInputStream(bin);


		this.identification=ImsSettingIdentification.valueOf(din.readUTF());
		this.value=din.readUTF();        

		din.close();
		bin.close();
	}

}
