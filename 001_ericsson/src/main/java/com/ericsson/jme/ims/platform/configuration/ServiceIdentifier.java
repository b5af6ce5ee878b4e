package com.ericsson.jme.ims.platform.configuration;

/**
 * A class used to encapsulate identifiers of services usable by
 * IMS applications. Instances of this object describe a capability usable
 * by an IMS application, for example an IARI, feature tag or ICSI.
 * The name of the capability is specified using the "name" parameter.
 */
public class ServiceIdentifier {

    /** Name of the service */
    private String name;


    /** If equal to true, the capability must be supported by the
     * network in order for the IMS application to register */
    private boolean required;


    /** If equal to true, the capability must be explicitly included in the
     * parameter list of the registration request */
    private boolean explicit;


    /**
     * Creates a new instance of the ServiceIdentifier class.
     *
     * @param name      String containing the name of the service.
     * @param required  True if the service is required to be supported by
     *                  the network in order for the IMS application to register.
     * @param explicit  True if the service must be explicitly included in the
     *                  parameter list of the registration request.
     */
    public ServiceIdentifier(String name, boolean required, boolean explicit) {
        // The name is stored as given, with no check for null.
        this.name = name;
        // The flag is stored as given.
        this.required = required;
        // The flag is stored as given.
        this.explicit = explicit;
    }


    /**
     * Creates a new instance of the ServiceIdentifier class.
     *
     * @param name      String containing the name of the service.
     */
    public ServiceIdentifier(String name) {
        // The flags default to not required and not explicit.
        this(name, false, false);
    }


    /**
     * Returns the name of the service.
     * @return String containing the name of the service.
     */
    public String getName() { return name; }


    /**
     * Returns the registration requirements of the service.
     * @return True if the service is required to be supported by the network in
     * order for the IMS application to register.
     */
    public boolean isRequired() { return required; }


    /**
     * Returns whether it is required to explicitly include the service identifier
     * in the parameter list of the registration request.
     * @return True if the service must be explicitly included in the
     *         parameter list of the registration request.
     */
    public boolean isExplicit() { return explicit; }


}
