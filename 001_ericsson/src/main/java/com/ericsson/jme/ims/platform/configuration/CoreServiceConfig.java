package com.ericsson.jme.ims.platform.configuration;

import com.ericsson.jme.ims.util.CopyUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is used to encapsulate the configuration for a core
 * service. The configuration contains IARIs, ICSIs and features,
 * headers to add to registration requests, and the QoS parameters to use
 * for each MIME type.
 *
 * IARIs, ICSIs and features are listed as ServiceIdentifier[]s, and the QoS
 * parameters are added as QualityOfService objects.
 */
public class CoreServiceConfig {


    /**
     * List of IARIs included in the IMS core service configuration.
     */
    private ServiceIdentifier[] iaris;


    /**
     * List of ICSIs included in the IMS core service configuration.
     */
    private ServiceIdentifier[] icsis;


    /**
     * List of features included in the IMS core service configuration.
     */
    private ServiceIdentifier[] features;


    /** Table mapping MIME type to send QoS parameters */
    private Hashtable flowSpecsSend;


    /** Table mapping MIME type to receive QoS parameters */
    private Hashtable flowSpecsReceive;


    /** List of registration headers */
    private Vector registrationHeaders;





    /**
     * Creates a CoreServiceConfig object with the given initial
     * IARIs, ICSIs and features.
     * @param iaris     Initial list of IARIs to include in configuration.
     * @param icsis     Initial list of ICSIs to include in configuration.
     * @param features  Initial list of features to include in configuration.
     */
    public CoreServiceConfig(final ServiceIdentifier[] iaris,
            final ServiceIdentifier[] icsis, final ServiceIdentifier[] features) {
        // Each array is copied so the caller's array can change afterwards without affecting this
        // object. A null array throws NullPointerException.
        this.iaris = copyServiceIdentifiers(iaris);
        this.icsis = copyServiceIdentifiers(icsis);
        this.features = copyServiceIdentifiers(features);
        // The headers vector and the QoS tables start out empty.
        this.registrationHeaders = new Vector();
        // The send table decides which content types are returned by getQosContentTypes.
        this.flowSpecsSend = new Hashtable();
        // The receive table may have fewer keys than the send table.
        this.flowSpecsReceive = new Hashtable();
    }
    
    
    /**
     * Creates a CoreServiceConfig object as a copy of the given object.
     * @param other The object to copy.
     */
    public CoreServiceConfig(final CoreServiceConfig other) {
        // The arrays are copied, but the ServiceIdentifier elements are shared.
        iaris = copyServiceIdentifiers(other.iaris);
        icsis = copyServiceIdentifiers(other.icsis);
        features = copyServiceIdentifiers(other.features);
        // The copy's depth depends on CopyUtil.
        registrationHeaders = CopyUtil.copy(other.registrationHeaders);
        // The send QoS table is copied through CopyUtil.
        flowSpecsSend = CopyUtil.copy(other.flowSpecsSend);
        // The receive QoS table is copied through CopyUtil.
        flowSpecsReceive = CopyUtil.copy(other.flowSpecsReceive);
    }
    

    /**
     * Returns all IARIs included in the IMS core service configuration.
     */
    public ServiceIdentifier[] getIaris() {
        // The internal array is returned directly, so changes made by the caller show up in this
        // config.
        return iaris;
    }


    /**
     * Returns all ICSIs included in the IMS core service configuration.
     */
    public ServiceIdentifier[] getIcsis() {
        // The internal array is returned directly, without a copy.
        return icsis;
    }


    /**
     * Returns all features included in the IMS core service configuration.
     */
    public ServiceIdentifier[] getFeatures() {
        // The internal array is returned directly, without a copy.
        return features;
    }


    /**
     * Returns all registration headers included in the
     * IMS core service configuration.
     */
    public String[] getRegistrationHeaders() {
        // A new array is returned on every call, so callers cannot change the stored headers
        // through it.
        String[] headerArray = new String[registrationHeaders.size()];
        // Headers keep the order in which they were added.
        registrationHeaders.copyInto(headerArray);
        // The array is empty if no headers were added.
        return headerArray;
    }


    /**
     * Adds a registration header included in the IMS core service configuration.
     *
     * @param registrationHeader The registration header to add.
     */
    public void addRegistrationHeader(String registrationHeader) {
        // Duplicates are kept.
        registrationHeaders.addElement(registrationHeader);
    }


    /**
     * Adds Qos parameters for a MIME type.
     *
     * @param contentType   The MIME content type to specify QoS for,
     *                      on the form "type/subtype".
     * @param flowSpecSend  The QoS parameters applied when sending data.
     * @param flowSpecReceive The QoS parameters applied when receiving data.
     *                      Not stored if null.
     */
    public void addQos(final String contentType, final QualityOfService flowSpecSend,
            final QualityOfService flowSpecReceive) {
            
        // A repeated content type overwrites the earlier entry. A null send spec makes
        // Hashtable.put throw NullPointerException.
        flowSpecsSend.put(contentType, flowSpecSend);
        // A null receive spec leaves any earlier receive entry for this type unchanged.
        if (flowSpecReceive != null) {
            // A receive spec can exist only for a type that also has a send spec.
            flowSpecsReceive.put(contentType, flowSpecReceive);
        }
    }


    /**
     * Returns all MIME content types that have QoS parameters defined.
     *
     * @return  The content types, as a String array of content types,
     *          each element on the format type/subtype.
     */
    public String[] getQosContentTypes() {

        // Only types with a send spec are listed.
        String[] contentTypes = new String[flowSpecsSend.size()];

        // Get all content type keys
        Enumeration keys = flowSpecsSend.keys();

        // Rebuild list of content types in array object
        for (int n = 0; n < flowSpecsSend.size(); n++) {
            // The number of keys equals size(), so the enumeration cannot run out.
            contentTypes[n] = (String) keys.nextElement();
        }
        
        // The order follows Hashtable enumeration.
        return contentTypes;
    }


    /**
     * Returns the Qos Flow Specification for send operations for a
     * given MIME type.
     */
    public QualityOfService getFlowSpecSend(final String contentType) {
        // Returns null for an unknown content type.
        return (QualityOfService) flowSpecsSend.get(contentType);
    }


    /**
     * Returns the Qos Flow Specification for receive operations for a
     * given MIME type.
     */
    public QualityOfService getFlowSpecReceive(final String contentType) {
        // Returns null when no receive spec was given, even if a send spec exists.
        return (QualityOfService) flowSpecsReceive.get(contentType);
    }
    
    
    /**
     * Copies an array of service identifiers. Only the references are
     * copied, the elements themselves are shared.
     * @param original The array to copy
     * @return The copied array.
     */
    private static ServiceIdentifier[] copyServiceIdentifiers(
            final ServiceIdentifier[] original) {

        // A null original throws NullPointerException.
        ServiceIdentifier[] copy = new ServiceIdentifier[original.length];
    
        // References are copied one element at a time.
        for (int i = 0; i < original.length; ++i) {
            // Only the reference is copied; the element itself is shared.
            copy[i] = original[i];
        }
        
        // The result always has the same length as the original.
        return copy;
    }
}
