/*
 * Defines a fixed set of eight setting identifications as shared constants, each wrapping a name
 * string, and the private constructor keeps any others from being made. valueOf maps a name back
 * to its constant ignoring case, and getAllValidSettingIds hands out the whole set in a new
 * Vector.
 */
package com.ericsson.research.settings;

import java.util.Vector;

public class ImsSettingIdentification implements ISettingIdentification
{
	public final static ImsSettingIdentification PROXY_URI = new ImsSettingIdentification("ProxyUri");
	public final static ImsSettingIdentification PUBLIC_USER_IDENTITY = new ImsSettingIdentification("PublicUserIdentity");
	public final static ImsSettingIdentification PRIVATE_USER_IDENTITY = new ImsSettingIdentification("PrivateUserIdentity");
	public final static ImsSettingIdentification PASSWORD = new ImsSettingIdentification("Password");
	public final static ImsSettingIdentification AUTHENTICATION_REALM = new ImsSettingIdentification("AuthenticationRealm");
	public final static ImsSettingIdentification CAPABILITY_SET = new ImsSettingIdentification("CapabilitySet");
	public final static ImsSettingIdentification NAME = new ImsSettingIdentification("Name");
	public final static ImsSettingIdentification AUTOSTART = new ImsSettingIdentification("Autostart");
	
	/**
	 * Bounds the loop in valueOf, so it must stay equal to the number of entries in validIds.
	 */
	private static int validIdCount = 8;
	private static final ImsSettingIdentification[] validIds = new ImsSettingIdentification[]{
		PROXY_URI, PUBLIC_USER_IDENTITY, 
		PRIVATE_USER_IDENTITY, PASSWORD, 
		AUTHENTICATION_REALM, CAPABILITY_SET, 
		NAME, AUTOSTART};


	private String identification;

   private ImsSettingIdentification(String id)
   {
      this.identification = id;
   }

   /**
    * Returns the constant whose name matches ignoring case, so "proxyuri" gives PROXY_URI. Unknown
    * names give null, and a null id throws NullPointerException.
    */
   public static ImsSettingIdentification valueOf(String id)
   {
      for(int i = 0; i < validIdCount; i++)
      {
         if(id.equalsIgnoreCase(validIds[i].getUniqueIdentification()))
         {
            return  validIds[i];
         }
      }

      return null;
   }

   public String toString()
   {
      return this.identification;
   }

   public String getUniqueIdentification() {
      return this.identification;
   }


   public static Vector getAllValidSettingIds(){
      // A fresh Vector is built on each call, so changing it does not touch validIds.
      Vector settingIds = new Vector(validIds.length);
      for(int i=0;i<validIds.length; i++)
         settingIds.addElement(validIds[i]);
      return settingIds;
   }

}
