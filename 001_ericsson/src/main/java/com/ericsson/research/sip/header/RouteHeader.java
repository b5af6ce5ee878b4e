/*
 * Keeps an ordered Vector of Contact entries for the Route header and prints them comma-separated
 * in stored order. addRoute puts a new entry first or last, and clone copies the entries in index
 * order.
 */
package com.ericsson.research.sip.header;

import java.util.Enumeration;
import java.util.Vector;

public class RouteHeader extends Header {
	
	private Vector routes;

	public RouteHeader() {
		routes = new Vector();
	}
	
	public RouteHeader(Contact route) {
		routes = new Vector();
		addRoute(route, true);
	}
	
	public Header clone() {
		RouteHeader header = new RouteHeader();
		
		for (int i = 0; i < this.getNumberOfRoutes(); i++) {
			header.addRoute(this.getRoute(i).clone(), false);
		}
		header.copyParameters(this);

		return header;
	}
	
	public String getName() {
		return "Route";
	}

	public void printValue(StringBuffer str) {
		for (Enumeration e = routes.elements(); e.hasMoreElements();) {
			((Contact) e.nextElement()).toStringBuffer(str);
			// A comma goes only between entries, so two routes print as first,second with no
			// trailing comma, and an empty list prints nothing.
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
