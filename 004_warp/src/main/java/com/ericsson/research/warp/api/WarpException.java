package com.ericsson.research.warp.api;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * The base WarpException class, which is used to define errors thrown by
 * handlers and the core.
 *
 */
public class WarpException extends Exception
{
    private static final long serialVersionUID = 1L;
    private int statusCode = 500;
    
    
    /**
     * Constructs a new <code>WarpException</code> from a string message.
     * 
     * @param message the message to set
     */
    public WarpException(String message)
    {
        super(message);
    }
    
    
    /**
     * Constructs a new <code>WarpException</code> from a <code>Throwable</code>
     * 
     * @param t the exception to construct from
     */
    public WarpException(Throwable t)
    {
        super(t);
    }
    
    
    /**
     * Constructs a new <code>WarpException</code> from a <code>Throwable</code>
     * with a custom message string
     * 
     * @param message the message to set
     * @param t the exception to construct from
     */
    public WarpException(String message, Throwable t)
    {
        super(message, t);
    }
    
    
    /**
     * Constructs a new <code>WarpException</code> from a string message which
     * will be sent to the user with the specified HTTP(ish) status code.
     * 
     * @param message the message to set
     * @param statusCode the HTTP-ish status code to send
     */
    public WarpException(String message, int statusCode)
    {
        super(message);
        this.setStatusCode(statusCode);
    }
    
    
    /**
     * Constructs a new <code>WarpException</code> from a string message which
     * will be sent to the user with the specified HTTP(ish) status code.
     * 
     * @param message the message to set
     * @param cause the cause of the exception
     * @param statusCode the HTTP-ish status code to send
     */
    public WarpException(String message, Throwable cause, int statusCode)
    {
        super(message, cause);
        this.setStatusCode(statusCode);
    }
    
    
    /**
     * Constructs a new <code>WarpException</code> with the specified status code
     * and an original exception object.
     * 
     * @param t the original exception
     * @param statusCode the HTTP-ish status code for the new exception
     */
    public WarpException(Throwable t, int statusCode)
    {
        super(t);
        this.statusCode = statusCode;
    }
    
    
    /**
     * Sets the status code of this exception.
     * 
     * @param statusCode the status code to set
     */
    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }
    
    
    /**
     * Retrieves the status code of this exception.
     * 
     * @return the current status code
     */
    public int getStatusCode()
    {
        return this.statusCode;
    }
    
    
    /**
     * Retrieves the reason phrase of this exception, which is the message and
     * in some cases, the cause.
     * 
     * @return the reason phrase of this exception
     */
    public String getReasonPhrase()
    {
        String out = this.getMessage();
        if (this.getCause() != null && this.getCause().getMessage() != null)
        {
            if (out != null)
            {
                out = out + " - ";
            }
            out += this.getCause().getMessage();
        }
        return out;
    }
    
    
    /*
     * (non-Javadoc)
     * @see java.lang.Throwable#printStackTrace()
     */
    public void printStackTrace()
    {
        super.printStackTrace();
        if (this.getCause() != null && "org.jruby.exceptions.RaiseException".equals(this.getCause().getClass().getName()))
        {
            this.getCause().printStackTrace();
        }
    }

    
    /*
     * (non-Javadoc)
     * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
     */
    public void printStackTrace(PrintStream ps)
    {
        super.printStackTrace(ps);
        if (this.getCause() != null && "org.jruby.exceptions.RaiseException".equals(this.getCause().getClass().getName()))
        {
            this.getCause().printStackTrace(ps);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
     */
    public void printStackTrace(PrintWriter pw)
    {
        super.printStackTrace(pw);
        if (this.getCause() != null && "org.jruby.exceptions.RaiseException".equals(this.getCause().getClass().getName()))
        {
            this.getCause().printStackTrace(pw);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return Integer.toString(this.getStatusCode()) + ": " + this.getReasonPhrase();
    }
}
