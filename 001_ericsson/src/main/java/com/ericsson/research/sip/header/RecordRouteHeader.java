/*
 * Holds an ordered list of Contact routes for the Record-Route header and writes them out as one
 * comma-separated value. addRoute puts a route at the front or the back, getRoute reads one by
 * index, and clone copies each route in turn.
 */
package com.ericsson.research.sip.header;

import java.util.Enumeration;
import java.util.Vector;

public class RecordRouteHeader extends Header {
	
	private Vector routes;

	public RecordRouteHeader() {
		routes = new Vector();
	}
	
	public RecordRouteHeader(Contact route) {
		routes = new Vector();
		addRoute(route, true);
	}
	
	public Header clone() {
		RecordRouteHeader header = new RecordRouteHeader();
		
		for (int i = 0; i < this.getNumberOfRoutes(); i++) {
			// Appending each cloned route at the back keeps the source order, where inserting at
			// the front would reverse it.
			header.addRoute(this.getRoute(i).clone(), false);
		}
		header.copyParameters(this);

		return header;
	}
	
	public String getName() {
		return "Record-Route";
	}

	public void printValue(StringBuffer str) {
		for (Enumeration e = routes.elements(); e.hasMoreElements();) {
			((Contact) e.nextElement()).toStringBuffer(str);
			if (e.hasMoreElements()) str.append(",");
		}
	}

	public void addRoute(Contact c, boolean atBeginning) {
		if (atBeginning) routes.insertElementAt(c, 0);
		else routes.addElement(c);
	}

	public Contact getRoute(int index) {
		return (Contact) routes.elementAt(index);
	}

	public int getNumberOfRoutes() {
		return routes.size();
	}
}
