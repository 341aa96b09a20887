package com.dranenix;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class FieldsHandler extends RequestHandler {

	boolean success = false;
	public Vector m_newfields;

	/**
	 * New fields are paired with the account's old fields by index. The account must have at least
	 * as many old fields, in the same order.
	 */
	public FieldsHandler(String aid, Vector newfields) {
		m_newfields = newfields;
		synchronized (LPCommon.instance.LPLock) {
			for (int i = 0, size = LPCommon.instance.LPAccounts.size(), fieldsSize = m_newfields
					.size(); i < size; i++) {
				LPAccount acct = (LPAccount) LPCommon.instance.LPAccounts
						.elementAt(i);
				if (acct.aid.equals(aid)) {
					LPCommon.instance.accts_version++;
					for (int j = 0; j < fieldsSize; j++) {
						LPField newfield = (LPField) m_newfields
								.elementAt(j);
						LPField oldfield = (LPField) acct.fields
								.elementAt(j);
						// only possible to modify value, so everything else
						// should be the same
						if (newfield.formname.equals(oldfield.formname)
								&& newfield.name.equals(oldfield.name)
								&& newfield.type.equals(oldfield.type)) {
							if (!newfield.value.equals(oldfield.value)) {
								// value changed, try to determine which field
								// (username or password) it changed and update
								// it
								boolean updated_username = false;
								boolean updated_password = false;
								// Empty old values are skipped, so blank fields never match an
								// empty username or password. A value equal to both updates both.
								if (!oldfield.value.equals("")) {
									if (oldfield.value.equals(acct.username)) {
										acct.username = newfield.value;
										updated_username = true;
									}
									if (oldfield.value.equals(acct.password)) {
										acct.password = newfield.value;
										updated_password = true;
									}
								}
								// patch up dependency fields, if this field is
								// a username field, look for dependent fields
								// of type text, else look for type password
								// fields
								if (updated_username || updated_password) {
									// If both username and password changed, username wins and
									// only "text" fields are patched. For example, when "bob"
									// becomes "rob", every text field still holding "bob" becomes
									// "rob".
									String type = updated_username ? "text"
											: "password";
									for (int j2 = 0; j2 < fieldsSize; j2++) {
										LPField dependencyfield = (LPField) m_newfields
												.elementAt(j2);
										// only want to change fields of the
										// same type that matches the source
										// field
										if (dependencyfield.value
												.equals(oldfield.value)
												&& dependencyfield.type
														.equals(type)) {
											// the value changed
											dependencyfield.value = newfield.value;
										}
									}
								}
							}
						} else {
							LPCommon.instance.log("new and old field formname, name, or type doesn't match, something is horribly wrong, skipping!");
						}
					}

					// The old vector is replaced by the caller's vector, not copied.
					acct.fields = m_newfields;
					LPCommon.instance.rewritelocalfile_background();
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

				// Any result element counts as success, whatever its attributes.
				if (strippedName.equalsIgnoreCase("result")
						|| name.equalsIgnoreCase("result")) {
					success = true;
				}
			}
		};
		if (!LPCommon.instance.parsexml(response, d2) || !success) {
			Failure();
		}
	}

}
