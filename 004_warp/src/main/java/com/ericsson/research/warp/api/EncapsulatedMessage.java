/*
 * A Message that carries another Message inside it. toString prints the outer message followed by
 * the inner one, or "null" when none is set.
 */
package com.ericsson.research.warp.api;

public class EncapsulatedMessage extends Message
{
    protected Message encapsulatedMessage;
    
    public EncapsulatedMessage()
    {
    }
    
    public void setEncapsulatedMessage(final Message m)
    {
        this.encapsulatedMessage = m;
    }
    
    public Message getEncapsulatedMessage()
    {
        return this.encapsulatedMessage;
    }
    
    @Override
    public String toString()
    {
        final StringBuffer sb = new StringBuffer(super.toString());
        
        sb.append("Encapsulated message:\n");
        sb.append(String.valueOf(this.encapsulatedMessage));
        
        return sb.toString();
    }
}
