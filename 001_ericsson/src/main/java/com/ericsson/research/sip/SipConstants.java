/*
 * Holds the string and number constants shared across the SIP stack: protocol name and version,
 * ports, timer values in milliseconds, transport names, method and header names, digest
 * authentication fields, Via, URI and Contact parameters, and the separators used to build
 * messages. Interface fields are implicitly public, static and final. The transport and method
 * checks in SipClientTransaction compare with equals, so the exact case of these strings matters.
 */
package com.ericsson.research.sip;

public interface SipConstants
{
    public static final String   SIP_PROTOCOL                    = "SIP";
    public static final String   SIP_VERSION                     = "2.0";
    public static final String   SIP_SCHEME                      = "sip";
    public static final String   SIPS_SCHEME                     = "sips";
    /**
     * 5060 is the standard SIP port and 5061 the standard port for SIPS over TLS.
     */
    public static final int      DEFAULT_SIP_PORT                = 5060;
    public static final int      DEFAULT_SIPS_PORT               = 5061;
    /**
     * Bounds of a port range that starts at the default SIP port and spans 2000 ports, 5060 to
     * 7060.
     */
    public static final int      MIN_SIP_PORT                    = 5060;
    public static final int      MAX_SIP_PORT                    = 7060;
    /**
     * T1 is the first retransmit delay for timers A and E and the unit of the 64 * T1 = 32000 ms
     * timeout used for timers B, F and D.
     */
    public static final long     T1                              = 500;
    /**
     * T2 is the SIP upper limit on the retransmit interval, 4000 ms, which is eight times T1.
     */
    public static final long     T2                              = 4000;
    /**
     * T4 = 5000 ms is how long a non-INVITE client transaction over UDP stays completed, as timer
     * K.
     */
    public static final long     T4                              = 5000;
    public static final long     PROVISIONAL_TIMEOUT             = 5000;
    /**
     * SIP branch parameter values begin with this prefix.
     */
    public static final String   BRANCH_MAGIC_COOKIE             = "z9hG4bK";

    /**
     * Transport names are lower case; most transaction checks use equals, so a value such as "TCP"
     * does not match them.
     */
    public static final String   TRANSPORT_TCP                   = "tcp";
    public static final String   TRANSPORT_UDP                   = "udp";
    public static final String   TRANSPORT_TLS                   = "tls";
    
    /**
     * Method names are upper case, as on the request line, and are compared with equals against
     * getMethod().
     */
    public static final String   SIP_METHOD_REGISTER             = "REGISTER";
    public static final String   SIP_METHOD_INVITE               = "INVITE";
    public static final String   SIP_METHOD_MESSAGE              = "MESSAGE";
    public static final String   SIP_METHOD_OPTIONS              = "OPTIONS";
    public static final String   SIP_METHOD_ACK                  = "ACK";
    public static final String   SIP_METHOD_BYE                  = "BYE";
    public static final String   SIP_METHOD_CANCEL               = "CANCEL";
    public static final String   SIP_METHOD_PRACK                = "PRACK";
    public static final String   SIP_METHOD_PUBLISH              = "PUBLISH";
    public static final String   SIP_METHOD_SUBSCRIBE            = "SUBSCRIBE";
    public static final String   SIP_METHOD_NOTIFY               = "NOTIFY";
    public static final String   SIP_METHOD_UPDATE               = "UPDATE";
    
