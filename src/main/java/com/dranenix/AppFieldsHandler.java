/*
 * The constructor replaces one application account's field list in memory, rewrites the cache and
 * redraws the tree. Success then only checks that the server reply contains a result element, and
 * reports a failure otherwise.
 */
package com.dranenix;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final public class AppFieldsHandler extends RequestHandler
{
    public Vector m_newfields;
    /**
     * Set by the SAX callback during parsexml and read by Success once parsing ends.
     */
    boolean success = false;
	public void Failure() 
	{
		MakeRequestRetry();
		LPCommon.instance.notify(LPCommon.instance.gs("requestfailed"));
	}
	public void Success(String xml) 
	{
	    DefaultHandler handler = new DefaultHandler()
	    {
	        public void startElement (String uri, String name, String qName, Attributes attrs)
            {
	            // The element is matched by its local or qualified name, ignoring case.
	            if (name.equalsIgnoreCase("result") || qName.equalsIgnoreCase("result"))
	            {
	                success = true;
	            }
            }			
	    };
	    
	    // Failure is reported if the XML cannot be parsed or if no result element appears.
	    if (!LPCommon.instance.parsexml(xml, handler) || !success)
	    {
		Failure();
	    }
	}

	public AppFieldsHandler(String appaid, Vector newfields)
	{
	    m_newfields = newfields;
	    synchronized (LPCommon.instance.LPLock) {
	        int i, n = LPCommon.instance.LPAppAccounts.size();
	        for (i = 0; i < n; i++) {
	            LPAppAccount appaccount = (LPAppAccount)LPCommon.instance.LPAppAccounts.elementAt(i);
	            // Only the first account with a matching appaid is changed. If none matches,
	            // nothing is changed, but the tree is still shown.
	            if (appaccount.appaid.equals(appaid)) {
	      		LPCommon.instance.accts_version++;
			appaccount.fields = m_newfields;
			LPCommon.instance.rewritelocalfile_background(new Runnable() { public void run () { LPCommon.instance.add_sites_to_unified_search(); } });	// Build unified search index
			break;
	            }
	        }
	    }
	    LPCommon.instance.show_tree(true);
	}
}
