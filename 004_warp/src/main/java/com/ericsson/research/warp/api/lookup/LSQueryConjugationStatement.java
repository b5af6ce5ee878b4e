/*
 * Inner node of the query tree that joins the left and right LSQueryStatement subtrees with AND or
 * OR. Its fields are public and mapped to JAXB elements.
 */
package com.ericsson.research.warp.api.lookup;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "lsconjugation")
public class LSQueryConjugationStatement {

    /**
     * Each constant's toString returns its keyword text.
     */
    public static enum LSQConjugation {

        AND("AND"),
        OR("OR");

        private String value;

        LSQConjugation(String v) {
            this.value = v;
        }

        @Override
        public String toString() {
            return this.value;
        }

    }

    @XmlElement
    public LSQConjugation conjugation;

    @XmlElement
    public LSQueryStatement left;

    @XmlElement
    public LSQueryStatement right;

    /**
     * Leaves conjugation, left and right null until JAXB fills them.
     */
    @SuppressWarnings("unused")
	@Deprecated
    public LSQueryConjugationStatement() {
        // JAXB cruft
    }

    public LSQueryConjugationStatement(LSQConjugation operand, LSQueryStatement left, LSQueryStatement right) {
        this.conjugation = operand;
        this.left = left;
        this.right = right;
    }

}
