/*
 * Sends SIP requests as a client and collects their responses, with automatic answers to
 * authentication challenges and periodic refreshes. A request is either built by initRequest from
 * the URI given to the public constructor, or handed in ready-made. It is then sent through the
 * shared SipConnectionImpl, and the engine delivers each response to doResponse. doResponse
 * answers a 401 or 407 once on its own, routes responses during an ongoing refresh to the refresh
 * listener, and queues every other response for receive() and the client listener. The integer
 * state in the connection decides which public calls are allowed, so callers must follow that
 * order.
 */
package com.ericsson.research.sip.jsr180;

import com.ericsson.research.Logger;
import com.ericsson.research.sip.SipEngineDialog;
import com.ericsson.research.sip.SipEngineException;
import com.ericsson.research.sip.SipEngineExceptionHandler;
import com.ericsson.research.sip.SipEngineSubscription;
import com.ericsson.research.sip.SipMessage;
import com.ericsson.research.sip.SipRequest;
import com.ericsson.research.sip.SipResponse;
import com.ericsson.research.sip.SipUAC;
import com.ericsson.research.sip.SipUAS;
import com.ericsson.research.sip.address.Address;
import com.ericsson.research.sip.address.HostPort;
import com.ericsson.research.sip.address.URI;
import com.ericsson.research.sip.header.CSeqHeader;
import com.ericsson.research.sip.header.Contact;
import com.ericsson.research.sip.header.ContactHeader;
import com.ericsson.research.sip.header.EventHeader;
import com.ericsson.research.sip.header.ExpiresHeader;
import com.ericsson.research.sip.header.ExtensionHeader;
import com.ericsson.research.sip.header.FromHeader;
import com.ericsson.research.sip.header.Header;
import com.ericsson.research.sip.header.SipETagHeader;
import com.ericsson.research.sip.header.SipIfMatchHeader;
import com.ericsson.research.sip.header.ViaHeader;
import com.ericsson.research.sip.header.WWWAuthenticateHeader;
import com.ericsson.research.sip.parser.ParseException;
import com.ericsson.research.sip.parser.SipParser;
import com.ericsson.research.sip.util.Parameterable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javay.microedition.sip.SipClientConnection;
import javay.microedition.sip.SipClientConnectionListener;
import javay.microedition.sip.SipConnectionNotifier;
import javay.microedition.sip.SipDialog;
import javay.microedition.sip.SipErrorListener;
import javay.microedition.sip.SipException;
import javay.microedition.sip.SipRefreshHelper;
import javay.microedition.sip.SipRefreshListener;

/**
 * Implements the javay.microedition.sip.SipClientConnection interface
 */
