/*
 * Holds the digest credentials of an Authorization header and prints them as "Digest " followed by
 * comma-separated name=value pairs, skipping every null field. The fields here and the four
 * inherited ones are copied by copyAuthorizationFields. clone and subclasses reuse that method by
 * passing in a fresh instance of their own type. Output order is fixed: username, realm, nonce,
 * uri, qop, nc, cnonce, response, opaque, algorithm.
 */
package com.ericsson.research.sip.header;

/**
 * Represents Authorization header.
 * 
 * Ex: Authorization: Digest
 * username="...",realm="..."
 * ,nonce="6b4dc036",uri="..."
 * ,algorithm=MD5,response="d468d05dd24d8296a47859d6e487d163"
 * 
 */

public class AuthorizationHeader extends AuthHeader
{
    private String username;

    private String uri;

    private String response;

    private String cnonce;

    private String qop;

    private String nc;

    protected final AuthorizationHeader copyAuthorizationFields(final AuthorizationHeader copy)
    {
        // Copies this class's six fields and the parameters, then the inherited four. The cast is
        // valid because copyAuthFields returns the very header it was given.
        copy.setUsername(this.getUsername());
        copy.setUri(this.getUri());
        copy.setResponse(this.getResponse());
        copy.setCnonce(this.getCnonce());
        copy.setQop(this.getQop());
        copy.setNc(this.getNc());

        copy.copyParameters(this);

        return (AuthorizationHeader) super.copyAuthFields(copy);
    }

    /**
     * Creates a copy of the header.
     */
    public Header clone()
    {
        // ProxyAuthorizationHeader overrides this with its own instance, so the copying logic
        // lives in one place.
        return this.copyAuthorizationFields(new AuthorizationHeader());
    }

    /**
     * The name of this header.
     */
    public String getName()
    {
        return "Authorization";
    }

    /**
     * Prints this header.
     */
    public void printValue(final StringBuffer out)
    {
        // The value is built in its own buffer, where "Digest " is 7 characters long; each later
        // field compares the buffer length with that to decide on a leading comma.
        final StringBuffer sb = new StringBuffer();
        sb.append("Digest");
        sb.append(" ");

        if (this.getUsername() != null)
        {
            sb.append("username");
            sb.append("=");
            sb.append("\"");
            sb.append(this.getUsername());
            sb.append("\"");
        }

        if (this.getRealm() != null)
        {
            // The length stays 7 until some field is written, so the first printed field gets no
            // comma and every later one does. Example: username "a" and realm "r" give Digest
            // username="a",realm="r".
            if (sb.length() > 7)
            {
                sb.append(this.separator());
            }
            sb.append("realm");
            sb.append("=");
            sb.append("\"");
            sb.append(this.getRealm());
            sb.append("\"");
        }

        if (this.getNonce() != null)
        {
            if (sb.length() > 7)
            {
                sb.append(this.separator());
            }
            sb.append("nonce");
            sb.append("=");
            sb.append("\"");
            sb.append(this.getNonce());
            sb.append("\"");
        }

        if (this.getUri() != null)
        {
            if (sb.length() > 7)
            {
                sb.append(this.separator());
            }
            sb.append("uri");
            sb.append("=");
            sb.append("\"");
            sb.append(this.getUri());
            sb.append("\"");
        }

        // qop, nc and algorithm are written without quotes; the other fields are wrapped in
        // quotes, and their content is appended unchanged.
        if (this.getQop() != null)
        {
            if (sb.length() > 7)
            {
                sb.append(this.separator());
            }
            sb.append("qop");
            sb.append("=");
            sb.append(this.getQop());
        }

        if (this.getNc() != null)
        {
            if (sb.length() > 7)
            {
                sb.append(this.separator());
            }
            sb.append("nc");
            sb.append("=");
            sb.append(this.getNc());
        }

        if (this.getCnonce() != null)
        {
            if (sb.length() > 7)
            {
                sb.append(this.separator());
            }
            sb.append("cnonce");
            sb.append("=");
            sb.append("\"");
            sb.append(this.getCnonce());
            sb.append("\"");
        }

        if (this.getResponse() != null)
        {
            if (sb.length() > 7)
            {
                sb.append(this.separator());
            }
            sb.append("response");
            sb.append("=");
            sb.append("\"");
            sb.append(this.getResponse());
            sb.append("\"");
        }

        if (this.getOpaque() != null)
        {
            if (sb.length() > 7)
            {
                sb.append(this.separator());
            }
            sb.append("opaque");
            sb.append("=");
            sb.append("\"");
            sb.append(this.getOpaque());
            sb.append("\"");
        }

        if (this.getAlgorithm() != null)
        {
            if (sb.length() > 7)
            {
                sb.append(this.separator());
            }
            sb.append("algorithm");
            sb.append("=");
            sb.append(this.getAlgorithm());
        }
        out.append(sb);
    }

    public String getUsername()
    {
        return this.username;
    }

    public void setUsername(final String username)
    {
        this.username = username;
    }

    public String getUri()
    {
        return this.uri;
    }

    public void setUri(final String uri)
    {
        this.uri = uri;
    }

    public String getResponse()
    {
        return this.response;
    }

    public void setResponse(final String response)
    {
        this.response = response;
    }

    public String getCnonce()
    {
        return this.cnonce;
    }

    public void setCnonce(final String cnonce)
    {
        this.cnonce = cnonce;
    }

    public String getQop()
    {
        return this.qop;
    }

    public void setQop(final String qop)
    {
        this.qop = qop;
    }

    public String getNc()
    {
        return this.nc;
    }

    public void setNc(final String nc)
    {
        this.nc = nc;
    }

}
