package com.ericsson.jme.ims.util;

/**
 * This class contains the list of possible status codes seen in responses
 */
public final class StatusCode {
    /**
     * The constructor is private to prevent instances of the class from being
     * created.
     */
    private StatusCode() {
    }

    
    /** This status response just signifies the expiry to be zero, hence
     * no timer based refresh initiated. This is implementation specific value. */
    public static final int SIP_SC_REFRESH_STOPPED = 0;
    
    
    /** SIP Status Codes */
    /**
         * SIP Status-Code 100: Trying.
         */
    public static final int SC_100_TRYING = 100;

    /**
     * SIP Status-Code 180: Ringing.
     */
    public static final int SC_180_RINGING = 180;

    /**
     * SIP Status-Code 183: Session Progress.
     */
    public static final int SC_183_SESSION_PROGRESS = 183;

    /**
     * SIP Status-Code 200: OK.
     */
    public static final int SC_200_OK = 200;

    /**
         * SIP Status-Code 202: Accepted.
         *
         */
    public static final int SC_202_ACCEPTED = 202;

    /**
     * SIP Status-Code 300: Multiple Choices.
     */
    public static final int SC_300_MULTIPLE_CHOICES = 300;

    /**
     * SIP Status-Code 401: Unauthorized.
     */
    public static final int SC_401_UNAUTHORIZED = 401;

    /**
     * SIP Status-Code 404: Not Found.
     */
    public static final int SC_404_FILE_NOT_FOUND = 404;

    /**
     * SIP Status-Code 407: Proxy-Authentication Required.
     */
    public static final int SC_407_PROXY_AUTHENTICATION_REQUIRED = 407;

    /**
     * SIP Status-Code 423: Interval Too Brief.
     */
    public static final int SC_423_INTERVAL_TOO_BRIEF = 423;

    /**
         * SIP Status-Code 444: Temporary Notification ok
         */
    public static final int SC_444_TEMPORARY_NOTIFY_OK = 444;

    /**
     * SIP Status-Code 480: Temporarily Unavailable.
     */
    public static final int SC_480_TEMPORARILY_UNAVAILABLE = 480;

    /**
     * SIP Status-Code 486: Busy here.
     */
    public static final int SC_486_BUSY_HERE = 486;

    /**
     * SIP Status-Code 487: Request Terminated.
     */
    public static final int SC_487_REQUEST_TERMINATED = 487;

    /**
     * SIP Status-Code 488: Not Acceptable Here.
     */
    public static final int SC_488_NOT_ACCEPTABLE_HERE = 488;

    /**
         * SIP status-code 580: Precondition Failure
         */
    public static final int SC_580_PRECONDITION_FAILURE = 580;


    /** MSRP Status Codes */
    /** MSRP Status Code 200 : OK. */
    public static final int MSRP_SC_200_OK = 200;

    /** MSRP Status Code 400 : Unintelligible. */
    public static final int MSRP_SC_400_UNINTELLIGIBLE = 400;

    /** MSRP Status Code 403 : Not Allowed. */
    public static final int MSRP_SC_403_NOT_ALLOWED = 403;

    /** MSRP Status Code 408 : Time out. */
    public static final int MSRP_SC_408_TIME_OUT = 408;

    /** MSRP Status Code 413 : Undesired. */
    public static final int MSRP_SC_413_UNDESIRED = 413;

    /** MSRP Status Code 415 : Unsupported Mime Type. */
    public static final int MSRP_SC_415_UNSUPPORTED_MIMETYPE = 415;

    /** MSRP Status Code 423 : Out of bounds Failure. */
    public static final int MSRP_SC_423_OUT_OF_BOUNDS = 423;

    /** MSRP Status Code 481 : No Session. */
    public static final int MSRP_SC_481_NO_SESSION = 481;

    /** MSRP Status Code 501 : Unknown Method. */
    public static final int MSRP_SC_501_UNKNOWN_METHOD = 501;

    /** MSRP Status Code 506 : Busy . */
    public static final int MSRP_SC_506_BUSY = 506;


    /**
     * This method gives the reason String for the SIP status code passed
     * to this method.
     * @param resCode the response code
     * @return reason phrase string
     */
    public static String getSipReason(int resCode){
        // Only some of the codes above have a phrase here; 300, 423, 444, 480, 487 and 488 give
        // "UNKNOWN".
        switch(resCode){
            case SC_100_TRYING:
                return "TRYING";
            case SC_180_RINGING:
                return "RINGING";
            case SC_183_SESSION_PROGRESS:
                return "SESSION PROGRESS";
            case SC_200_OK:
                return "OK";
            case SC_202_ACCEPTED:
                return "ACCEPTED";
            case SC_401_UNAUTHORIZED:
                return "UNAUTHORIZED";
            case SC_404_FILE_NOT_FOUND:
                return "FILE NOT FOUND";
            case SC_407_PROXY_AUTHENTICATION_REQUIRED:
                return "PROXY AUTHENTICATION REQUIRED";
            case SC_486_BUSY_HERE:
                return "BUSY HERE";
            case SC_580_PRECONDITION_FAILURE:
                return "PRECONDITION FAILURE";
            default :
                return "UNKNOWN";
        }
    }


      /**
     * This method gives the reason String for the MSRP status code passed
     * to this method.
     * @param resCode the response code
     * @return reason phrase string
     */
    public static String getMsrpReason(int resCode){
        // MSRP codes share numbers with SIP codes, so the caller must pick the matching method;
        // 423 here returns a phrase ending in a colon.
        switch(resCode){
            case MSRP_SC_200_OK:
                return "OK";
            case MSRP_SC_400_UNINTELLIGIBLE:
                return "UNINTELLIGIBLE";
            case MSRP_SC_403_NOT_ALLOWED:
                return "NOT ALLOWED";
            case MSRP_SC_408_TIME_OUT:
                return "TIME OUT";
            case MSRP_SC_413_UNDESIRED:
                return "UNDESIRED";
            case MSRP_SC_415_UNSUPPORTED_MIMETYPE:
                return "UNSUPPORTED MIMETYPE";
            case MSRP_SC_423_OUT_OF_BOUNDS:
                return "OUT OF BOUNDS:";
            case MSRP_SC_481_NO_SESSION:
                return "NO SESSION";
            case MSRP_SC_501_UNKNOWN_METHOD:
                return "UNKNOWN METHOD";
            case MSRP_SC_506_BUSY:
                return "BUSY";
            default :
                return "UNKNOWN";
        }
    }

}
