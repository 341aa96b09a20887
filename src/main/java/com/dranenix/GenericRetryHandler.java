/*
 * Handles replays of queued requests. A reply counts as success unless it fails to parse or holds
 * an error element with notloggedin="1". Either outcome is recorded with MarkRetryRequestDone, for
 * the retry id taken from m_url.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class GenericRetryHandler extends RequestHandler {
	boolean success = false;

	public void Failure() {
		MakeRequestRetry();
		LPCommon.instance.log("retry request failed");
		MarkRetryRequestDone(GetRetryRID(m_url), false);
	}

	public void Success(String response) {

		DefaultHandler d2 = new DefaultHandler() {
			public void startElement(String uri, String strippedName,
					String name, Attributes attributes) {

				if (strippedName.equalsIgnoreCase("error")
						|| name.equalsIgnoreCase("error")) {
					String notloggedin = attributes.getValue("notloggedin");
					if (notloggedin != null && notloggedin.equals("1")) {
						LPCommon.instance.log("retry request failed due to not logged in");						
						success = false;
					}
				}
			}
		};

		// Must be set before parsing because the SAX handler can only clear it.
		success = true;
		if (!LPCommon.instance.parsexml(response, d2)) {
			LPCommon.instance.log("retry request failed due to invalid XML");
			Failure();
		} else if (!success) {
			Failure();
		} else {
			LPCommon.instance.log("retry request succeeded");
			MarkRetryRequestDone(GetRetryRID(m_url), true);
		}
	}

}
