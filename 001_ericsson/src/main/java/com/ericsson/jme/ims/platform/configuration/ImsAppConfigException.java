package com.ericsson.jme.ims.platform.configuration;

/**
 * An exception thrown when there is invalid IMS configuration in the JAD/
 * manifest.
 */
public class ImsAppConfigException extends Exception {

    /**
     * Creates an ImsAppConfigException object with the given error description.
     *
     * @param description   Description of the error.
     */
    public ImsAppConfigException(String description) {
            // Only a description is kept, with no cause.
            super(description);
    }
}
