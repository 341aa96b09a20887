/*
 * Sends the result of an app-account save into LPAppAccounts. The constructor re-sorts an edited
 * existing account right away, and Success inserts a newly added account once the server returns
 * its appaid. Failures are recorded with a code and then queued for retry.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateAppHandler extends RequestHandler
{

    public LPAppAccount m_newlpa;
    boolean success=false;
    /**
     * A field separate from the base class's private error_code; it only carries the not-logged-in
     * flag from the reply into Failure(int).
     */
    int error_code=0;

    /**
     * Failure(int) in the base class stores the code and then dispatches here, so every failure is
     * queued for retry.
     */
    public void Failure()
    {
	LPCommon.instance.log( "calling MakeRequestRetry" );
	MakeRequestRetry();
	LPCommon.instance.notify( LPCommon.instance.gs("requestfailed") );
    }

    public void Success( String response )
    {
	DefaultHandler tsh = new DefaultHandler()
	    {
		public void startElement(String uri,
					 String local,
					 String qname,
					 Attributes attr )
		{

    		if (local.equalsIgnoreCase("result")
			  || qname.equalsIgnoreCase("result")) {
			String msg=attr.getValue("msg");
			if (msg!=null) {
			    // "accountupdated" needs no list change because the constructor already moved the
			    // account.
			    if (msg.equals("accountupdated")) {
				success=true;
			    } else if (msg.equals("accountadded")) {
				String tmp=attr.getValue("aid");
				if (tmp!=null) {
	    				success=true;
	    				LPCommon.instance.accts_version++;
					synchronized(LPCommon.instance.LPLock)
					{
        				m_newlpa.appaid=tmp;
        				int ii;
        				int lcr=0;
        				int uCount = LPCommon.instance.LPAppAccounts.size();
	    				String lname=m_newlpa.name.toLowerCase();
	    				for (ii=0; ii<uCount; ii++) {
						lcr=lname.compareTo(((LPAppAccount)LPCommon.instance.LPAppAccounts.elementAt(ii)).name.toLowerCase()); // for sorting
	        				if (lcr<0) break; // compare lower case
	    				}
	    				// insert 
	    				LPCommon.instance.LPAppAccounts.insertElementAt(m_newlpa,ii); 
					}
					LPCommon.instance.add_ident_appaid(tmp);
					LPCommon.instance.rewritelocalfile_background();

        				LPCommon.instance.update_tree(true);
        			}
    			    }
			}
		}
		else if ((local.equalsIgnoreCase("error")
			  || qname.equalsIgnoreCase("error"))) {
		    if (attr.getValue("notloggedin") != null) {
			error_code = RequestHandler.ERROR_NOTLOGGEDIN;
		    }
		}
        }
	    };

	if ( !LPCommon.instance.parsexml(response, tsh) ) {
	    LPCommon.instance.log( "updatehandler failed to parse xml" );
	    Failure( RequestHandler.ERROR_INVALIDRESPONSE );
	} else if ( !success ) {
	    LPCommon.instance.log( "updatehandler failed: response=" + response );
	    // A parse failure reports ERROR_INVALIDRESPONSE. A parsed reply without success reports
	    // ERROR_NOTLOGGEDIN if flagged, otherwise ERROR_GENERIC.
	    Failure( error_code != 0 ? error_code : RequestHandler.ERROR_GENERIC );
	}
    }

    public UpdateAppHandler (LPAppAccount newlpa)
	{
		success=false;
		error_code=0;

        m_newlpa=newlpa;

	// An appaid of "0" marks a new account that is not listed yet. Otherwise the entry with the
	// same appaid is replaced and re-sorted by name, so a rename moves it.
	if (!newlpa.appaid.equals("0")) {
		int ii;
		int lcr=0;
		int uCount = LPCommon.instance.LPAppAccounts.size();
		for (ii=0; ii<uCount; ii++) {
			if (((LPAppAccount)LPCommon.instance.LPAppAccounts.elementAt(ii)).appaid.equals(newlpa.appaid)) {
				LPCommon.instance.accts_version++;
				LPCommon.instance.LPAppAccounts.removeElementAt(ii); 

				int jj;
				uCount = LPCommon.instance.LPAppAccounts.size();
				String lname=m_newlpa.name.toLowerCase();
				for (jj=0; jj<uCount; jj++) {
					lcr=lname.compareTo(((LPAppAccount)LPCommon.instance.LPAppAccounts.elementAt(jj)).name.toLowerCase()); // for sorting
					if (lcr<0) break; // compare lower case
				}
				LPCommon.instance.LPAppAccounts.insertElementAt(m_newlpa,jj); 

				LPCommon.instance.rewritelocalfile_background
				( new Runnable()
					{
						public void run()
						{
							LPCommon.instance.add_sites_to_unified_search();
						}
					} );
				break;
			}
		}
	}
	LPCommon.instance.show_tree(true);
    }
}
