/*
 * Loads site icons from a text reply made of iconsversion=N, a newline, then colon-separated
 * domain and Base64 pieces, storing them in icons_2. Replies fetched from the server are cached to
 * a local file. When a cached copy fails to parse, Failure fetches a fresh one from geticon.php.
 */
package com.dranenix;

import java.util.Hashtable;

public final class IconsHandler extends RequestHandler {

	
	public void Failure() {
		Failure(false);
	}
	
	public void Success(String response) {
		Success(response, false);
	}
	
	public void Failure(boolean fromfile) {
		MakeRequestRetry();
		if (fromfile){
			LPCommon.instance
					.makerequest(LPCommon.instance.URLPrefix2 + "geticon.php?versionsafari=0", null, new IconsHandler());
		}
	}

	public void Success(String response, boolean fromfile) {
		if (!LPCommon.instance.loggedin) {
			return;
		}
		try {
			if (response.substring(0, 13).equals("iconsversion=")) {
				int pos = response.indexOf((char) 10);
				LPCommon.instance.iconsversion = Integer.parseInt(response
						.substring(13, pos));
				LPCommon.instance.icons_2 = new Hashtable<String, String>();
				int i = 0;
				String[] pairs = LPCommon.instance.split(response.substring(pos + 1),
						":");
				// Pieces are read two at a time as domain then Base64 icon. An odd trailing piece
				// is skipped, and icons that Base64.decode rejects with null are dropped.
				while (i < pairs.length - 1) {
					String domain = pairs[i];
					String iconstr = Base64.decode(pairs[i + 1]);
					if (iconstr != null) {
						LPCommon.instance.icons_2.put(domain, iconstr);
					}
					i += 2;
				}
				LPCommon.instance.populate_icons();
				if (!fromfile)
					LPCommon.instance.writelocalfile(LPCommon.instance.username + "_icons",
							response);
			} else {
				Failure(fromfile);
			}
		} catch (StringIndexOutOfBoundsException e) {
			Failure(fromfile);
		}
	}
}
