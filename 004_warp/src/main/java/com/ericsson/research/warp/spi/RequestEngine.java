/*
 * Sends a request over HTTP or HTTPS and turns the reply into a Message. The sendMessage overloads
 * marshal a Message to bytes and POST it through makeRequest. makeRequest writes any body and
 * copies the status and response headers onto a new instance of the reply class. It then reads the
 * body and, when the reply is a warp message, unmarshals it. Request and response are logged at
 * DEBUG level, and in full detail at TRACE level.
 */
package com.ericsson.research.warp.spi;

import com.ericsson.research.warp.api.EncapsulatedMessage;
import com.ericsson.research.warp.api.HeaderName;
import com.ericsson.research.warp.api.Logger;
import com.ericsson.research.warp.api.Message;
import com.ericsson.research.warp.api.WarpException;
import com.ericsson.research.warp.util.ByteArrayMessageConverter;
import com.ericsson.research.warp.util.WarpLogger;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Low-level mechanisms for sending and receiving messages.
 */

public class RequestEngine {
    
    private static final String COMPONENT             = "HTTP";
    private static final String SECURE_PROTOCOL       = "https";
    
    /**
     * Sends a message to a specific URI, and returns the reply message.
     * 
     * @param uriStr
     *            the target URI
     * @param msg
     *            the Message to send
     * @param replyClass
     *            the class to use when unmarshalling the reply
     * @throws WarpException
     *             if the reply could not be parsed as a Message.
     * @return a reply message
     */
    
    public static Message sendMessage(final String uriStr, final Message msg, final Class replyClass) throws WarpException {
        String uriStr2 = uriStr;
        // Only spaces are escaped, so "a b" becomes "a%20b". Any other illegal character makes
        // URI.create throw an unchecked IllegalArgumentException rather than a WarpException.
        uriStr2 = uriStr2.replace(" ", "%20");
        final URI uri = URI.create(uriStr2);
        return sendMessage(uri, msg, replyClass);
    }
    
    /**
     * Sends a message to a specific URI, and returns the reply message.
     * 
     * @param uri
     *            the target URI
     * @param msg
     *            the Message to send
     * @param replyClass
     *            the class to use when unmarshalling the reply
     * @throws WarpException
     *             if the reply could not be parsed as a Message.
     * @return a reply message
     */
    
    public static Message sendMessage(final URI uri, final Message msg, final Class replyClass) throws WarpException {
        // No headers are passed, so makeRequest adds its default warp Content-Type to the
        // marshalled body.
        final byte[] bytes = ByteArrayMessageConverter.marshall(msg);
        return RequestEngine.makeRequest(uri, "POST", bytes, replyClass, null);
    }
    