public class SipClientConnectionImpl extends SipUAC
    implements SipEngineExceptionHandler,
               SipRefreshRequestListener,
               SipClientConnection
{
    /**
     * Holds the request, response, dialog, refresh copies and state number that every method here
     * reads and writes; the one-line accessors near the end simply delegate to it.
     */
    private SipConnectionImpl   connection = new SipConnectionImpl();
    
    /**
     * Told through notifyResponse each time a response is queued outside a refresh; null means no
     * callback.
     */
    private SipClientConnectionListener clientListener;
    /**
     * Set by enableRefresh and told of each final response that arrives while a refresh is
     * ongoing.
     */
    private SipRefreshListener     refreshListener;
    /**
     * Kept here so failureOccurred can report errors; it is also handed to the connection.
     */
    private SipErrorListener       errorListener;
    /**
     * Maps a realm to a two-element array of username then password; retryAuthentication looks
     * entries up by the realm of each challenge.
     */
    private Hashtable              credentials = new Hashtable();
    /**
     * Queue of responses waiting for receive(). doResponse appends and notifies, and receive takes
     * from the front, both synchronized on this vector, which is also the monitor a waiting
     * receive sleeps on.
     */
    private Vector                 responses   = new Vector();
    /**
     * Handle returned by the refresh helper in enableRefresh and passed back to it for start and
     * stop and in refresh events.
     */
    private int                    refreshId;
    /**
     * Expiry given to the last openContentOutputStream, -1 until then. A value of 0 stops
     * doResponse from restarting the refresh and makes the refresh event report status 0.
     */
    private long                   expires     = -1;
    /**
     * Guards the automatic challenge answer in doResponse; reset by any response of 200 or more
     * that reaches the reset, including a 401 or 407 that was not retried.
     */
    private boolean                authRetried;
    
    
    /**
     * @param requestURI the target of the requests created by this connection
     * @throws IOException
     */
    public SipClientConnectionImpl( URI requestURI ) throws IOException
    {
        if ( requestURI == null )
            throw new NullPointerException();
    
        // Marks the shared connection as the client side.
        connection.server = false;
        // Engine errors for this core are routed to handleException below.
        setExceptionHandler( this );
        this.connection.request = new SipRequest( requestURI );
        // State 6 is the only state initRequest accepts, so only this constructor leads there;
        // initRequest replaces this request with one built for the chosen method.
        this.connection.state   = 6;
        // Binds the request to this client core before anything is sent.
        this.connection.request.setCore( this );
    }
    
    
    /**
     * @param serverside_request an already created request to be sent by this connection
     */
    protected SipClientConnectionImpl( SipRequest serverside_request )
    {
        if ( serverside_request == null )
            throw new NullPointerException();
        
        this.connection.server = false;
        setExceptionHandler( this );
        this.connection.request = serverside_request;
        // A ready-made request, such as the CANCEL built by initCancel, skips initRequest and
        // starts directly in state 2, where setRequestURI, enableRefresh and setCredentials accept
        // calls.
        this.connection.state   = 2;
        this.connection.request.setCore( this );
    }


    /**
     * @throws SipException 
     * @see javay.microedition.sip.SipClientConnection#initRequest(java.lang.String, javay.microedition.sip.SipConnectionNotifier)
     */
    public void initRequest( String method, SipConnectionNotifier scn )
        throws SipException
    {
        // After a successful call the state is 2, so a second initRequest on the same connection
        // fails here.
        if ( connection.state != 6 )
            throw new SipException( "Wrong state " + connection.state,
                                    (byte) 5 );
        
        // ACK and CANCEL come from initAck and initCancel instead, which derive them from an
        // earlier exchange.
        if ( "ACK".equals( method ) || "CANCEL".equals( method ) )
            throw new SipException( "Cannot init request with method ACK or CANCEL.",
                                    (byte) 5 );
        
        // A null method passes both equals tests above, since equals on a literal returns false
        // for null, and is rejected only here.
        if ( method == null )
            throw new NullPointerException();
        
        // These four methods are refused with a different error code than ACK and CANCEL.
        if ( "BYE".equals( method )    || "NOTIFY".equals( method ) ||
             "PRACK".equals( method )  || "UPDATE".equals( method ) )
            throw new SipException( "Cannot init request with method " + method,
                                    (byte) 6 );
        
        try
        {
            if ( scn == null )
            {
                // The request made by the constructor is replaced by one for the given method,
                // keeping its Request-URI.
                connection.request = this.createRequest( method, connection.request.getRequestURI() );
            }
            else
            {
                // The notifier is cast to the engine's server type and set as this core's UAS; a
                // notifier of another type fails the cast inside this try.
                this.setUAS( (SipUAS) scn );
                
                if ( ((SipConnectionNotifierImpl)scn).getURI().isDedicated() )
                {
                    // Dedicated notifier: the Contact points at the notifier's local
                    // address and port, and the request is sent from an anonymous user.
                    URI contact = new URI( connection.request.getRequestURI().getScheme(), new HostPort( scn.getLocalAddress(), scn.getLocalPort() ) );
                    
                    String s;
                    // When the notifier's URI names a transport, it is copied onto the Contact as
                    // its transport parameter.
                    if ( ( s = ((SipConnectionNotifierImpl)scn).getURI().getSchemedTransport() ) != null )
                        contact.setParameter( "transport", s );
                    
                    connection.request = this.createRequest( method, connection.request.getRequestURI(), contact );
                    connection.request.setHeader( new FromHeader( new Address( "Anonymous", new URI( "sip:thisis@anonymous.invalid" ) ) ) );
                }
                else
                    connection.request = this.createRequest( method, connection.request.getRequestURI() );
            }
        }
        catch ( Exception e )
        {
            // Any failure while building, including a failed cast, is printed and rethrown as a
            // SipException with only the message; the state stays 6, so initRequest may be called
            // again.
            e.printStackTrace();
            throw new SipException( e.getMessage(), (byte) 0 );
        }
        
        // Reached only on success.
        connection.state = 2;
    }
    
    
    /**
     * Reset the requestURI of the request.
     * 
     * @param uri the new Request URI
     * @throws IllegalArgumentException in case uri is NULL or does not contain 
     *                                  a well-formed URI.
     * @throws SipException in case the connection is in the wrong state.
     * 
     * @see javay.microedition.sip.SipClientConnection#setRequestURI(String)
     */
    public void setRequestURI( String uri )
        throws SipException
    {
        // Only in state 2, the state set by initRequest, initAck, openContentOutputStream and the
        // ready-made constructor.
        if ( connection.state != 2 )
            throw new SipException( "Wrong state " + connection.state, (byte) 5 );

        if( null == uri )
            throw new IllegalArgumentException( "URI cannot be null" );
        
        try
        {
            connection.request.setRequestURI( new URI( uri ) );
        }
        catch ( SipEngineException se )
        {
            // A string that does not parse surfaces as IllegalArgumentException, as documented,
            // not as SipException.
            throw new IllegalArgumentException( se.getMessage() );
        }
    }
    
    
    /**
     * @throws SipException 
     * @see javay.microedition.sip.SipClientConnection#initAck()
     */
    public void initAck()
        throws SipException
    {
        // State 4 is set once receive or doResponse has a final response, so connection.response
        // holds the response being acknowledged.
        if ( connection.state != 4 )
            throw new SipException( "Wrong state " + connection.state,
                                    (byte) 5 );
        
        // Build the first part of the ACK
        ViaHeader via = (ViaHeader) connection.request.getHeader( "Via" );
        // The ACK is built from that response and given the Via taken from the request just
        // answered; it is stored as pendingRequest, leaving connection.request in place.
        this.connection.pendingRequest = connection.response.createAck();
        this.connection.pendingRequest.setHeader( via );
        
        // Prepare SipClientConnection for new request
        connection.state = 2;
    }
    
    
    /**
     * @throws SipException 
     * @see javay.microedition.sip.SipClientConnection#initCancel()
     */
    public SipClientConnection initCancel() throws SipException
    {
        // Only in state 7, before receive has taken a final response and moved the connection to
        // state 4.
        if ( connection.state != 7 )
            throw new SipException( "Wrong state " + connection.state,
                                    (byte) 5 );

        // The response last read must be provisional, from 100 to 199: after a 180 the call goes
        // on, after a 200 it throws.
        if ( connection.getStatusCode() < 100 ||
             connection.getStatusCode() > 199 )
            throw new SipException( "No provisional response of a final response has been received",
                (byte) 5 );

        try
        {
            // The CANCEL gets a new connection from the protected constructor, so it starts in
            // state 2 and is sent on its own, apart from this one.
            return new SipClientConnectionImpl( connection.request.createCancel() );
        }
        catch ( IllegalStateException e )
        {
            // createCancel signals that no cancel can be built with IllegalStateException, which
            // is mapped to a SipException.
            throw new SipException( e.getMessage(), (byte) 6 );
        }
    }
    
    
    /**
     * @throws IOException 
     * @see javay.microedition.sip.SipClientConnection#receive(long)
     */
    public boolean receive( long timeout ) throws SipException, IOException
    {
        // Allowed in state 7 and also in state 4, so responses queued after a final one can still
        // be taken.
        if ( connection.state != 7 &&
             connection.state != 4 )
            throw new SipException( "Wrong state " + connection.state,
                                    (byte) 5 );

        Logger.log( this + " receive(" + timeout + ")...", 2 );
        
        synchronized ( responses )
        {
            // Waits only when the queue is empty. A zero timeout polls without waiting, unlike
            // Object.wait(0), which would block until notified.
            if ( responses.isEmpty() )
            {
                try {
                    // An interrupt or a spurious wakeup ends the wait early; the second emptiness
                    // check then reports a timeout rather than waiting again.
                    if ( timeout != 0 ) responses.wait( timeout );
                } catch ( InterruptedException e ) { }
                
                if ( responses.isEmpty() )
                {
                    Logger.log( this + " receive(" + timeout + ") - TIMEOUT", 2 );
                    return false;
                }
            }
            
            // The oldest response becomes current along with its own request, so a response to an
            // automatically retried request exposes the retried request.
            connection.response = (SipResponse) responses.firstElement();
            connection.request  = connection.response.getRequest();
            responses.removeElementAt( 0 );
        }
        
        Logger.log( this + " receive(" + timeout + ") - " + connection.response.toShortString(), 2 );

        // Only state 7 changes here. A 401 or 407 goes to state 8, where setCredentials can retry;
        // any other status of 200 or more goes to 4; provisional ones leave 7. The 401 and 407
        // test comes first because both are also at least 200.
        if ( this.connection.state == 7 )
        {
            if ( connection.response.getStatusCode() == 401 ||
                 connection.response.getStatusCode() == 407 )
            {
                connection.state = 8;
            }
            else
            {
                if ( connection.response.getStatusCode() >= 200 )
                    connection.state = 4;
            }
        }
        
        return true;
    }


    /**
     * @see javay.microedition.sip.SipClientConnection#setListener(javay.microedition.sip.SipClientConnectionListener)
     */
    public void setListener( SipClientConnectionListener sccl )
    {
        // In state 5 the call returns silently before the null check, so null is accepted then.
        if ( this.connection.state == 5 )
            return;
        
        if ( sccl == null )
            throw new NullPointerException();
        
        this.clientListener = sccl;
    }


    /**
     * @throws SipException 
     * @see javay.microedition.sip.SipClientConnection#enableRefresh(javay.microedition.sip.SipRefreshListener)
     */
    public int enableRefresh( SipRefreshListener srl )
        throws SipException
    {
        // Only in state 2, so the refresh flag is set before any response reaches doResponse.
        if ( connection.state != 2 )
            throw new SipException( "Wrong state " + connection.state, (byte) 5 );
        
        String method = connection.request.getMethod();
        // Only methods that carry an expiry time can be refreshed; getExpiresValue reads their
        // times from the response.
        if (    !method.equals( "REGISTER" ) &&
                !method.equals( "SUBSCRIBE" ) &&
                !method.equals( "PUBLISH" ) &&
                !method.equals( "INVITE" )
          )
            throw new SipException( "Refresh not supported for " + method,
                                    (byte) -101 );
        
        // The listener is stored as given; doResponse calls it for every final response while the
        // refresh is ongoing.
        this.refreshListener = srl;
        // doResponse checks usingRefresh on each queued 2xx to decide whether to start the first
        // refresh.
        this.connection.setRefresh( true );
        
        // Registers this object with the singleton helper and keeps the id later passed to start
        // and stop.
        refreshId = SipRefreshHelperImpl.getInstance().register( this );
        
        // For SUBSCRIBE, the subscription engine is also told which refresh id belongs to this
        // request.
        if ( "SUBSCRIBE".equals( method ) )
            SipEngineSubscription.addRefreshSubscription( connection.request, refreshId );
        
        return refreshId;
    }
    
    
    /**
     * @param username 
     * @param password 
     * @param realm 
     * @throws SipException 
     * @see javay.microedition.sip.SipClientConnection#setCredentials(java.lang.String, java.lang.String, java.lang.String)
     */
    public void setCredentials( String username, String password, String realm )
        throws SipException
    {
        // Allowed in state 2, to store credentials before a challenge arrives, or in state 8,
        // after receive has taken a 401 or 407.
        if ( connection.state != 8 &&
             connection.state != 2 )
            throw new SipException( "Wrong state " + connection.state,
                                    (byte) 5 );

        if ( username == null ||
             password == null ||
             realm    == null )
            throw new NullPointerException();
        
        // Stored under the realm; an existing entry for the same realm is replaced.
        this.credentials.put( realm, new String[] { username, password } );
        
        // In state 8 the stored credentials are used at once to resend the challenged request. If
        // no challenge realm matches a stored realm, the exception follows, and the credentials
        // stay stored.
        if ( this.connection.state == 8 )
            if ( !this.retryAuthentication() )
                throw new SipException( "Local realm(s) did not match server realm", (byte) 0 );

    }


    /**
     * @param usernames 
     * @param passwords 
     * @param realms 
     * @throws SipException 
     * @see javay.microedition.sip.SipClientConnection#setCredentials(java.lang.String[], java.lang.String[], java.lang.String[])
     */
    public void setCredentials( String[] usernames, String[] passwords, String[] realms ) throws SipException
    {
        if ( connection.state != 8 &&
             connection.state != 2 )
            throw new SipException( "Wrong state " + connection.state,
                                    (byte) 5 );
        
        if ( usernames == null ||
             passwords == null ||
             realms    == null )
            throw new NullPointerException();

        // Any empty array is rejected with IllegalArgumentException.
        if ( usernames.length == 0 ||
             passwords.length == 0 ||
             realms.length == 0 )
            throw new IllegalArgumentException( "No credential parameters can be null." );
        
        for ( int i=0; i < usernames.length; ++i )
        {
            // A null element aborts with NullPointerException; sets stored before it stay in the
            // table.
            if ( usernames[i] == null ||
                 passwords[i] == null ||
                 realms[i] == null ) 
                throw new NullPointerException();

            // All sets are stored first; in state 8 a retry follows, as in the single-set version.
            this.credentials.put( realms[i], new String[] { usernames[i], passwords[i] } );
        }
        
        if ( this.connection.state == 8 )
            if ( !this.retryAuthentication() )
                throw new SipException( "Local realm(s) did not match server realm", (byte) 0 );
    }
    
    
    /**
     * Retry Authentication based on the provided credentials
     * 
     * @return TRUE if Authentication could be retried.
     */
    private boolean retryAuthentication()
    {
        Header[] authenticates = null; 
        // A 401 carries its challenges in WWW-Authenticate headers; any other status, 407 for the
        // callers here, carries them in Proxy-Authenticate.
        if ( connection.response.getStatusCode() == 401 )
            authenticates = connection.response.getHeaders( "WWW-Authenticate" );
        else
            authenticates = connection.response.getHeaders( "Proxy-Authenticate" );
        
        if ( authenticates != null )
        {
            String[] user_pass = null;
            int i=0;
            // Takes the first challenge whose realm has stored credentials: with challenges for
            // realms a and b and only b stored, b is used. Every header is cast to
            // WWWAuthenticateHeader, Proxy-Authenticate ones included.
            for ( ; i < authenticates.length; ++i )
            {
                WWWAuthenticateHeader authenticate = (WWWAuthenticateHeader) authenticates[i];
                if ( ( user_pass = (String[]) credentials.get( authenticate.getRealm() ) ) != null )
                    break;
            }
            
            if ( user_pass != null )
            {
                // The engine builds the new request from the challenge response and the chosen
                // username and password.
                SipMessage r = this.createAuthenticatedRequest( connection.response, user_pass[0], user_pass[1] );
                
                try
                {
                    // After a successful send the connection waits for responses again in state 7.
                    // A send failure moves it to state 5 and passes the error to processException,
                    // yet true is still returned because a realm matched.
                    r.send();
                    connection.state = 7;
                }
                catch ( SipEngineException e )
                {
                    connection.state = 5;
                    processException( e );
                }
                
                return true;
            }
        }
        
        // False means there was no challenge header or no matching realm; setCredentials then
        // throws, and doResponse restores its saved values.
        return false;
    }
    
    
    /**
     * @param contact 
     * @param type 
     * @param length 
     * @param expires 
     * @throws SipException 
     * @throws IOException 
     * @see javay.microedition.sip.SipClientConnection#openContentOutputStream(java.lang.String[], java.lang.String, int, long)
     */
    public OutputStream openContentOutputStream(    String[] contact,
                                                    String   type,
                                                    int      length,
                                                    long     expires )
        throws SipException, IOException
    {
        // Only in state 4, after a final response; it reads the refresh request and response that
        // doResponse stored with the last 2xx.
        if ( connection.state != 4 )
            throw new SipException( "Wrong state " + connection.state, (byte) 5 );
        
        // Kept for doResponse: an expires of 0 reports the refresh as stopped, and the helper is
        // not started again.
        this.expires = expires;
        
        SipEngineDialog dialog;
        // A SUBSCRIBE that has a dialog is refreshed with a new in-dialog SUBSCRIBE; the contact
        // argument is not used on this path.
        if (   ( dialog = connection.refreshResponse.getDialog() ) != null && 
               "SUBSCRIBE".equals( connection.refreshRequest.getMethod() ) )
        {
            // SUBSCRIBE specific refresh-up
            Logger.log( "Refresh a SUBSCRIBE", 128 );
            
            // The Event is read before refreshRequest is replaced, because the request built by
            // the dialog starts fresh.
            String event = ( (EventHeader) connection.refreshRequest.getHeader( "Event" ) ).getEvent();
            connection.refreshRequest = dialog.createRequest( "SUBSCRIBE" );
            connection.refreshRequest.setHeader( new ExpiresHeader( expires ) );
            connection.refreshRequest.setHeader( new EventHeader( event ) );
            
            if ( type != null )
                connection.refreshRequest.setHeader( new ExtensionHeader( "Content-Type", type ) );
            
            connection.refreshRequest.setDialog( dialog );
        }
        else
        {
            // Generic refresh-up
            try
            {
                // Each string is parsed as a full Contact header line. The first replaces any
                // existing Contact and later ones are appended, both in the request to send and in
                // refreshCopy, which doResponse clones for the next round; two strings give one
                // replaced and one added Contact.
                if ( contact != null )
                {
                    for ( int i=0; i < contact.length; ++i )
                    {
                        String contactHeaderStr = "Contact: " + contact[i] + "\r\n";
                        Header ch = SipParser.getParser( contactHeaderStr ).SipHeader( true );
                        if ( i == 0 )
                        {
                            connection.refreshRequest.setHeader( ch );
                            connection.refreshCopy.setHeader( ch );
                        }
                        else
                        {
                            connection.refreshRequest.addHeader( ch, false );
                            connection.refreshCopy.addHeader( ch, false );
                        }
                    }
                }
            }
            catch ( ParseException pe )
            {
                // A malformed contact aborts before the state changes; contacts already set from
                // earlier strings stay.
                throw new SipException( "Parsing of contact failed",
                                        (byte) -100 );
            }
            
            if ( type != null )
                connection.refreshRequest.setHeader( new ExtensionHeader( "Content-Type", type ) );
            
            connection.refreshRequest.setHeader( new ExpiresHeader( expires ) );
            
            // The CSeq of the last refresh response is increased by one and copied onto the new
            // request, so 7 becomes 8 and each refresh carries a higher number than the one
            // before.
            CSeqHeader cseq;
            ( cseq = (CSeqHeader) connection.refreshResponse.getHeader( "CSeq" ) ).setNumber( cseq.getNumber() + 1  );
            connection.refreshRequest.setHeader( cseq );

            // If PUBLISH, then also add a SIP-If-Match header
            if ( "PUBLISH".equals( connection.refreshRequest.getMethod() ) )
            {
                // The entity tag from the last 2xx is echoed in SIP-If-Match; when that response
                // has no Sip-Etag header, the fixed text is sent instead.
                SipETagHeader seth  = (SipETagHeader) connection.refreshResponse.getHeader( "Sip-Etag" );
                String        etag  = seth != null ? seth.getEntityTag() : "CouldNotReadFrom200OK";
                connection.refreshRequest.setHeader( new SipIfMatchHeader( etag ) );
            }
        }
            
        // Back to state 2, so the request can be sent or given content.
        connection.state = 2;
        
        // With no type or a zero length the refresh is sent at once and null is returned;
        // otherwise the caller writes the body into the stream returned by the connection.
        if ( type == null  ||  length == 0 )
        {
            // Send without content
            this.send();
            return null;
        }
        else
            return this.openContentOutputStream(); 
    }


    /**
     * Handles a response to a request sent by this connection.
     */
    public void doResponse( SipResponse r )
    {
        int status_code = r.getStatusCode();
        
        // A dialog is only wrapped for responses above 100 and up to 299: a 100 Trying never
        // carries a dialog.
        if ( r.getDialog() != null && status_code > 100 && status_code <= 299 )
        	connection.setDialog( new SipDialogImpl( r.getDialog() ) );
        
        // Provisional responses to anything but INVITE are dropped here, after the dialog step
        // above; INVITE ones go on below.
        if ( status_code >= 100 && status_code <= 199 )
            if ( !"INVITE".equals( r.getRequest().getMethod() ) )
                return;
                
        // 401 Unauthorized or 407 Proxy Authentication Required 
        if ( connection.state == 7 )
        {
            // While in state 7, a 401 or 407 is made current and the state set to 8 just long
            // enough for retryAuthentication to read it.
            if  ( 
                       status_code == 401
                    || status_code == 407
                )
            {
                // The current request and response are saved so they can be restored when no
                // automatic retry happens.
                SipResponse  tmpResponse = connection.response;
                SipRequest   tmpRequest  = connection.request;
                
                connection.response = r;
                connection.request  = connection.response.getRequest();
                connection.state    = 8;
                
                // A challenge is answered once per request: one to the retried request goes on
                // to receive() or the listener like any final response.
                if ( !authRetried && this.retryAuthentication() )
                {
                    // The challenge answered here is neither queued nor passed to any listener.
                    authRetried = true;
                    return;
                }
                
                // No retry: the earlier values and state 7 are restored, so the challenge takes
                // the normal path below and receive later sets state 8.
                connection.request  = tmpRequest;
                connection.response = tmpResponse;
                connection.state    = 7;
            }
        }
        
        // A final response ends the request, so the next one (a refresh) gets its own retry.
        if ( status_code >= 200 )
            authRetried = false;
        
        // Once the first 2xx has started the refresh, every later response comes here instead of
        // to the queue.
        if ( connection.getRefreshOngoing() == true )
        {
            // Response to a refresh request; a provisional one is skipped, and any other
            // response but 2xx ends the refresh
            if ( status_code < 200 )
                return;
            // A 2xx keeps the refresh going; a 403, for example, clears the flag, yet the listener
            // below still gets the 403.
            if ( status_code < 200 || status_code >= 300 )
                connection.setRefreshOngoing( false );
            
            // The new response and a fresh clone of refreshCopy become the base for the next
            // openContentOutputStream.
            connection.refreshResponse = r;
            connection.refreshRequest  = connection.refreshCopy.clone();
            
            // The expiry is read from the response, matched against the first Contact of the
            // cloned request.
            long expires = getExpiresValue( getContactHostPort( connection.refreshRequest ), r );
            
            // State 4 lets the application call openContentOutputStream for the next refresh.
            connection.state = 4;
            
            // Can only stay refreshed if expires > 0
            if ( expires != 0 && this.expires != 0 )
            {
                // The helper is started again with the server's expiry; a server expiry of 0 or a
                // local expires of 0 means it is not started again.
                SipRefreshHelperImpl.getInstance().start( refreshId, expires );
            }

            // When the local expires is 0, the listener sees status 0 and the text refresh stopped
            // instead of the server's status and reason.
            refreshListener.refreshEvent( refreshId, this.expires == 0 ? 0 : status_code, this.expires == 0 ? "refresh stopped" : r.getReasonPhrase() );
            return;
        }
        
        // Outside a refresh, responses are queued and any thread blocked in receive is woken.
        synchronized( responses )
        {
            responses.addElement( r );
            responses.notifyAll();
        }
        
        // The listener is called after queuing, so a receive() call inside the callback finds the
        // response without waiting.
        if ( clientListener != null )
            clientListener.notifyResponse( this );

        // The first 2xx, such as 200 or the 202 to a SUBSCRIBE, starts the refresh from here.
        if ( connection.usingRefresh() )
        {
            // This first start runs only while the refresh flag is still false; setting it to true
            // sends later responses to the branch above.
            if ( status_code >= 200 && status_code <= 299 )
            {
                // First refresh-up 
                connection.setRefreshOngoing( true );
                connection.refreshResponse = r;
                connection.refreshRequest  = connection.refreshCopy.clone();

                // A REGISTER answered with Expires: 3600, for example, gives 3600, which is passed
                // straight to start, even when it is 0.
                long expires = getExpiresValue( getContactHostPort( connection.refreshRequest ), r );
                                
                Logger.log( "About to start the refresh! Expires=" + expires, 128 );
                
                SipRefreshHelperImpl.getInstance().start( refreshId, expires );
            }
        }
    }

    
    /**
     * @see com.ericsson.research.sip.SipEngineExceptionHandler#handleException(com.ericsson.research.sip.SipEngineException)
     */
    public void handleException( SipEngineException e )
    {
        // Engine errors routed here are only printed and do not reach errorListener.
        e.printStackTrace();
    }
    
    
    public String toString()
    {
        return "SipClientConnectionImpl";
    }


    public void addHeader( String name, String value ) throws SipException, IllegalArgumentException
    {
        connection.addHeader( name, value );
    }


    public SipDialog getDialog()
    {
        return connection.getDialog();
    }


    public String getHeader( String name )
    {
        return connection.getHeader( name );
    }


    public String[] getHeaders( String name )
    {
        return connection.getHeaders( name );
    }


    public String getMethod()
    {
        return connection.getMethod();
    }


    public String getReasonPhrase()
    {
        return connection.getReasonPhrase();
    }


    public String getRequestURI()
    {
        return connection.getRequestURI();
    }


    public int getStatusCode()
    {
        return connection.getStatusCode();
    }


    public InputStream openContentInputStream() throws IOException, SipException
    {
        return connection.openContentInputStream();
    }


    public OutputStream openContentOutputStream() throws IOException, SipException
    {
        return connection.openContentOutputStream();
    }


    public void removeHeader( String name ) throws SipException
    {
        connection.removeHeader( name );
    }


    public void send() throws IOException, SipException
    {
        connection.send();
    }


    /**
     * Kept here for failureOccurred and also handed to the connection.
     */
    public void setErrorListener( SipErrorListener sel ) throws SipException
    {
        this.errorListener = sel;
        connection.setErrorListener( sel );
    }


    public void setHeader( String name, String value ) throws SipException, IllegalArgumentException
    {
        connection.setHeader( name, value );
    }
    
    
    public void close() throws IOException
    {
        // A running refresh is stopped through the helper singleton before the connection is
        // closed.
        if ( this.connection.refreshOngoing )
        {
            SipRefreshHelper srh = SipRefreshHelper.getInstance();
            srh.stop( refreshId );
        }
        
        this.connection.close();
        // Detaches this object as exception handler once the connection is closed.
        setExceptionHandler( null );
    }
    
    
    /**
     * @param req the request to inspect
     * @return the host and port of the first contact of the request, or null if there is none
     */
    private static HostPort getContactHostPort( SipRequest req )
    {
        ContactHeader ch;
        if ( (ch =(ContactHeader) req.getHeader( "Contact" ) ) == null )
        {
            // A null result means no REGISTER or PUBLISH contact in the response can match, so
            // getExpiresValue ends at 0 unless an Expires header is present.
            Logger.log( "No ContactHeader present", 128 );
            return null;
        }
        
        if ( ch.getNumberOfContacts() == 0 )
        {
            Logger.log( "No Contacts in Header", 128 );
            return null;
        }
        
        Contact c = ch.getContact( 0 );
        // Only the first contact of the first Contact header counts; any others are ignored.
        return c.getAddress().getURI().getHostPort();
    }
    
    
    /**
     * @param localHostPort 
     * @param refreshResponse
     * @return expires based on the expires parameter of the first matching contact
     */
    private static long getExpiresValue( HostPort localHostPort, SipResponse refreshResponse )
    {
        // The rule for reading the expiry depends on the method of the request the response
        // answers.
        String method = refreshResponse.getRequest().getMethod();
        if ( "REGISTER".equals( method ) || "PUBLISH".equals( method ) )
        {
            // May either be specified in an Expires header or with
            // the expires parameter of the contact URI 
            
            // Get the Expires header of the response
            ExpiresHeader eh = (ExpiresHeader) refreshResponse.getHeader( "Expires" );
            // An Expires header takes precedence over contact parameters: Expires: 600 returns 600
            // without looking at any contact.
            if ( eh != null )
                return eh.getExpires();
            
            // In case not present, read the contact headers
            Header[] contacts = refreshResponse.getHeaders( "Contact" );
            if ( contacts == null )
                // No contact header
                return 0;
        
            // Scans every contact of every Contact header for one whose host and port equal what
            // was sent in the request.
            for ( int i=0; i < contacts.length; ++i )
            {
                ContactHeader ch = (ContactHeader) contacts[i];
                for ( int j=0; j < ch.getNumberOfContacts(); ++j )
                {
                    Contact      contact = ch.getContact( j );
                    Parameterable param  = contact;
                    
                    // Find the address which matches the host and port information
                    // we sent in the original request. This is then the one we requested a refresh of.
                    HostPort sent_contact   = contact.getAddress().getURI().getHostPort();
                    if ( sent_contact.equals( localHostPort ) )
                    {
                        // Get the expires parameter
                        String expires;
                        // A matching contact without an expires parameter gives 0 at once, even if
                        // a later contact would also match. A non-numeric value lets
                        // NumberFormatException escape from Integer.parseInt.
                        if ( ( expires = param.getParameter( "expires" ) ) == null )
                            // No parameter specified
                            return 0;
                        return Integer.parseInt( expires );
                    }
                }
            }
        }
        else if ( "SUBSCRIBE".equals( method ) )
        {
            // SUBSCRIBE uses only the Expires header; when it is absent the value is 0.
            ExpiresHeader eh = (ExpiresHeader) refreshResponse.getHeader( "Expires" );
            if ( eh != null )
                return eh.getExpires();
            return 0;
        }
        else if ( "INVITE".equals( method ) )
        {
            // INVITE reads Session-Expires, cast to ExpiresHeader; when it is absent the value is
            // 0.
            ExpiresHeader eh = (ExpiresHeader) refreshResponse.getHeader( "Session-Expires" );
            if ( eh != null )
                return eh.getExpires();
            return 0;
        }
        else
            Logger.log( "Unsupported method in getExpiresValue()", 128 );
        
        // Also reached when a REGISTER or PUBLISH response has no matching contact. For a refresh
        // already running, 0 keeps doResponse from starting the helper again, while the first
        // start passes it on unchanged.
        return 0;
    }


    /**
     * Reports a failure to the error listener, if one is set.
     */
    public void failureOccurred( int error_code, String error_msg )
    {
        // Combines code and message into one text: code 3 and message x become Error code=3,
        // message=x.
        if ( errorListener != null )
            errorListener.notifyError( "Error code=" + error_code + ", message=" + error_msg );
    }
}
