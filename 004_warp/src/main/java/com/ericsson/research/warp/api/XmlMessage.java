/*
 * Carries a JAXB-bound object as the body of a Message in one of two ways: setXMLData encodes it
 * to UTF-8 XML bytes at once, while setObject holds it and encodes it again on each later getData
 * call. Reading runs the other way: getObject checks that the Content-Type header is
 * application/xml, then getXMLObject parses the bytes from getData with DTDs and external entities
 * turned off.
 */
package com.ericsson.research.warp.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public class XmlMessage extends Message
{
    /**
     * Object pending from setObject; while it is non-null, getData marshals it again on every call
     * instead of returning stored bytes.
     */
    private Object                 serialisableObject;
    /**
     * JAXB context classes for serialisableObject, passed unchanged to setXMLData.
     */
    private Class<?>[]                     classes;
    
	public XmlMessage()
	{
		super();
	}
	
	public XmlMessage(Message message) {
		super(message);
	}

	public XmlMessage(String method, WarpURI destination)
	{
		super(method, destination);
	}
	
	/**
	 * Builds a new JAXB context from the given classes on every call, then stores the bytes and
	 * sets the Content-Type header that getObject later checks.
	 */
	public void setXMLData(Object obj, Class<?>... classes) throws UnsupportedEncodingException, JAXBException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    JAXBContext context = JAXBContext.newInstance(classes);
	    Marshaller m = context.createMarshaller();
	    m.marshal(obj, new OutputStreamWriter(bos, "UTF-8"));
		this.setData(bos.toByteArray());
		this.setHeader(HeaderName.Content_Type, "application/xml");
	}
	
	/**
	 * Reads through getData, so an object pending from setObject is marshalled before it is parsed
	 * back.
	 */
	public <T> T getXMLObject(Class<?>... classes) throws UnsupportedEncodingException, IOException, JAXBException {
       ByteArrayInputStream bis = new ByteArrayInputStream(this.getData());
       JAXBContext context = JAXBContext.newInstance(classes);
       Unmarshaller um = context.createUnmarshaller();
       // Parse without DTDs or external entities
       XMLInputFactory xif = XMLInputFactory.newInstance();
       xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
       xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
       try {
           // The cast to T is unchecked, so a wrong T shows up only as a ClassCastException where
           // the caller assigns the result.
           return (T)um.unmarshal(xif.createXMLStreamReader(bis));
       } catch(XMLStreamException e) {
           // Wrapping the StAX error leaves JAXBException as the one parse failure that callers
           // must handle.
           throw new JAXBException(e);
       }
	}
	
    @SuppressWarnings("unchecked")
    public <T> T getObject(Class<?>... classes) throws UnsupportedEncodingException, IOException, JAXBException {
        // Only an exact application/xml header is accepted; any other value, including none,
        // raises UnsupportedEncodingException.
        if ("application/xml".equals(this.getHeader(HeaderName.Content_Type)))
            return (T)this.getXMLObject(classes);
        else
            throw new UnsupportedEncodingException();
    }
    
    /**
     * Clearing data keeps getData from returning bytes of the previous body.
     */
    public Message setObject(Object object, Class<?>... classes) {
    	this.serialisableObject = object;
    	this.classes = classes;
    	this.data = null;
    	return this;
    }
    /**
     * Returns the stored bytes when no object is pending; otherwise it marshals through setXMLData
     * and wraps the checked errors in IllegalStateException, because getData declares none.
     */
    @Override
	public byte[] getData() {
    	if(this.serialisableObject == null)
    		return this.data;
    	else
			try {
				this.setXMLData(this.serialisableObject, this.classes);
			} catch(UnsupportedEncodingException e1) {
				throw new IllegalStateException(e1);
			} catch(JAXBException e2) {
				throw new IllegalStateException(e2);
			}
    	return this.data;
	}
    
    public static XmlMessage fromMessage(Message message) {
    	return new XmlMessage(message);
    }
}
