/*
 * Holds a service's published description as a list of string name/value properties. JPA persists
 * it in publ_descr, with the properties in their own table, and JAXB marshals it to XML. Lookups
 * scan the list in order by name. setServiceProperty overwrites the first matching entry, or else
 * appends a new PublishedServiceProperty linked back to this descriptor, which the
 * mappedBy="descriptor" mapping relies on. The enum and int overloads delegate to the string
 * versions, and getBaseURI reads two of the properties.
 */
package com.ericsson.research.warp.api.lookup;

import com.ericsson.research.warp.api.WarpURI;
import com.ericsson.research.warp.api.configuration.ServicePropertyName;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "publ_descr")
@XmlRootElement(name = "serviceDescriptor")
@XmlAccessorType(XmlAccessType.FIELD)
public class PublishedServiceDescriptor implements Serializable, Cloneable {

	@Transient
    private static final long serialVersionUID = 1L;

	/**
	 * Assigned by the database identity column and kept out of XML. It is 0 until the entity is
	 * persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@XmlTransient
	@Column(name = "d_id")
	private long                        id;
	
	/**
	 * Set once per instance to a random int in [0, Integer.MAX_VALUE) and kept out of XML.
	 */
	@XmlTransient
	private int jpasucks = (int) (Math.random() * Integer.MAX_VALUE);

    /**
     * Every JPA operation on the descriptor cascades to its properties, and the properties load
     * eagerly together with the descriptor.
     */
    @OneToMany(cascade = { CascadeType.ALL }, fetch = FetchType.EAGER, mappedBy = "descriptor")
	@XmlElement(required = true, name = "properties")
	private List<PublishedServiceProperty> properties = new LinkedList<PublishedServiceProperty>();

	public long getId() {
		return id;
	}

	/**
	 * A null name returns null without scanning. If names repeat, the first one in list order
	 * wins, and null also means no property has that name.
	 */
	public String getServiceProperty(String name) {
		if (name != null)
		    for (PublishedServiceProperty prop : this.properties)
		        if (name.equals(prop.getName()))
		            return prop.getValue();
		return null;
	}

    public String getServiceProperty(ServicePropertyName name) {
        return this.getServiceProperty(name.toString());
    }
    
    /**
     * For example, "8080" gives 8080, while "abc" or a missing property gives def.
     */
    public int getServiceProperty(String name, int def) {
        String str = this.getServiceProperty(name);
        try {
            if (str == null)
                return def;
            return Integer.parseInt(str);
        }
        catch (NumberFormatException e) {
            return def;
        }
        
    }
	
    /**
     * Returns the live list, so changes made through it change this descriptor.
     */
    public Collection<PublishedServiceProperty> getServiceProperties() {
        return this.properties;
    }
    
    public void setServiceProperty(ServicePropertyName name, String value) {
        setServiceProperty(name.toString(), value);
    }
    
    /**
     * A stored property with a null name throws a NullPointerException during the scan. A null
     * name argument matches nothing and then fails when the new property is built.
     */
    public void setServiceProperty(String name, String value) {
        for (PublishedServiceProperty prop : this.properties)
            if (prop.getName().equals(name)) {
                prop.setValue(value);
                return;
            }
        
        PublishedServiceProperty prop = new PublishedServiceProperty(this, name.toString(), value);
        this.properties.add(prop);
    }
    

    /**
     * Builds the base URI of the service from its service provider and
     * service name properties.
     */
    public WarpURI getBaseURI() {
        return WarpURI.create(
                this.getServiceProperty(ServicePropertyName.SERVICE_PROVIDER),
                this.getServiceProperty(ServicePropertyName.SERVICE_NAME), null,
                null);
    }
	
}
