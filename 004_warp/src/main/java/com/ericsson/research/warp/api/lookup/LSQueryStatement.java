/*
 * Wrapper node that lets any child slot in the tree hold either a relational leaf or a
 * conjunction. Each public constructor sets one of rel or con and sets the other to null. The
 * no-arg constructor leaves both null.
 */
package com.ericsson.research.warp.api.lookup;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="lsstatement")
public class LSQueryStatement {

    @XmlElement
    public LSQueryRelationalStatement rel;
    @XmlElement
    public LSQueryConjugationStatement con;

    public LSQueryStatement(LSQueryRelationalStatement rel) {
        this.rel = rel;
        this.con = null;
    }
    
    public LSQueryStatement(LSQueryConjugationStatement con) {
        this.con = con;
        this.rel = null;
    }
    
    @Deprecated
    // JAXB cruft
    public LSQueryStatement() {
        this.con = null;
        this.rel = null;
    }
    
}
