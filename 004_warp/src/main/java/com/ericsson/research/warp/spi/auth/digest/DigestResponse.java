package com.ericsson.research.warp.spi.auth.digest;

/**
 * Holds the parts of a digest authentication header to make it easier to compute and compare the inline data
 * 
 */
class DigestResponse
{
    String username;
    String realm;
    String nonce;
    String uri;
    String qop;
    String nonceCount;
    String clientNonce;
    String opaque;
    String response;
    String stale;

    /**
     * Construct a response authorization header out of the current components. If any of the required components is missing, null is returned to indicate
     * failure.
     * 
     * @return A string buffer containing the authorization string or null for failure
     */
    public StringBuffer getAuthString()
    {

        if ((this.username == null) || (this.realm == null) || (this.nonce == null) || (this.nonceCount == null) || (this.clientNonce == null) || (this.qop == null) || (this.response == null) || (this.uri == null))
            return null;

        final StringBuffer out = new StringBuffer("username=\"");
        out.append(this.username);
        out.append("\",realm=\"");
        out.append(this.realm);
        out.append("\",nonce=\"");
        out.append(this.nonce);
        out.append("\",nc=\"");
        out.append(this.nonceCount);
        out.append("\",cnonce=\"");
        out.append(this.clientNonce);
        out.append("\",qop=\"");
        out.append(this.qop);
        out.append("\",response=\"");
        out.append(this.response);
        out.append("\",uri=\"");
        out.append(this.uri);
        out.append("\"");

        return out;

    }
}
