/*
 * Drops the form-fill profile with the given ffid from LPFormFills when constructed. It then
 * expects the server to confirm with a result element whose msg attribute is ffdeleted. Failure
 * calls MakeRequestRetry and shows a notification.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class DeleteProfileHandler extends RequestHandler {

	boolean success = false;

	public DeleteProfileHandler(String ffid) {
		synchronized (LPCommon.instance.LPLock) {
			for (int i = 0, size = LPCommon.instance.LPFormFills.size(); i < size; i++) {
				LPFormFill profile = (LPFormFill) LPCommon.instance.LPFormFills
						.elementAt(i);
				if (profile.ffid.equals(ffid)) {
					LPCommon.instance.accts_version++;
					LPCommon.instance.LPFormFills.removeElementAt(i);
					LPCommon.instance.rewritelocalfile_background();
					break;
				}
			}
		}
		// Redrawn outside the lock whether or not a profile matched.
		LPCommon.instance.show_tree(true);
	}

	public void Failure() {
		MakeRequestRetry();
		LPCommon.instance.notify(LPCommon.instance
				.gs("requestfailed"));
	}

	public void Success(String response) {
		DefaultHandler d2 = new DefaultHandler() {
			public void startElement(String uri, String strippedName,
					String name, Attributes attributes) {

				if (strippedName.equalsIgnoreCase("result")
						|| name.equalsIgnoreCase("result")) {
					// Unlike the account delete handlers, confirmation is read from msg, not
					// action.
					String action = attributes.getValue("msg");
					if (action != null && action.equals("ffdeleted")) {
						success = true;
					}
				}
			}
		};
		if (!LPCommon.instance.parsexml(response, d2) || !success) {
			Failure();
		}
	}

}
