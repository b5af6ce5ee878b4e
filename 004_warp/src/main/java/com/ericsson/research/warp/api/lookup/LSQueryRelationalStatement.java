/*
 * Leaf node of the query tree that compares the property named key against value using one of five
 * operators. Both key and value are kept as plain strings.
 */
package com.ericsson.research.warp.api.lookup;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="lsrelation")
public class LSQueryRelationalStatement {

	/**
	 * Each constant's toString returns its symbol, which is the same string LSQuery.expr maps to
	 * that constant.
	 */
	public static enum LSQRelationalOperand {
		LESS_THAN("<"),
		GREATER_THAN(">"),
		LESS_THAN_OR_EQUAL("<="),
        GREATER_THAN_OR_EQUAL(">="),
        EQUAL("=");
	
		private String operand;
		
		LSQRelationalOperand(String operand) {
			this.operand = operand;
		}
		
		@Override
		public String toString() {
			return this.operand;
		}
	};

	@XmlElement
	public String key;
	
    @XmlElement
	public LSQRelationalOperand operand;
	
    @XmlElement
	public String value;

	@Deprecated
	@SuppressWarnings("unused")
	// JAXB cruft
	public LSQueryRelationalStatement() {};
	
	/**
	 * The arguments come in the order operand, key, value, which differs from the field order key,
	 * operand, value.
	 */
	public LSQueryRelationalStatement(LSQRelationalOperand operand, String key, String value) {
		super();
		this.key = key;
		this.operand = operand;
		this.value = value;
	}
}