    /**
     * Header names as written in messages; the transaction and transport classes pass them to
     * getHeader to find a header.
     */
    public static final String   SIP_HEADER_CALL_ID              = "Call-ID";
    public static final String   SIP_HEADER_CONTACT              = "Contact";
    public static final String   SIP_HEADER_CONTENT_LENGTH       = "Content-Length";
    public static final String   SIP_HEADER_CONTENT_TYPE         = "Content-Type";
    public static final String   SIP_HEADER_CSEQ                 = "CSeq";
    public static final String   SIP_HEADER_DATE                 = "Date";
    public static final String   SIP_HEADER_FROM                 = "From";
    public static final String   SIP_HEADER_MAX_FORWARDS         = "Max-Forwards";
    public static final String   SIP_HEADER_RECORD_ROUTE         = "Record-Route";
    public static final String   SIP_HEADER_ROUTE                = "Route";
    public static final String   SIP_HEADER_SERVER               = "Server";
    public static final String   SIP_HEADER_TO                   = "To";
    public static final String   SIP_HEADER_VIA                  = "Via";
    public static final String   SIP_HEADER_EXPIRES              = "Expires";
    public static final String   SIP_HEADER_SESSION_EXPIRES      = "Session-Expires";
    public static final String   SIP_HEADER_EVENT                = "Event";
    public static final String   SIP_HEADER_SUBSCRIPTON_STATE    = "Subscription-State";
    public static final String   SIP_HEADER_SIPETAG              = "Sip-Etag";
    public static final String   SIP_HEADER_SIPIFMATCH           = "Sip-If-Match";
    public static final String   SIP_HEADER_ALLOW_EVENTS         = "Allow-Events";
    public static final String   SIP_HEADER_RSEQ                 = "RSeq";
    public static final String   SIP_HEADER_RACK                 = "RAck";
    public static final String   SIP_HEADER_REQUIRE              = "Require";
    public static final String   SIP_HEADER_SUPPORTED            = "Supported";
    public static final String   SIP_HEADER_RETRY_AFTER          = "Retry-After";
    public static final String   SIP_HEADER_REFER_TO             = "Refer-To";
    public static final String   SIP_HEADER_MIN_SE               = "Min-SE";
    public static final String   SIP_HEADER_USER_AGENT           = "User-Agent";
    public static final String   SIP_HEADER_PROXY_AUTHENTICATE   = "Proxy-Authenticate";
    public static final String   SIP_HEADER_WWW_AUTHENTICATE     = "WWW-Authenticate";
    public static final String   SIP_HEADER_PROXY_AUTHORIZATION  = "Proxy-Authorization";
    public static final String   SIP_HEADER_AUTHORIZATION        = "Authorization";

    /**
     * Parameter names of digest authentication challenges and credentials, followed by the Digest
     * scheme name.
     */
    public static final String   SIP_AUTH_REALM                  = "realm";
    public static final String   SIP_AUTH_DOMAIN                 = "domain";
    public static final String   SIP_AUTH_OPAQUE                 = "opaque";
    public static final String   SIP_AUTH_STALE                  = "stale";
    public static final String   SIP_AUTH_ALGORITHM              = "algorithm";
    public static final String   SIP_AUTH_QOP                    = "qop";
    public static final String   SIP_AUTH_RESPONSE               = "response";
    public static final String   SIP_AUTH_NC                     = "nc";
    public static final String   SIP_AUTH_CNONCE                 = "cnonce";
    public static final String   SIP_AUTH_NONCE                  = "nonce";
    public static final String   SIP_AUTH_DIGEST                 = "Digest";
    public static final String   SIP_AUTH_USERNAME               = "username";
    public static final String   SIP_AUTH_URI                    = "uri";

    /**
     * Header parameter names; branch identifies a transaction in a Via hop and tag identifies a
     * dialog party.
     */
    public static final String   SIP_PARAMETER_BRANCH            = "branch";
    public static final String   SIP_PARAMETER_TAG               = "tag";
    public static final String   SIP_PARAMETER_RECEIVED          = "received";
    public static final String   SIP_PARAMETER_MADDR             = "maddr";
    public static final String   SIP_PARAMETER_TTL               = "ttl";
    public static final String   SIP_PARAMETER_TYPE              = "type";
    public static final String   SIP_PARAMETER_EXPIRES           = "expires";

    /**
     * Parameters that can appear on a SIP URI; lr marks a loose router.
     */
    public static final String   SIP_URI_PARAMETER_TRANSPORT     = "transport";
    public static final String   SIP_URI_PARAMETER_USER          = "user";
    public static final String   SIP_URI_PARAMETER_METHOD        = "method";
    public static final String   SIP_URI_PARAMETER_TTL           = "ttl";
    public static final String   SIP_URI_PARAMETER_MADDR         = "maddr";
    public static final String   SIP_URI_PARAMETER_LR            = "lr";
    public static final String   SIP_URI_PARAMETER_P2P           = "p2p";

    /**
     * Contact parameters that identify a device instance and its registration flow.
     */
    public static final String   SIP_CONTACT_PARAMETER_INSTANCE  = "+sip.instance";
    public static final String   SIP_CONTACT_PARAMETER_ID        = "reg-id";

    /**
     * Delimiters used to build and split message text; CRLF ends each line of a SIP message.
     */
    public static final String   SEMICOLON                       = ";";
    public static final String   COLON                           = ":";
    public static final String   COMMA                           = ",";
    public static final String   SLASH                           = "/";
    public static final String   SP                              = " ";
    public static final String   EQUAL                           = "=";
    public static final String   STAR                            = "*";
    public static final String   CRLF                            = "\r\n";
    public static final String   LT                              = "<";
    public static final String   GT                              = ">";
    public static final String   AT                              = "@";
    public static final String   QUOTE                           = "\"";
}
