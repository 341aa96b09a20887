/*
 * Processes the server reply to account creation. An ok element hands the stored username,
 * password and partner id, plus the returned uid and model attribute, to account_created. An error
 * element is turned into a user message. Failure here hides the status and alerts, but unlike the
 * delete handlers it does not call MakeRequestRetry.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class CreateAcctHandler extends RequestHandler {

	boolean success = false;
	String username, password, partner;

	public void Failure() {
		Failure(LPCommon.instance.gs("requestfailed"));
	}

	public void Success(String response) {
		DefaultHandler d2 = new DefaultHandler() {
			public void startElement(String uri, String strippedName,
					String name, Attributes attributes) {
				if (strippedName.equalsIgnoreCase("ok")
						|| name.equalsIgnoreCase("ok")) {
					success = true;
					String redemption_error = null;
					if (attributes != null)
						redemption_error = attributes
								.getValue("redemptionerror");
					if (redemption_error != null
							&& redemption_error.length() > 0) {
						// The redemption status is stored only when a non-empty redemption error
						// came with it.
						LPCommon.instance.redemption_error = redemption_error;
						String redemption_status = null;
						if (attributes != null)
							redemption_status = attributes
									.getValue("redemptionstatus");
						if (redemption_status != null
								&& redemption_status.length() > 0)
							LPCommon.instance.redemption_status = redemption_status;
					}
					String privatekeyenc = (attributes!=null) ? attributes
							.getValue("model") : null;
					String uid = (attributes!=null) ? attributes.getValue("uid")
							: null;
					LPCommon.instance.account_created(username, password,
							partner, uid, privatekeyenc);
				} else if (strippedName.equalsIgnoreCase("error")
						|| name.equalsIgnoreCase("error")) {
					success = true;
					String msg = attributes.getValue("msg");
					if (msg != null) {
						// Known msg codes get specific messages; any other code, or a missing msg,
						// is logged and falls back to the generic request-failed text.
						if (msg.equals("emailfailed"))
							Failure(LPCommon.instance.gs("invalidemail"));
						else if (msg.equals("usernametaken"))
							Failure(LPCommon.instance
									.gs("emailalreadyinuse"));
						else{
							LPCommon.instance.log("create account failed, msg=" + msg);
							Failure();
						}
					}else{
						LPCommon.instance.log("create account failed, msg=null");
						Failure();
					}
				}
			}
		};
		if (!LPCommon.instance.parsexml(response, d2)) {
			LPCommon.instance.log("create account failed; unable to parse server response: " + response);
			Failure();
		} else if (!success){
			LPCommon.instance.log("create account failed; response: " + response);
			Failure();
		}
	}

	public CreateAcctHandler(String u, String p) {
		this(u, p, null);
	}

	public CreateAcctHandler(String u, String p, String gid) {
		username = u;
		password = p;
		partner = gid;
	}

	public void Failure(String msg) {
		LPCommon.instance.hidestatus();
		// An empty message hides the status without showing an alert.
		if (!msg.equals("")) {
			LPCommon.instance.alert(msg);
		}
	}
}
