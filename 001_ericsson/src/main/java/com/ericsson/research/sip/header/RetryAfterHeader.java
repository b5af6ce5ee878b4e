/*
 * Holds a Retry-After delay in seconds with an optional comment and parameters, and writes them in
 * that order.
 */
package com.ericsson.research.sip.header;

public class RetryAfterHeader extends Header {
	
	/**
	 * Stays 0 when the no-argument constructor is used.
	 */
	private int seconds;
	private String comment;
	
	public RetryAfterHeader() {
	}
	
	public RetryAfterHeader(int seconds, String comment) {
		setSeconds(seconds);
		setComment(comment);
	}
	
	public Header clone() {
		RetryAfterHeader retryAfter = new RetryAfterHeader();
		
		retryAfter.setSeconds(this.getSeconds());
		retryAfter.setComment(this.getComment());
		retryAfter.copyParameters(this);

		return retryAfter;
	}
	
	public String getName() {
		return "Retry-After";
	}
	
	public void printValue(StringBuffer buf) {
		buf.append(seconds);
		String comment;
		// A null or empty comment is skipped entirely, so no trailing space is written. For
		// example, 120 with the comment "(busy)" gives "120 (busy)" before the parameters.
		if ((comment = getComment()) != null && comment.length() > 0) {
			buf.append(" ");
			buf.append(comment);
		}
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toStringBuffer(buf);
		return buf.toString();
	}
	
	public int getSeconds() {
		return seconds;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	
}
