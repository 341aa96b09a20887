/*
 * Handles the server reply to a bookmarklet request. From an ok element it builds three
 * javascript: bookmarklet URLs and installs them. Any other outcome leads to MakeRequestRetry plus
 * an alert.
 */
package com.dranenix;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class BookmarkletsHandler extends RequestHandler {

	boolean success = false;

	public void Failure() {
		MakeRequestRetry();
		LPCommon.instance.hidestatus();
		LPCommon.instance.alert(LPCommon.instance
				.gs("requestfailed"));
	}

	public void Success(String response) {
		DefaultHandler d2 = new DefaultHandler() {
			public void startElement(String uri, String strippedName,
					String name, Attributes attributes) {
				if (strippedName.equalsIgnoreCase("ok")
						|| name.equalsIgnoreCase("ok")) {
					String hash = attributes.getValue("hash");
					String rand_std_encrypted = attributes
							.getValue("rand_std_encrypted");
					if (hash != null && rand_std_encrypted != null) {
						String rand_hex = LPCommon.instance.bin2hex(LPCommon.instance
								.utf8_decode(LPCommon.instance.lpdec(
										rand_std_encrypted, false)));
						// The decrypted random value must come out as exactly 64 characters, or
						// nothing is installed and Success reports failure.
						if (rand_hex.length() == 64) {
							String tmpljs = "javascript:_LASTPASS_RAND='RANDNUMREPLACE';_LP_=document.createElement('script');_LP_.charset='UTF-8';_LP_.src='_BASEURLREPLACE_bml.php?r='+Math.random()+'&a=1&h=HASHREPLACE&u='+escape(document.location.href);document.body.appendChild(_LP_);";
							tmpljs = tmpljs.replace("_BASEURLREPLACE_",
									LPCommon.instance.URLPrefix2);
							String ljs = tmpljs.replace("RANDNUMREPLACE",
									rand_hex);
							ljs = ljs.replace("HASHREPLACE", hash);
							// The three variants differ only in the query: ljs keeps a=1, ljs2
							// uses a=0 and ljs3 swaps a=1 for f=1.
							String ljs2 = ljs.replace("&a=1", "&a=0");
							String ljs3 = ljs.replace("&a=1", "&f=1");
							if (LPCommon.instance.install_bookmarklets(ljs, ljs2,
									ljs3)) {
								success = true;
								LPCommon.instance.hidestatus();
							}
						}
					}
				}
			}
		};
		// success is set only after install_bookmarklets returns true, so a well-formed reply
		// without a usable ok element still fails.
		if (!LPCommon.instance.parsexml(response, d2) || !success) {
			Failure();
		}
	}

}
