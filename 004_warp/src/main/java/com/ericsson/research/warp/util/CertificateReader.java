package com.ericsson.research.warp.util;

import com.ericsson.research.warp.api.WarpURI;

import java.io.IOException;
import java.security.cert.X509Certificate;

/**
 * Utility class to extract information from X509 certificates
 * 
 */
public class CertificateReader {
    
    /**
     * Gets a field from the Sbjt. Alt. Name extension from the supplied certificate
     * 
     * @param certificate
     *            the certificate to view
     * @param extensionName
     *            the extension in the certificate to get the value of
     * @return the value of the specifie3d subject alternative name in the given certificate
     * @throws IOException
     *             thrown if the certificate does not contain a warp URI
     */
    public static String getExtension(X509Certificate certificate, String extensionName) throws IOException {
        // The extension value is DER encoded: a tag byte, a length, then the content (expected to be an OCTET STRING).
        
        byte buffer[] = certificate.getExtensionValue(extensionName);
        if (buffer == null) {
            throw new IOException();
        }
        int ch, offset = 0;
        
        int tag = ((int) buffer[offset++]) & 0xff;
        
        int len = ((int) buffer[offset++]) & 0xff;
        if (len == 0x80) {
            len = -1;
        }
        else if ((len & 0x80) != 0) {
            int octets = len & 0x7f;
            
            if (octets > 5) {
                throw new IOException();
            }
            len = ((int) buffer[offset++]) & 0xff;
            for (int i = 1; i < octets; i++) {
                ch = ((int) buffer[offset++]) & 0xff;
                len = (len << 8) + ch;
            }
            if (len > 0xffffff) {
                throw new IOException();
            }
        }
        
        int start = offset;
        
        if (tag == 4) {
            if (offset + len > buffer.length) {
                throw new IOException();
            }
            offset += len;
            return new String(buffer, start, len, "UTF-8");
        }
        throw new IOException();
    }
    
    /**
     * Gets the WARP URI from the extension in the certificate
     * 
     * @param certificate
     *            the certificate to view
     * @param extensionName
     *            the name of the warp uri field to view
     * @return the WARP uri from the uri extension in the certificate
     * @throws IOException
     *             thrown if the certificate does not contain a warp URI
     */
    public static WarpURI getWarpUri(X509Certificate certificate, String extensionName) throws IOException {
        return WarpURI.create(getExtension(certificate, extensionName));
    }
    
}
