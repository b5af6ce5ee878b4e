package com.ericsson.jme.ims.util;

import java.util.Vector;

import javay.microedition.sip.SipConnection;
import javay.microedition.sip.SipServerConnection;

/**
 * Works on the header value as one string, splitting it on commas that are not inside double
 * quotes.
 */
public class JSR180Fix {

	/**
	 * Splits the first value of the named header into its comma separated
	 * elements. Commas inside double quotes do not split. The space around
	 * each element is not removed.
	 *
	 * @param headername the name of the header
	 * @param scc the connection to read the header from
	 * @return the elements, or null if the header is not present
	 */
	public static String[] getHeaders(String headername, SipServerConnection scc)
	{
		String[] jsr180headers = null;
		String tmpstr;
		int i;
		// The cast lets the server connection be read through the SipConnection header methods.
		jsr180headers = ((SipConnection)scc).getHeaders(headername);
		if(jsr180headers == null || jsr180headers.length <1) return null;
		// Only the first header value is split; any further values of the same header are dropped.
		headername = jsr180headers[0];
		Vector vheaders = new Vector();
		boolean flag = false;
	    int startpos = 0;
		for(i =0;i< headername.length();i++)
	    {
	        // Each quote toggles the in-quote state; a backslash-escaped quote still toggles it.
	        if(headername.charAt(i) == '"')
	        {
	        	if(flag == false)
	        		flag = true;
	        	else
	        		flag = false;
	        }
	        // if we found a comma and our flag is false:
	        else if(flag == false && headername.charAt(i) == ',')
	        {
	            // add the string to the result vector
	        	tmpstr = headername.substring(startpos, i);
	        	vheaders.addElement(tmpstr);
	            startpos = i+1;
	        }
	    }
	    // A trailing comma leaves no empty last element, but two commas in a row give an empty
	    // one; "a,,b" yields "a", "", "b".
	    if(startpos < headername.length())
	    {
	    	tmpstr = headername.substring(startpos, headername.length());
	        vheaders.addElement(tmpstr);
	    }
	    jsr180headers = new String[vheaders.size()];
	    for( i =0;i<jsr180headers.length;i++)
	    	jsr180headers[i] = (String)vheaders.elementAt(i);
	    return jsr180headers;
	}
}