    /**
     * Send a request to the specified URI using the given method, and looks for
     * a reply formatted as a Message.
     * 
     * @param uri
     *            the URI to use
     * @param method
     *            the request method
     * @param data
     *            the request data
     * @param headers
     *            a dictionary of headers to include in the request
     * @param replyClass
     *            the class to use for parsing the reply
     * @throws WarpException
     *             if something goes wrong
     * @return a reply message
     */
    @SuppressWarnings("unchecked")
    public static Message makeRequest(final URI uri, final String method, final byte[] data, final Class replyClass, final Map headers) throws WarpException {
        
        URL url;
        HttpURLConnection conn = null;
        
        // Stays 500 unless getResponseCode succeeds, so an IOException raised before the status is
        // read is reported with 500.
        int statusCode = 500;
        try {
            url = uri.toURL();
            
            // The default HTTPS socket factory is set before the connection is opened, so the new
            // connection uses it.
            if (SECURE_PROTOCOL.equals(url.getProtocol().toLowerCase())) {
                setSSLSocketFactory();
            }
            
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setRequestMethod(method);
            
            // Collects the request line, headers and body as separate pieces, which are logged
            // together in one TRACE call.
            ArrayList log = new ArrayList(50);
            log.add("\n");
            log.add(method);
            log.add(" ");
            log.add(url);
            log.add("\n");
            
            if (headers != null) {
                final Iterator i = headers.entrySet().iterator();
                while (i.hasNext()) {
                    final Map.Entry header = (Map.Entry) i.next();
                    final String key = (String) header.getKey();
                    final String value = (String) header.getValue();
                    conn.addRequestProperty(key, value);
                    log.add(key);
                    log.add(": ");
                    log.add(value);
                    log.add("\n");
                }
            }
            
            if ((data != null) && (data.length > 0)) {
                // A Content-Type supplied by the caller in headers is kept; the warp type is only
                // a default.
                if (conn.getRequestProperty(HeaderName.Content_Type.toString()) == null) {
                    conn.setRequestProperty(HeaderName.Content_Type.toString(), "application/x-warp-message");
                    log.add(HeaderName.Content_Type.toString());
                    log.add(": ");
                    log.add("application/x-warp-message");
                    log.add("\n");
                }
                conn.setRequestProperty(HeaderName.Content_Length.toString(), (data != null) ? Integer.toString(data.length) : "0");
                log.add(HeaderName.Content_Length.toString());
                log.add(": ");
                log.add((data != null) ? Integer.toString(data.length) : "0");
                log.add("\n");
                conn.setDoOutput(true);
                final OutputStream os = conn.getOutputStream();
                os.write(data);
                os.close();
                log.add("\n");
                log.add(data);
            } else {
                // An absent or empty body means nothing is written, as for a plain GET.
                conn.setDoOutput(false);
            }
            
            WarpLogger.log(RequestEngine.COMPONENT, Logger.Level.DEBUG, "Sending ", new Integer((data != null) ? data.length : 0), " bytes using ", method, " to ", url);
            WarpLogger.log(RequestEngine.COMPONENT, Logger.Level.TRACE, log.toArray());
            
            if (replyClass == null) { throw new WarpException("Response class must be specified"); }
            
            // The reply class needs an accessible no-argument constructor; otherwise one of the
            // first two catch clauses below turns the failure into a WarpException.
            Message response = (Message) replyClass.newInstance();
            // Reading the code completes the exchange, and it must come before choosing the input
            // or error stream below.
            statusCode = conn.getResponseCode();
            
            log = new ArrayList(50);
            log.add("\n");
            log.add(new Integer(statusCode));
            log.add("\n");
            
            response.setHeader(HeaderName.StatusCode, String.valueOf(statusCode));
            
            final Iterator i = conn.getHeaderFields().entrySet().iterator();
            
            while (i.hasNext()) {
                final Map.Entry entry = (Map.Entry) i.next();
                final String key = (String) entry.getKey();
                
                // The null key, which HttpURLConnection uses for the status line, is skipped, as
                // is any header matching StatusCode. Repeated values are joined with commas, so
                // ["a","b"] becomes "a,b".
                if ((key != null) && !HeaderName.StatusCode.identical(key)) {
                    final StringBuffer sb = new StringBuffer();
                    final Iterator values = ((List) entry.getValue()).iterator();
                    while (values.hasNext()) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(values.next());
                    }
                    final String value = sb.toString();
                    response.setHeader(key, value);
                    log.add(key);
                    log.add(": ");
                    log.add(value);
                    log.add("\n");
                }
            }
            
            InputStream is = null;
            // For error statuses getInputStream would throw, so the error stream is read instead.
            // It can be null when the server sent no body, hence the check below.
            if (statusCode >= 400) {
                is = conn.getErrorStream();
            } else {
                is = conn.getInputStream();
            }
            
            if (is != null) {
                
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                
                byte buf[] = new byte[4096];
                int l;
                // Copies the stream in 4096-byte chunks until read returns zero or -1.
                while ((l = is.read(buf)) > 0) {
                    bos.write(buf, 0, l);
                }
                
                buf = null;
                
                final byte[] body = bos.toByteArray();
                bos = null;
                
                response.setData(body);
                log.add("\n");
                log.add(body);
                is.close();
            }
            
            WarpLogger.log(RequestEngine.COMPONENT,
                    Logger.Level.DEBUG,
                    "Received ",
                    new Integer((response.getData() != null) ? response.getData().length : 0),
                    " bytes with status ",
                    new Integer(statusCode),
                    " from ",
                    url);
            WarpLogger.log(RequestEngine.COMPONENT, Logger.Level.TRACE, log.toArray());
            
            final String contentType = response.getHeader(HeaderName.Content_Type);
            
            // The type matches if it equals the warp type ignoring case, or starts with that type
            // followed by ";". For example "application/x-warp-message; charset=x" matches, while
            // "application/x-warp-messages" does not.
            if ((contentType != null) &&
                    ("application/x-warp-message".equalsIgnoreCase(contentType) || (contentType.length() > "application/x-warp-message".length() && contentType.toLowerCase().startsWith(
                            "application/x-warp-message;")))) {
                // An EncapsulatedMessage keeps its HTTP headers and wraps the unmarshalled inner
                // message. Otherwise the object built above is replaced by one unmarshalled from
                // the body as replyClass.
                if (response instanceof EncapsulatedMessage) {
                    ((EncapsulatedMessage) response).setEncapsulatedMessage(ByteArrayMessageConverter.unmarshall(response.getData(), Message.class));
                } else {
                    response = ByteArrayMessageConverter.unmarshall(response.getData(), replyClass);
                }
            }
            
            return response;
            
        } catch (final InstantiationException e) {
            throw new WarpException("Cannot instantiate a response", e);
        } catch (final IllegalAccessException e) {
            throw new WarpException(e.getMessage(), e);
        } catch (final FileNotFoundException e) {
            // A missing resource is reported with status 404, whatever status was recorded.
            throw new WarpException(e, 404);
        } catch (final IOException e) {
            throw new WarpException(e, statusCode);
        } finally {
            // Runs on every path, including thrown exceptions, so the connection is always
            // released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    
    /**
     * Looks up the SSL classes by name and invokes their methods reflectively. It installs the
     * context's socket factory as the process-wide default for HttpsURLConnection.
     */
    private static void setSSLSocketFactory() throws WarpException {
        
        try {
            // The first character of each class-name literal is dropped by substring(1) before the
            // lookup.
            final Class sslContext = Class.forName("1javax.net.ssl.SSLContext".substring(1));
            final Object sslContextObj = Class.forName("4com.ericsson.research.transport.ssl.SSLUtil".substring(1)).getMethod("getContext").invoke(null);
            final Class sslSocketFactory = Class.forName("2javax.net.ssl.SSLSocketFactory".substring(1));
            final Object sslSocketFactoryObj = sslContext.getMethod("getSocketFactory").invoke(sslContextObj);
            Class.forName("3javax.net.ssl.HttpsURLConnection".substring(1)).getMethod("setDefaultSSLSocketFactory", sslSocketFactory).invoke(null, sslSocketFactoryObj);
        } catch (final Exception e) {
            // Any failure, such as a class that cannot be found or an error thrown by getContext,
            // is wrapped as a WarpException.
            throw new WarpException(e);
        }
    }
}
