/*
 * Applies a saved or edited account to the in-memory account and attachment lists, and handles the
 * server's XML reply for that save. The constructor does the local work when the object is built,
 * independent of any reply: it deletes attachments marked for removal and, for an existing account
 * (aid not "0"), re-sorts the edited account into LPAccounts. Success parses the reply with an
 * anonymous SAX handler. It sets the shared fields success, error_code and error_message, and
 * gathers sharer, sharee and encrypted-field entries that endDocument turns into a follow-up
 * request. Changes to shared lists happen under LPCommon.instance.LPLock.
 */
package com.dranenix;

import java.util.HashMap;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class
UpdateHandler
extends RequestHandler
{
	/**
	 * Stays 0 unless an error element carries a notloggedin attribute, which sets -4; any nonzero
	 * value is passed straight to Failure.
	 */
	int
	error_code;

	/**
	 * Taken from the response attribute of an error element; used only when error_code is still 0.
	 */
	String
	error_message;

	/**
	 * Set by the parser callbacks; if it is still false after parsing, the reply counts as a
	 * failure.
	 */
	boolean
	success;

/**
 * Logs, asks the base class to retry the request, then shows the generic request-failed notice.
 */
public void
Failure()
{
	LPCommon.instance.log("calling MakeRequestRetry");

	MakeRequestRetry();

	LPCommon.instance.notify(
		LPCommon.instance.gs("requestfailed"));
}

public void
Success(String response)
{
	// These four maps are filled by startElement and read only in endDocument; sharers and sharees
	// are keyed by uid, the two field maps by afid.
	final HashMap sharers= new HashMap();
	final HashMap sharees= new HashMap();
	final HashMap encfields= new HashMap();
	final HashMap encofields= new HashMap();

	DefaultHandler dh= new DefaultHandler()
	{
		public void
		startElement(
			String	uri,
			String	localName,
			String	qName,
			Attributes	attributes)
		{
			if(localName.equalsIgnoreCase("result") ||
				qName.equalsIgnoreCase("result"))
			{
				// The attach error alert is shown for any result element, before msg is checked,
				// so it also appears when msg is missing.
				String attacherror=
					attributes.getValue("attacherror");
				if(attacherror != null)
				{
					if(attacherror.length() > 0)
						LPCommon.instance.alert(attacherror);
				}

				String msg=
					attributes.getValue("msg");
				// With no msg the method returns before the check_attach step below.
				if(msg == null)
					return;

				if(msg.equals("accountupdated"))
				{
					success= true;

					LPCommon.instance.handle_aid_updated(
						attributes.getValue("aid"));

					// For an existing account the constructor already put the new attaches into
					// LPAttaches and copied their files, so a server-side attach failure has to
					// undo both here.
					if(attacherror != null &&
						attacherror.length() > 0)
					{
						//
						// the attaches failed on
						// the server, so drop the
						// local copies of the new ones
						//

						for(int i= 0;
							i < m_new_attaches.size();
							i++)
						{
							LPAttach a= (LPAttach)
								m_new_attaches.
								elementAt(i);

							//
							// remove it
							// from the list

							synchronized(LPCommon.instance.LPLock)
							{
								// Only the first attachment with a matching id is removed.
								for(int j= 0;
									j < LPCommon.instance.LPAttaches.size();
									j++)
								{
									LPAttach c=
										(LPAttach)
										LPCommon.instance.
										LPAttaches.
										elementAt(j);

									if(!c.id.equals(a.id))
										continue;

									LPCommon.instance.
										LPAttaches.
										removeElementAt(
											j);

									break;
								}
							}

							LPCommon.instance.deletelocalfile(
								LPCommon.instance.username +
								"_" + a.id + "_attach");
								
						}

						LPCommon.instance.
							rewritelocalfile_background();
					}
				}
				else
				if(msg.equals("accountadded"))
				{
					//
					// we've got an id
					//	we can now add it locally
					//	and display it

					String aid= attributes.
						getValue("aid");

					if(aid != null)
					{
						success= true;

						synchronized(LPCommon.instance.LPLock)
						{
							LPCommon.instance.accts_version++;

							// New attaches are adopted only when the server reported no attach
							// error; otherwise they are never added locally.
							if(attacherror == null ||
								attacherror.length() == 0)
							{
								for(int i= 0;
									i < m_new_attaches.size();
									i++)
								{
									LPAttach a= (LPAttach)
										m_new_attaches.
										elementAt(i);

									a.parent= aid;
									// The temporary id is prefixed with the new account id, e.g.
									// aid "123" and id "5" give "123-5", stored in the file
									// username_123-5_attach.
									a.id= aid + "-" + a.id;

									if(a.data != null &&
										a.data.length() > 0)
									{
										LPCommon.instance.copylocalfile(
											a.data,
											LPCommon.instance.username +
											"_" + a.id + "_attach");

										// The temporary data file is removed once its contents
										// have been copied under the per-user attachment name;
										// data is then cleared.
										LPCommon.instance.deletelocalfile(a.data,true);

										a.data= null;
									}

									LPCommon.instance.
										LPAttaches.
										addElement(a);
								}
							}

							m_newlpa.aid= aid;

							// Finds the first account whose lowercased name sorts after the new
							// one, keeping LPAccounts ordered; e.g. "beta" among
							// "alpha","Beta","gamma" stops at index 2, so equal names go after
							// existing ones.
							int r= 0;

							String key_name_lc=
								m_newlpa.name.toLowerCase();

							int num_accts=
								LPCommon.instance.
								LPAccounts.size();

							while(r < num_accts)
							{
								LPAccount c= (LPAccount)
									LPCommon.instance.
									LPAccounts.
									elementAt(r);

								if(key_name_lc.compareTo(c.name.toLowerCase()) < 0)
									break;

								r++;
							}

							LPCommon.instance.
								LPAccounts.
								insertElementAt(
									m_newlpa,
									r);
						}

						//
						// new acct
						//

						LPCommon.instance.add_ident_aid(aid);

						LPCommon.instance.
							rewritelocalfile_background();

						LPCommon.instance.
							handle_aid_added(
								aid);

						LPCommon.instance.
							update_tree(true);
					}
				}

				// Runs for any result element that has a msg, whatever its value, whenever this
				// request added or deleted attachments.
				if(m_new_attaches.size() > 0 ||
					(m_attaches_to_delete != null &&
						m_attaches_to_delete.size() > 0))
				{
					LPCommon.instance.
						check_attach(true);
				}

				return;
			}

			if(localName.equalsIgnoreCase("error") ||
				qName.equalsIgnoreCase("error"))
			{
				// Only the presence of notloggedin matters; its value is ignored.
				String code_str= attributes.
					getValue("notloggedin");
				if(code_str != null)
					error_code= -4;

				code_str= attributes.
					getValue("response");
				if(code_str != null)
					error_message= code_str;
			}

			if(localName.equalsIgnoreCase("sharer") ||
				qName.equalsIgnoreCase("sharer"))
			{
				String uid= attributes.
					getValue("uid");
				String key= attributes.
					getValue("key");
				sharers.put(uid,key);

				return;
			}

			if(localName.equalsIgnoreCase("sharee") ||
				qName.equalsIgnoreCase("sharee"))
			{
				String uid= attributes.
					getValue("uid");
				String key= attributes.
					getValue("key");
				sharees.put(uid,key);

				return;
			}

			if(localName.equalsIgnoreCase("encfield")
				|| qName.equalsIgnoreCase("encfield"))
			{
				String afid= attributes.
					getValue("afid");
				String value= attributes.
					getValue("value");
				encfields.put(afid,value);

				return;
			}

			if(localName.equalsIgnoreCase("encofield")
				|| qName.equalsIgnoreCase("encofield"))
			{
				String afid= attributes.
					getValue("afid");
				String value= attributes.
					getValue("value");
				encofields.put(afid,value);

				return;
			}
		}

		public void
		endDocument()
		{
			// Any sharer or sharee element makes the reply a success even without a result
			// message.
			if((sharees.size() > 0) ||
				(sharers.size() > 0))
			{
				success= true;

				//
				// send an update for any new shares
				//

				try
				{
					HashMap convoidmap= new HashMap();

					if(LPCommon.instance.createShareeAutoPushesResponse(m_newlpa,
						m_postdata_raw, convoidmap, sharers,sharees,encfields,
						encofields))
					{
						LPCommon.instance.log("sending autopushes response");

						// The follow-up goes to the same URL with this handler, so its reply comes
						// back through Success again.
						LPCommon.instance.makerequest(m_url,
							m_postdata_raw,
							UpdateHandler.this);
					}
					else
						LPCommon.instance.log("error creating autopushes response");
				}
				catch(NullPointerException npe)
				{
					LPCommon.instance.log("error: NPE during creating autopushes response");
					LPCommon.instance.log_exception(npe);
				}
			}
		}
	};

	// A parse failure is reported as -3 before success is looked at.
	if(!LPCommon.instance.parsexml(response,dh))
	{
		LPCommon.instance.log("updatehandler failed to parse xml");

		Failure(-3);
		return;
	}

	if(!success)
	{
		// Angle brackets are logged as braces, and a null response as an empty string.
		LPCommon.instance.log("updatehandler failed: response=" +
			(response != null ?
			response.replace('<','{').
			replace('>','}') : ""));

		if(error_code != 0)
			Failure(error_code);
		else
			Failure(-1,
				error_message);
	}
}

	/**
	 * The account being saved; an aid of "0" marks one not yet known to the server.
	 */
	public LPAccount
	m_newlpa;

	/**
	 * Attachments added in this save; never null after construction.
	 */
	public Vector
	m_new_attaches;

	/**
	 * Ids of attachments to delete; may be null, and every use checks for that.
	 */
	public Vector
	m_attaches_to_delete;

public
UpdateHandler(
	LPAccount	newlpa)
{
	this(
		newlpa,
		new Vector(),
		new Vector());
}

/**
 * Deletions are applied first, then attachments are added and the account is moved for existing
 * accounts, and the tree is always redrawn last.
 */
public
UpdateHandler(
	LPAccount	newlpa,
	Vector	new_attaches,
	Vector	attaches_to_delete)
{
	success= false;
	error_code= 0;

	m_newlpa= newlpa;
	// A null list becomes an empty Vector so later size() calls need no null check.
	m_new_attaches=
		(new_attaches != null ?
		new_attaches : new Vector());
	m_attaches_to_delete= attaches_to_delete;

	//
	// nuke any attaches to be deleted afore all else.
	//

	if(m_attaches_to_delete != null)
	{
		// For each id, the local file username_<id>_attach is deleted and the first LPAttaches
		// entry with that id is removed.
		for(int r= 0;
			r < m_attaches_to_delete.size();
			r++)
		{
			String del_attach_id=
				(String)
				m_attaches_to_delete.
				elementAt(r);

			LPCommon.instance.deletelocalfile(
				LPCommon.instance.username +
				"_" + del_attach_id + "_attach");

			//
			// remove it
			// from the list

			synchronized(LPCommon.instance.LPLock)
			{
				for(int j= 0;
					j < LPCommon.instance.LPAttaches.size();
					j++)
				{
					LPAttach c=
						(LPAttach)
						LPCommon.instance.
						LPAttaches.
						elementAt(j);

					if(!c.id.equals(del_attach_id))
						continue;

					LPCommon.instance.
						LPAttaches.
						removeElementAt(
							j);

					break;
				}
			}
		}
	}

	// New accounts ("0") are only inserted locally once Success receives an aid.
	if(!m_newlpa.aid.equals("0"))
	{
		//
		// existing
		//

		synchronized(LPCommon.instance.LPLock)
		{
			for(int i= 0;
				i < m_new_attaches.size();
				i++)
			{
				LPAttach a= (LPAttach)
					m_new_attaches.
					elementAt(i);

				// Attachments with a data file are copied to their per-user name and data is set
				// to null; all are added to LPAttaches.
				if( a.data != null &&
					a.data.length() > 0)
				{
					//
					// temporarily saved encrypted in a file

					LPCommon.instance.copylocalfile(
						a.data,
						LPCommon.instance.username +
						"_" + a.id + "_attach");

					//
					// and swap so we won't try to encrypt
					//

					a.data= null;
				}

				LPCommon.instance.
					LPAttaches.
					addElement(a);
			}

			int r= 0;

			//
			// find it
			//

			String key_name_lc=
				m_newlpa.name.toLowerCase();

			int num_accts=
				LPCommon.instance.
					LPAccounts.size();

			// Linear scan by aid; if no entry matches, nothing is moved and no rewrite is
			// scheduled.
			while(r < num_accts)
			{
				LPAccount c= (LPAccount)
					LPCommon.instance.
					LPAccounts.
					elementAt(r);

				if( c.aid.equals(
					m_newlpa.aid))
				{
					LPCommon.instance.accts_version++;

					//
					// found it
					//

					String old_username=
						c.username;
					String old_password=
						c.password;

					c.aid= m_newlpa.aid;
					c.name= m_newlpa.name;
					c.encname= m_newlpa.encname;
					c.group= m_newlpa.group;
					c.encgroup= m_newlpa.encgroup;
					c.url= m_newlpa.url;
					c.parsed_url= null;
					c.hexurl= m_newlpa.hexurl;
					c.tld= null;
					c.username= m_newlpa.username;
					c.unencryptedUsername= null;

					// A change counts only when the old value was non-null and non-empty and
					// differs from the new one.
					boolean username_changed=
						old_username != null &&
						!old_username.equals("") &&
						!old_username.equals(c.username);

					c.password= m_newlpa.password;

					boolean cur_password_changed=
						old_password != null &&
						!old_password.equals("") &&
						!old_password.equals(c.password);

					c.extra= m_newlpa.extra;
					c.sharedfromaid= m_newlpa.sharedfromaid;
					c.attachkey= m_newlpa.attachkey;
					c.attachpresent=
						m_newlpa.attachpresent;
					c.fav= m_newlpa.fav;
					c.sn= m_newlpa.sn;
					c.favnode= m_newlpa.favnode;
					c.node= m_newlpa.node;
					c.pwprotect=
						m_newlpa.pwprotect;
					c.save_all=
						m_newlpa.save_all;
					c.genpw=
						m_newlpa.genpw;

					//
					// replace all references
					// to the old u/p in our fields
					// with the new ones
					//

					if( username_changed ||
						cur_password_changed)
					{
						// Each field whose value equals the old username or password is set to the
						// new one.
						for(int ix= 0;
							ix < c.fields.
								size();
							ix++)
						{
							LPField fx= (LPField)
								c.fields.
								elementAt(ix);

							if(username_changed &&
								fx.value.equals(
									old_username))
							{
								fx.value=
									c.username;
							}

							if( cur_password_changed &&
								fx.value.equals(
									old_password))
							{
								fx.value=
									c.password;
							}
						}
					}

					//
					// move into new position
					//

					LPCommon.instance.LPAccounts.removeElementAt(r);

					// After removal the list is one shorter, so the sorted-position scan restarts
					// at 0 on the new size before m_newlpa is inserted.
					r= 0;

					key_name_lc=
						m_newlpa.
							name.
							toLowerCase();

					num_accts=
						LPCommon.instance.LPAccounts.size();

					while(r < num_accts)
					{
						c= (LPAccount)
							LPCommon.instance.
							LPAccounts.
							elementAt(r);

						if(key_name_lc.compareTo(
								c.name.
									toLowerCase()) < 0)
						{
							break;
						}

						r++;
					}

					LPCommon.instance.LPAccounts.insertElementAt(m_newlpa,r);

					LPCommon.instance.rewritelocalfile_background();

					//
					// no more processing needed
					//

					break;
				}

				r++;
			}
		}
	}

	// Runs in every case, whether or not an account was found or moved.
	LPCommon.instance.show_tree(true);
}

}
