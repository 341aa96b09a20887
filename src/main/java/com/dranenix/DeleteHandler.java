/*
 * Removes the account with the given aid from LPAccounts at construction time, under LPLock. A
 * result element with action delete then counts as the server's confirmation. Any other reply
 * triggers MakeRequestRetry and a request-failed notification.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class DeleteHandler extends RequestHandler {

	boolean success = false;

	public DeleteHandler(String aid) {
		synchronized (LPCommon.instance.LPLock) {
			for (int i = 0, size = LPCommon.instance.LPAccounts.size(); i < size; i++) {
				LPAccount acct = (LPAccount) LPCommon.instance.LPAccounts
						.elementAt(i);
				if (acct.aid.equals(aid)) {
					// The version counter is bumped in the same locked step as the removal, before
					// the local file is rewritten.
					LPCommon.instance.accts_version++;
					LPCommon.instance.LPAccounts.removeElementAt(i);
					LPCommon.instance.handle_aid_deleted(aid);
					LPCommon.instance.rewritelocalfile_background();
					break;
				}
			}
		}
		// The tree is redrawn outside the lock, even when no account matched.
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
					String action = attributes.getValue("action");
					if (action != null && action.equals("delete")) {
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
