/*
 * Builds boolean query trees for service lookup out of LSQueryStatement nodes, each of which wraps
 * either a relational leaf (key, operator, value) or an AND/OR join of two sub-statements. The
 * expr methods create leaves, and and/or combine statements the caller has already built. None of
 * these builders touch root, so the finished tree must be handed to setRoot. Field access lets
 * JAXB marshal the whole tree under an lsquery element.
 */
package com.ericsson.research.warp.api.lookup;

import com.ericsson.research.warp.api.configuration.ServicePropertyName;
import com.ericsson.research.warp.api.lookup.LSQueryConjugationStatement.LSQConjugation;
import com.ericsson.research.warp.api.lookup.LSQueryRelationalStatement.LSQRelationalOperand;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Expression tree builder. The tree might look like this:
 * 
 *       /\      
 *      OR  c=d  
 *     /\        
 *   AND a=b     
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="lsquery")
public class LSQuery {

	/**
	 * Read and written directly by JAXB because of field access; it stays null until setRoot or
	 * unmarshalling fills it.
	 */
	@XmlElement
	LSQueryStatement root;

	public void setRoot(LSQueryStatement root) {
		this.root = root;
	}

	public LSQueryStatement getRoot() {
		return root;
	}

    public LSQueryStatement and(LSQueryStatement l, LSQueryStatement r) {
        return new LSQueryStatement(new LSQueryConjugationStatement(LSQConjugation.AND, l, r));
    }
    
    public LSQueryStatement or(LSQueryStatement l, LSQueryStatement r) {
        return new LSQueryStatement(new LSQueryConjugationStatement(LSQConjugation.OR, l, r));
    }
    
    /**
     * The operator is matched by exact string comparison, so "<=" gives LESS_THAN_OR_EQUAL. Any
     * other text, such as "!=" or "==", leaves lsqOp null and throws an IllegalArgumentException
     * with no message. A null operand throws a NullPointerException at the first equals call.
     */
    public LSQueryStatement expr(String key, String operand, String value) {

	    LSQRelationalOperand lsqOp = null;
        
	    if (operand.equals("<"))
	        lsqOp = LSQRelationalOperand.LESS_THAN;
	    else if (operand.equals(">"))
	        lsqOp = LSQRelationalOperand.GREATER_THAN;
	    else if (operand.equals("<="))
	        lsqOp = LSQRelationalOperand.LESS_THAN_OR_EQUAL;
	    else if (operand.equals(">="))
            lsqOp = LSQRelationalOperand.GREATER_THAN_OR_EQUAL;
	    else if (operand.equals("="))
	        lsqOp = LSQRelationalOperand.EQUAL;
	    
	    if (lsqOp == null)
	        throw new IllegalArgumentException();
	    
        return new LSQueryStatement(new LSQueryRelationalStatement(lsqOp, key, value));
    }

    
    /**
     * The property name's toString() becomes the key, so the leaf is the same as one built from
     * that string.
     */
    public LSQueryStatement expr(ServicePropertyName key, String operand, String value) {
        return expr(key.toString(), operand, value);
    }
    
}
