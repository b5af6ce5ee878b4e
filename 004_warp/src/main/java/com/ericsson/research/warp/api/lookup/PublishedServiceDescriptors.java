package com.ericsson.research.warp.api.lookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type holding a list of published service
 * descriptors.
 * 
 */

@XmlRootElement(name = "serviceDescriptors")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "descriptors" })
public class PublishedServiceDescriptors {

	@XmlElement(required = true)
	protected List<PublishedServiceDescriptor> descriptors;

	public PublishedServiceDescriptors() {
	}

	public PublishedServiceDescriptors(final Collection<PublishedServiceDescriptor> c) {
		this.descriptors = new ArrayList<PublishedServiceDescriptor>(c);
	}

	/**
	 * Gets the value of the descriptors property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the descriptors property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getDescriptors().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link PublishedServiceDescriptor }
	 * 
	 * 
	 */
	public List<PublishedServiceDescriptor> getDescriptors() {
		if (descriptors == null) {
			descriptors = new ArrayList<PublishedServiceDescriptor>();
		}
		return this.descriptors;
	}

}
