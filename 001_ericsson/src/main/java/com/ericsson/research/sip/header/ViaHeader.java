/*
 * Keeps the ordered ViaHop entries of a Via header and prints them comma-separated in stored
 * order. The branch constructor seeds one hop that carries only the branch parameter, addHop puts
 * a hop first or last, and clone copies the hops in index order.
 */
package com.ericsson.research.sip.header;

import java.util.Enumeration;
import java.util.Vector;

public class ViaHeader extends Header {

	private Vector hops;

	public ViaHeader() {
		hops = new Vector();
	}

	public ViaHeader(String branch) {
		hops = new Vector();

		ViaHop vh = new ViaHop();

		vh.setParameter("branch", branch);

		addHop(vh, true);
	}

	public Header clone() {
		ViaHeader header = new ViaHeader();

		for (int i = 0; i < this.getNumberOfHops(); i++) {
			// Appending at the end preserves the source order of the hops.
			header.addHop(this.getHop(i).clone(), false);
		}
		header.copyParameters(this);

		return header;
	}

	public String getName() {
		return "Via";
	}

	public void printValue(StringBuffer str) {
		for (Enumeration e = hops.elements(); e.hasMoreElements();) {
			((ViaHop) e.nextElement()).toStringBuffer(str);
			if (e.hasMoreElements()) str.append(",");
		}
	}

	public void addHop(ViaHop via, boolean atBeginning) {
		if (atBeginning) hops.insertElementAt(via, 0);
		else hops.addElement(via);
	}

	public ViaHop getHop(int index) {
		return (ViaHop) hops.elementAt(index);
	}

	public int getNumberOfHops() {
		return hops.size();
	}

}
