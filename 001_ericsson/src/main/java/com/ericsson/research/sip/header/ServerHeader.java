/*
 * Stores a product name and a version for the Server header and prints them as product/version.
 * clone copies both strings and the parameters.
 */
package com.ericsson.research.sip.header;

public class ServerHeader extends Header {
	
	private String product;
	private String version;
	
	public ServerHeader() {
	}
	
	public ServerHeader(String product, String version) {
		setProduct(product);
		setVersion(version);
	}
	
	public Header clone() {
		ServerHeader server = new ServerHeader();
		
		server.setProduct(this.getProduct());
		server.setVersion(this.getVersion());
		server.copyParameters(this);

		return server;
	}
	
	public String getName() {
		return "Server";
	}
	
	/**
	 * Parameters are not written here. For example, "agent" and "1.0" give "agent/1.0", and an
	 * unset part is appended as the text null.
	 */
	public void printValue(StringBuffer buf) {
		buf.append(getProduct());
		buf.append("/");
		buf.append(getVersion());
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
}
