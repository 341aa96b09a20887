/*
 * Handles the server's reply to a login check. Success parses the XML with a SAX handler that
 * reacts only to an ok or error element. On ok, it copies reply attributes into the shared
 * LPCommon.instance state, then calls login_check_completed. On error, it logs out, shows the
 * login screen, alerts unless the reply is silent, and also calls login_check_completed.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class LoginCheckHandler extends RequestHandler {
	@Override
	public void Success(String xmlstr)
	{
		DefaultHandler handler = new DefaultHandler() {
			@Override
			public void startElement(String n, String ln, String qn, Attributes attrs)
			{
				String val;		

				// Checks both the local and the qualified name, because SAX may leave the local
				// name empty when the parser is not namespace-aware.
				if (ln.equalsIgnoreCase("ok") || qn.equalsIgnoreCase("ok")) {
					String notetitle = attrs.getValue("note_title");
					String notetext = attrs.getValue("note_text");
					String noteurl = attrs.getValue("note_url");
					
					// A message is added only when its text is non-empty; the title and URL may be
					// null.
					if (notetext!=null && notetext.length()>0) {
						LPCommon.instance.add_login_message(notetitle, notetext, noteurl);
					}
					
					// An expired trust clears the stored value for the current user first. A
					// trustuuid in the same reply is then stored, replacing it.
					val = attrs.getValue("trustexpired");
					if (val!=null && val.equals("1")) {
						LPCommon.instance.clear_imei(LPCommon.instance.username);
					}
					val = attrs.getValue("trustuuid");
					if (val!=null) {
						LPCommon.instance.set_imei(LPCommon.instance.username,val);
					}
					
					val = attrs.getValue("emailverified");
					if (val!=null) {
						LPCommon.instance.emailverified = val.equals("1");
					}
					
					// premiumts is logged and stored only when it differs from the current value,
					// so repeated checks with the same value log nothing.
					val = attrs.getValue("premiumts");
					if (val!=null) {
						String current = LPCommon.instance.premiumts;
						if (current==null || !val.equals(current)) {
							LPCommon.instance.log("premiumts="+val);
							LPCommon.instance.premiumts = val;
						}
					}
					
					val = attrs.getValue("hasactivesubscription");
					if (val!=null) {
						LPCommon.instance.hasactivesubscription = val.equals("1");
					}
					
					// Unlike the flags above, switch_f_prompt is reset to false when the attribute
					// is absent.
					val = attrs.getValue("switch_f_prompt");
					LPCommon.instance.switch_f_prompt = val!=null && val.equals("1");
					
					String loglogins = attrs.getValue("loglogins");
					String enablelogging = attrs.getValue("enablelogging");
					// enablelogging="0" forces "0"; otherwise loglogins passes through, possibly
					// null. For example, enablelogging=0 with loglogins=1 gives "0", while no
					// enablelogging with loglogins=1 gives "1".
					String enableserverlogging = (enablelogging!=null && enablelogging.equals("0")) ? "0" : loglogins;
					LPCommon.instance.setpref("enableserverlogging", enableserverlogging);
					
					String logloginsserver = attrs.getValue("logloginsvr");
					if (logloginsserver!=null && !LPCommon.instance.URLPrefix2.startsWith("https://dev.vault.example/")) 
							LPCommon.instance.URLLogLoginPrefix = (logloginsserver.startsWith("https") ? "" : "https://") + logloginsserver + (logloginsserver.endsWith("/") ? "" : "/");

					String pollserver = attrs.getValue("pollserver");
					if (pollserver!=null && !LPCommon.instance.URLPrefix2.startsWith("https://dev.vault.example/")) 
							LPCommon.instance.URLPollServerPrefix = (pollserver.startsWith("https") ? "" : "https://") + pollserver + (pollserver.endsWith("/") ? "" : "/");
					
					//BIGICON stuff
					int bigicon_new = LPCommon.parse_int(attrs.getValue("bigicon"),0);
					// The version is written on every ok reply, whatever the attribute holds,
					// while the enabled flag below changes only when present.
					LPCommon.instance.bigicons_version = bigicon_new;
					val = attrs.getValue("bigiconenabled");
					if (val != null) {
						// The flag is applied at once and also saved as a pref.
						LPCommon.instance.set_bigicons_enabled(val.equals("1"));
						LPCommon.instance.setpref("bigiconenabled",val);
					}
					
					
					// Completion is signalled only after all state above has been updated.
					LPCommon.instance.login_check_completed();
						
				} else if (ln.equalsIgnoreCase("error") || qn.equalsIgnoreCase("error")) { 
					// An error reply means the session is gone, so the user is logged out and the
					// login screen is shown.
					LPCommon.instance.logout(false);
					LPCommon.instance.show_login_if();
					// The attrs null check guards the lookup; the alert is suppressed only when
					// silent is exactly "1".
					if (attrs==null || (val = attrs.getValue("silent"))==null || !val.equals("1"))
						LPCommon.instance.alert(LPCommon.instance.gs("sessionexpired"));
					LPCommon.instance.log("log out: server says session expired");
					LPCommon.instance.login_check_completed();
				}
			}
		};
		
		// The handler runs during parsing; elements other than ok and error are ignored.
		LPCommon.instance.parsexml(xmlstr, handler);
    }
	
	/**
	 * A failed request changes no state and does not call login_check_completed.
	 */
	@Override
	public void Failure() 
	{
	}
}
