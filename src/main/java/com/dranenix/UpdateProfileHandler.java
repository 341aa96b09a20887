/*
 * Saves a form-fill profile locally and handles the server's XML reply. The constructor re-sorts
 * an existing profile (ffid not "0") into LPFormFills by lowercased profile name and schedules a
 * local rewrite. Success reads the result element: it fills in server-assigned custom field ids,
 * takes the new ffid for "ffadded", and only then inserts the new profile. A missing result, a
 * parse failure or an "ffadded" with no ffid leads to Failure, which retries and notifies.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final public class
UpdateProfileHandler
extends RequestHandler
{
	boolean
	success;

final public void
Failure()
{
	MakeRequestRetry();

	LPCommon.instance.notify(
		LPCommon.instance.gs("requestfailed"));
}

final public void
Success(String response)
{
	DefaultHandler dh= new DefaultHandler()
	{
		public void
		startElement(
			String	uri,
			String	localName,
			String	qName,
			Attributes	attributes)
		{
			if(!localName.equalsIgnoreCase("result") &&
				!qName.equalsIgnoreCase("result"))
			{
				return;
			}

			String msg=
				attributes.getValue("msg");
			if(msg == null)
				return;

			boolean write_local= false;

			if(msg.equals("ffadded") ||
				msg.equals("ffupdated"))
			{
				//
				// we've got an id
				//	we can now add it locally
				//	and display it

				boolean new_ffid_added= false;

				//
				// check for updating cfids
				//

				String cfids= attributes.
					getValue("cfids");

				// The comma-separated ids are handed out in order to custom fields whose cfid is
				// still "0"; e.g. "41,42" with cfids 7,0,0 gives 7,41,42, and the loop stops once
				// ids run out.
				if( cfids != null &&
					cfids.length() > 0 &&
					m_newlpff.custom_fields != null)
				{
					String ids[]=
						LPCommon.instance.split(cfids,",");

					int k_id= 0;

					for(int i= 0;
						i < m_newlpff.
							custom_fields.
							size();
						i++)
					{
						if(k_id >= ids.length)
							break;

						LPCustomField c=
							(LPCustomField)
							m_newlpff.
								custom_fields.
								elementAt(i);

						if(c.cfid.equals("0"))
						{
							c.cfid=
								ids[k_id++];

							//
							// yes, local update
							//

							write_local= true;
						}
					}
				}

				if(msg.equals("ffadded"))
				{
					String ffid=
						attributes.
							getValue("ffid");

					// Without an ffid, success stays false and Success calls Failure.
					if(ffid != null)
					{
						success= true;

						m_newlpff.ffid= ffid;

						new_ffid_added= true;
						write_local= true;
					}
				}
				else
				if(msg.equals("ffupdated"))
				{
					success= true;
				}

				if(new_ffid_added)
				{
					//
					// insert in sorted position
					//

					synchronized(LPCommon.instance.LPLock)
					{
						LPCommon.instance.accts_version++;

						int r= 0;

						// Same sorted insert as for accounts: the first profile whose lowercased
						// name sorts after this one, with ties placed after existing entries.
						String key_name_lc=
							new String(
								m_newlpff.profilename.toLowerCase());

						int num_ffs= LPCommon.instance.LPFormFills.size();

						while(r < num_ffs)
						{
							LPFormFill c= (LPFormFill)
								LPCommon.instance.LPFormFills.elementAt(r);

							if(key_name_lc.compareTo(c.profilename.toLowerCase()) < 0)
							{
								break;
							}

							r++;
						}

						//
						// new profile
						//

						LPCommon.instance.
							LPFormFills.
							insertElementAt(
								m_newlpff,
								r);

						LPCommon.instance.add_ident_ffid(
							m_newlpff.ffid);
					}

					LPCommon.instance.handle_ffid_added(
						m_newlpff.ffid);

					LPCommon.instance.
						update_tree(true);
				}

				if(write_local)
				{
					LPCommon.instance.
						rewritelocalfile_background();
				}
			}
		}
	};

	if(!LPCommon.instance.parsexml(response,dh))
	{
		Failure();
	}
	else
	{
		if(!success)
		{
			Failure();
		}
	}
}

	public LPFormFill
	m_newlpff;

public
UpdateProfileHandler(
	LPFormFill	newlpff)
{
	success= false;

	m_newlpff= newlpff;

	// New profiles ("0") are only inserted from Success once the server returns an ffid.
	if(!m_newlpff.ffid.equals("0"))
	{
		//
		// existing
		//

		synchronized(LPCommon.instance.LPLock)
		{
			int num_ffs= LPCommon.instance.LPFormFills.size();

			for(int i= 0;
				i < num_ffs;
				i++)
			{
				LPFormFill c= (LPFormFill)
					LPCommon.instance.LPFormFills.elementAt(i);

				if( c.ffid.equals(
					m_newlpff.ffid))
				{
					LPCommon.instance.accts_version++;

					//
					// found it
					// move into new position
					//

					LPCommon.instance.LPFormFills.removeElementAt(i);

					// The loop index is reused for the sorted-position scan on the shortened list;
					// the break below then ends the outer loop.
					i= 0;

					String key_name_lc=
						new String(
							m_newlpff.
								profilename.
								toLowerCase());

					num_ffs= LPCommon.instance.LPFormFills.size();

					while(i < num_ffs)
					{
						c= (LPFormFill)
							LPCommon.instance.LPFormFills.elementAt(i);

						if(key_name_lc.compareTo(c.profilename.toLowerCase()) < 0)
						{
							break;
						}

						i++;
					}

					LPCommon.instance.LPFormFills.insertElementAt(m_newlpff,i);

					//
					// no more processing needed
					//

					break;
				}
			}
		}

		// Scheduled for any existing profile, even when no matching ffid was found.
		LPCommon.instance.
			rewritelocalfile_background();
	}

	LPCommon.instance.show_tree(true);
}

}
