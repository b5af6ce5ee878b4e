package com.ericsson.jme.ims.platform.configuration;

import com.ericsson.jme.ims.util.StringUtil;

/**
 * Immutable class representing a quality of service. This class contains Qos
 * parameters.
 */
public class QualityOfService {

    /**
     * Holds the first of exactly seven non-negative parameters, in the same order as the string.
     */
    private int value0;


    /**
     * Holds the second parameter.
     */
    private int value1;


    /**
     * Holds the third parameter.
     */
    private int value2;


    /**
     * Holds the fourth parameter.
     */
    private int value3;


    /**
     * Holds the fifth parameter.
     */
    private int value4;


    /**
     * Holds the sixth parameter.
     */
    private int value5;


    /**
     * Holds the seventh parameter.
     */
    private int value6;


    /**
     * Creates a QualityOfService object with the given
     * QoS parameters in a space separated string.
     * 
     * @param qos All Qos parameter values, separated by whitespace.
     *        All 7 parameter values must be present.
     *
     * @throws IllegalArgumentException Thrown when the string contains
     *                                  negative or unparsable values, or an
     *                                  incorrect number of parameter values.
     */
    public QualityOfService(String qos) {
        
        // Split the parameter values into an int array (contains 7 elements)
        int[] qosParams;
        // Tokens are split as done by StringUtil.tokenize.
        String[] qosParamsStrings = StringUtil.tokenize(qos);
        // Any count other than seven is rejected. For example, "1 2 3" fails with a count of 3.
        if (qosParamsStrings.length != 7)
        {
            // This is thrown before any token is parsed.
            throw new IllegalArgumentException(
                    "Wrong number of elements in Qos string: "
                            + qosParamsStrings.length);
        }
        // The array always has seven entries at this point.
        qosParams = new int[qosParamsStrings.length];
        // Parsing stops at the first bad token.
        for (int i = 0; i < qosParamsStrings.length; i++) {
            // Integer.parseInt accepts a leading '-', so negative values get past parsing and are
            // caught by the check below.
            try {
                // Values beyond the int range also throw NumberFormatException.
                qosParams[i] = Integer.parseInt(qosParamsStrings[i]);
            } catch (NumberFormatException e) {
                // The parse error is reported as IllegalArgumentException.
                throw new IllegalArgumentException(
                        "Unable to parse Qos string element: "
                                + qosParamsStrings[i] + ", Qos string: " + qos);
            }
            // Zero is allowed. Only negative values are rejected.
            if (qosParams[i] < 0) {
                // The whole input string is included in the message.
                throw new IllegalArgumentException(
                        "Qos string contains negative values: " + qos);
            }
        }

        // Save qosParams values in our structure.
        this.value0 = qosParams[0];
        // All seven values are assigned only after every value has passed validation.
        this.value1 = qosParams[1];
        // Stored in the same order as the input.
        this.value2 = qosParams[2];
        // Stored in the same order as the input.
        this.value3 = qosParams[3];
        // Stored in the same order as the input.
        this.value4 = qosParams[4];
        // Stored in the same order as the input.
        this.value5 = qosParams[5];
        // Stored in the same order as the input.
        this.value6 = qosParams[6];
    }

    
    /**
     * Returns all configuration data as a String, in the same order as expected
     * by the constructor, separated by a space.
     * 
     * @return A String with all configuration data in the expected order.
     */
    public String toQosString() {
        // The output can be read back by the constructor. For example, "1 2 3 4 5 6 7"
        // round-trips.
        StringBuffer sb = new StringBuffer();
        // Single spaces separate the values.
        sb.append(value0).append(" ");
        // Same format for the second value.
        sb.append(value1).append(" ");
        // Same format for the third value.
        sb.append(value2).append(" ");
        // Same format for the fourth value.
        sb.append(value3).append(" ");
        // Same format for the fifth value.
        sb.append(value4).append(" ");
        // Same format for the sixth value.
        sb.append(value5).append(" ");
        // No trailing space follows the last value.
        sb.append(value6);

        // A new string is returned on each call.
        return sb.toString();
    }
}
