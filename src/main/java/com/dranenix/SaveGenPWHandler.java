/*
 * Handles the server's reply after a generated password is saved. An "ok" element carrying an aid
 * gives the pending account its id and inserts it into LPAccounts. Any other reply goes through
 * the queued-retry failure path.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  XML handler
 *	gets/handles aid from save_gen_pw return post
 */
public final class SaveGenPWHandler extends RequestHandler {
	
	public LPAccount m_newlpa; 
    boolean success=false;
	
	/**
	 * Sets no error code; it only queues a retry and shows a notification rather than an alert.
	 */
	public void Failure()
	{
        MakeRequestRetry();
		LPCommon.instance.notify( LPCommon.instance.gs("requestfailed") );
	}

	public void Success( String response )
	{
		DefaultHandler tsh = new DefaultHandler()
		{
        public void startElement(String uri,String local,String qname,Attributes attr)
        {
        	if (local.equalsIgnoreCase("ok")
        			|| qname.equalsIgnoreCase("ok")) {
        		String tmp=attr.getValue("aid");
        		if (tmp!=null) {
        			success=true;
					synchronized(LPCommon.instance.LPLock)
					{
                    LPCommon.instance.accts_version++;
                    m_newlpa.aid=tmp;
                	int lcr=0;
                	int ii;
        			int uCount = LPCommon.instance.LPAccounts.size();
        			String lname=m_newlpa.name.toLowerCase();
        			for (ii=0; ii<uCount; ii++) {
        				// Inserts before the first name that sorts strictly later, ignoring case.
        				// For example, among "alpha" and "delta", "Beta" goes at index 1; an equal
        				// name goes after its match.
        				lcr=lname.compareTo(((LPAccount)LPCommon.instance.LPAccounts.elementAt(ii)).name.toLowerCase()); // for sorting
        				if (lcr<0) break; // compare lower case
        			}
        			// insert 
        			LPCommon.instance.LPAccounts.insertElementAt(m_newlpa,ii); 
					}
                    LPCommon.instance.add_ident_aid(tmp);
                    LPCommon.instance.rewritelocalfile_background();

                    LPCommon.instance.update_tree(true);
        		}
        	}
        }
		};

		// A reply that parses but lacks an ok-with-aid also fails, because success stays false.
		if (!LPCommon.instance.parsexml(response, tsh) || !success)
		{
			Failure();
		}
	}

    public SaveGenPWHandler(LPAccount newlpa)
	{
        m_newlpa=newlpa;
		LPCommon.instance.close_dialog();
	}
}
