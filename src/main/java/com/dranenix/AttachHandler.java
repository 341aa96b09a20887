/*
 * Saves the server reply through save_attach while a user is logged in.
 */
package com.dranenix;

final public class AttachHandler extends RequestHandler
{
	public void Failure() 
	{
	    MakeRequestRetry();
	}
	public void Success(String xml) 
	{
	    if (!LPCommon.instance.loggedin)
	        return;

            LPCommon.instance.save_attach(xml);
	}
}
