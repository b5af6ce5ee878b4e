/*
 * Stores one name/value entry of a PublishedServiceDescriptor as a row in publ_prop, whose
 * descriptor column points back to its owner. In XML the name becomes an attribute and the value
 * an element. The id and the back-reference are left out of XML, so a property read from XML has a
 * null descriptor until setDescriptor is called.
 */
package com.ericsson.research.warp.api.lookup;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An entry within a published service descriptor, stored as its own entity.
 * 
 */
@Entity
@Table(name = "publ_prop")
@XmlRootElement(name = "property")
@XmlAccessorType(XmlAccessType.FIELD)
public class PublishedServiceProperty implements Serializable {

    /**
     * Needed because the class is Serializable.
     */
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @XmlTransient
    @Column(name = "p_id")
    private long                       id;

    @XmlAttribute(name = "name")
    @Column(name = "p_name")
    private String                     name;

    @Column(name = "p_value")
    private String                     value;

    /**
     * Owning side of the relation: the descriptor column holds the owning descriptor's primary
     * key.
     */
    @JoinColumn(name = "descriptor")
    @ManyToOne
	@XmlTransient
    private PublishedServiceDescriptor descriptor;

    /**
     * Lets JPA and JAXB create instances reflectively; other code must use the three-argument
     * constructor.
     */
    private PublishedServiceProperty() {
    }
    
    /**
     * Does not add itself to the descriptor's property list.
     * PublishedServiceDescriptor.setServiceProperty does that after building it.
     */
    public PublishedServiceProperty(PublishedServiceDescriptor descriptor, String name, String value) {
        super();
        this.name = name;
        this.value = value;
        this.descriptor = descriptor;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public PublishedServiceDescriptor getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(PublishedServiceDescriptor descriptor) {
        this.descriptor = descriptor;
    }

}
