/*
 * Removes an app account locally as soon as the handler is constructed, then looks in the server's
 * reply for a result element whose action is delete. If the confirmation is missing or unparsable,
 * it calls MakeRequestRetry and shows a notification. The local removal is not undone.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class DeleteAppHandler extends RequestHandler {

	boolean success = false;

	public DeleteAppHandler(String aid) {
		synchronized (LPCommon.instance.LPLock) {
			// Only the first account with a matching appaid is removed. Breaking right after
			// removeElementAt keeps the loop from using the stale size on the shortened vector.
			for (int i = 0, size = LPCommon.instance.LPAppAccounts.size(); i < size; i++) {
				LPAppAccount acct = (LPAppAccount) LPCommon.instance.LPAppAccounts
						.elementAt(i);
				if (acct.appaid.equals(aid)) {
					LPCommon.instance.accts_version++;
					LPCommon.instance.LPAppAccounts.removeElementAt(i);
					LPCommon.instance.handle_appaid_deleted(aid);
					LPCommon.instance.rewritelocalfile_background(new Runnable() {
						public void run() {
							LPCommon.instance.add_sites_to_unified_search();
						}
					});
					break;
				}
			}
		}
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
