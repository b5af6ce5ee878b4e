/*
 * A fixed set of header-name constants, each wrapping the string image used as the header key; the
 * private constructor means only these constants exist. Message stores headers under the
 * lowercased image, and identical compares images ignoring case, so a header that differs only in
 * case still matches.
 */
package com.ericsson.research.warp.api;

public class HeaderName
{
    public static final HeaderName To                  = new HeaderName("X-Warp-To");
    public static final HeaderName From                = new HeaderName("X-Warp-From");
    public static final HeaderName Method              = new HeaderName("X-Warp-Method");
    public static final HeaderName StatusCode          = new HeaderName("X-Warp-Status-Code");
    
    public static final HeaderName Content_Type        = new HeaderName("Content-Type");
    public static final HeaderName Content_Length      = new HeaderName("Content-Length");
    public static final HeaderName Accept_Type         = new HeaderName("Accept");
    
    /** Authorization header for use by WARP stack */
    public static final HeaderName WarpAuthorization   = new HeaderName("X-Warp-Authorization");
    /** Authorization header for transport by Gateway */
    public static final HeaderName Authorization       = new HeaderName("Authorization");
    /** WWW-Authenticate header used in status code 401 replies */
    public static final HeaderName WWWAuthenticate     = new HeaderName("WWW-Authenticate");
    
    public static final HeaderName WarpReasonLength    = new HeaderName("X-Warp-Reason-Length");
    public static final HeaderName MessageReceipt      = new HeaderName("X-Warp-Message-Receipt");
    
    public static final HeaderName WarpApiKey          = new HeaderName("X-Warp-Api-Key");
    public static final HeaderName WarpCallbackUri     = new HeaderName("X-Warp-Callback-Uri");
    
    public static final HeaderName WarpCSeq            = new HeaderName("X-Warp-CSeq");
    public static final HeaderName WarpSequenceNumber  = new HeaderName("X-Warp-Sequence-Number");
    public static final HeaderName WarpUAId            = new HeaderName("X-Warp-UAId");
    
    public static final HeaderName Originator          = new HeaderName("X-Warp-Originator");
    public static final HeaderName Addressee           = new HeaderName("X-Warp-Addressee");
    
    private final String           image;
    
    private HeaderName(String image)
    {
        this.image = image;
    }
    
    /**
     * Case-insensitive: To.identical("x-warp-to") is true, and a null argument gives false, as
     * with equalsIgnoreCase.
     */
    public boolean identical(String image)
    {
        return this.image.equalsIgnoreCase(image);
    }
    
    @Override
    public String toString()
    {
        // Returns the exact image, e.g. "X-Warp-To"; Message lowercases it before using it as a
        // map key.
        return this.image;
    }
}
