package com.ericsson.research.log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * This thread is for posting data to a http server.
 */
final class HttpPostThread extends Thread {

    private String url;

    private String message;

    /**
     * The handler argument is not stored.
     */
    public HttpPostThread(final HttpHandler handler, final String message, final String url) {
        super();

        this.url = url;
        this.message = message;
    }

    public final void run() {

        /*
         * This is the main IO method for a handler, do the streaming and
         * connection handling here
         */

        HttpConnection mConnection = null;
        OutputStream os = null;
        InputStream is = null;

        try {

            mConnection = (HttpConnection) Connector.open( url );
            mConnection.setRequestMethod( HttpConnection.POST );
            mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is the byte count of the encoded body that is written.
            byte[] body = message.getBytes();
            mConnection.setRequestProperty("Content-Length", Integer.toString( body.length ) );

            os = ( (OutputConnection)mConnection ).openOutputStream();
            os.write( body );
            message = null;

            is = ( (InputConnection)mConnection).openInputStream();

            // getLength returns -1 when the length is unknown; the buffer is then empty.
            byte[] buffer = new byte[(int) Math.max( 0, ( (ContentConnection)mConnection).getLength() ) ];

            // A single read may fill only part of the buffer; the response is read only to
            // complete the exchange.
            is.read( buffer );

        }
        catch ( IOException e ) {
            e.printStackTrace();
        }
        finally {
            try {
                if ( is != null ) is.close();
            } catch ( IOException e ) { }
            try {
                if ( os != null ) os.close();
            } catch ( IOException e ) { }
            try {
                if ( mConnection != null ) mConnection.close();
            } catch ( IOException e ) { }
        }

    }

}
