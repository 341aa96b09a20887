/*
 * Handles the reply to a server poll. An "ok" element updates the attachment version, then
 * refreshes sites when the server's accounts version is newer and otherwise checks attachments. An
 * "error" element flagged notloggedin forces logout and tells the user the session expired.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class PollServerHandler extends RequestHandler {
	public void Success(String result) {
		DefaultHandler handler = new DefaultHandler() {
			public void startElement(String uri, String localName,
					String rawqName, Attributes attributes) {
				if (localName.equalsIgnoreCase("ok") || rawqName.equalsIgnoreCase("ok")) {
					// A missing or non-numeric attribute throws NumberFormatException, which is
					// caught, so nothing further happens; attachversion stays set if only
					// accts_version fails.
					try {
						LPCommon.instance.attachversion = Integer.parseInt(attributes.getValue("attachversion"));
						int server_v = Integer.parseInt(attributes.getValue("accts_version"));
						if (server_v>LPCommon.instance.accts_version)
							LPCommon.instance.refreshsites();
						else
							LPCommon.instance.check_attach();
					} catch (NumberFormatException e) {
					}
				} else if (localName.equalsIgnoreCase("error") || rawqName.equalsIgnoreCase("error")) {
					String notloggedin = attributes.getValue("notloggedin");
					if (notloggedin!=null && notloggedin.equals("1")) {
						LPCommon.instance.log("poll server returned notloggedin");
						LPCommon.instance.force_logout();
						LPCommon.instance.alert(LPCommon.instance.gs("sessionexpired"));
					}
				}
			}
		};
		LPCommon.instance.parsexml(result, handler);
	}

	/**
	 * A failed poll is ignored.
	 */
	public void Failure() {
	}
}
