package com.dranenix;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class LPCommon {
	public String username;

	public String URLPrefix2 = "https://android.identity.obdator.com/";

	public static LPCommon instance;

	public int attachversion = -1;

	public int maxid = 0;

	public boolean g_fixpbkdf2 = true;

	public boolean g_oldpbkdf2 = false;

	public Vector sort_formfills(Vector formfills) {

		Vector ret1 = new Vector();
		int len = formfills.size();

		for (int i = 0; i < len; i++) {
			LPFormFill formfill = (LPFormFill) formfills.elementAt(i);

			int len2 = ret1.size();

			// find place to insert here
			String n1 = formfill.profilename.toLowerCase();
			int insert_here = 0;
			while (insert_here < len2) {
				String n2 = ((LPFormFill) ret1.elementAt(insert_here))
						.profilename.toLowerCase();
				if (n1.compareTo(n2) < 0)
					break;
				insert_here++;
			}

			ret1.insertElementAt(formfill, insert_here);
		}

		return ret1;
	}

	public String[] split(String in, String delim) {
		String[] arr = new String[0];

		try {
			Vector v = new Vector();

			int start = 0;
			int pos = in.indexOf(delim);
			while (pos != -1) {
				v.addElement(in.substring(start, pos));
				start = pos + delim.length();
				pos = in.indexOf(delim, start);
			}

			v.addElement(in.substring(start, in.length()));

			int len = v.size();
			arr = new String[len];
			for (int i = 0; i < len; i++) {
				arr[i] = v.elementAt(i).toString();
			}
		} catch (Exception e) {
		}

		return arr;
	}

	public void trial_expired_alert() {
		instance.alert(instance.gs("trialexpired"));
	}

	public void trial_nag(int days_left) {
		String s1 = instance.gs("trialnag1") + " " + days_left + " ";

		s1 += instance.gs(days_left == 1 ? "day" : "days") + " "
				+ instance.gs("trialnag2");

		instance.alert(s1, true);
	}

	public int unserialize_num(String in) {
		byte[] b;
		try {
			b = in.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return -1;
		}

		return unserialize_num(b, 0, b.length);
	}

	public String updateAndEncryptData(String formdata, LPAccount account) {
		String[] arr = split(formdata, "\n");
		String new_formdata = "";

		for (int i = 0; i < arr.length; i++) {
			String[] arr2 = split(arr[i], "\t");

			if (arr2.length == 4) {
				String name = urldecode(arr2[1]);
				String value = urldecode(arr2[2]);
				String crypt = lpenc(value, true, sharekey(account));
				String type = arr2[3];

				if (type.equals("text") || type.equals("password")
						|| type.equals("hidden") || type.equals("textarea")
						|| "email".equals(type) || "tel".equals(type)) {
					lpdec(crypt, true, sharekey(account));
					new_formdata += "0\t" + urlencode(name) + "\t"
							+ urlencode(crypto_base64_encode(crypt)) + "\t"
							+ urlencode(type) + "\n";

					if (!type.equals("hidden")) {
						LPField lpf = new LPField();
						lpf.otherfield = false;
						lpf.name = name;
						lpf.type = type;
						lpf.value = crypt;
						lpf.checked = false;
						lpf.formname = "";

						account.fields.addElement(lpf);
					}
				} else if (type.equals("action")) {
					new_formdata += "0\taction\t" + urlencode(value)
							+ "\taction\n";
				} else if (type.equals("method")) {
					new_formdata += "0\tmethod\t" + urlencode(value)
							+ "\tmethod\n";
				} else {
					new_formdata += "0\t" + urlencode(name) + "\t"
							+ urlencode(value) + "\t" + urlencode(type) + "\n";

					if (type.equals("checkbox") || type.equals("radio")
							|| type.equals("select-one")) {
						LPField lpf = new LPField();
						lpf.otherfield = false;
						lpf.name = name;
						lpf.type = type;

						if (type.equals("checkbox") || type.equals("radio")) {
							lpf.checked = (value.substring(value.length() - 2)
									.equals("-1"));
							lpf.value = value.substring(0, value.length() - 2);
						} else
							lpf.value = value;

						lpf.formname = "";

						account.fields.addElement(lpf);
					}
				}
			}
		}

		return new_formdata;
	}

	public void update_maxid_if(String num) {
		try {
			int n2 = Integer.parseInt(num);
			if (n2 > maxid)
				maxid = n2;
		} catch (NumberFormatException e) {
		}
	}

	protected boolean url_is_lastpass(String url) {
		return ((url.indexOf(URLPrefix2) == 0) || (url
				.indexOf("https://dranenix.com/") == 0));
	}

	String utf8_string(String in) {
		if (g_fixpbkdf2 && !g_oldpbkdf2) {
			return utf8_encode(in);
		} else {
			return in;
		}
	}

	public String utf8_decode(String in) {
		if (in == null)
			in = "";

		String dec = "";
		try {
			dec = new String(in.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			dec = in;
		}

		return dec;
	}

	public String utf8_encode(String in) {
		if (in == null)
			in = "";

		String enc = "";
		try {
			enc = new String(in.getBytes("UTF-8"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			enc = in;
		}

		return enc;
	}

	void write_attach(int version, Hashtable content) {
		String my_attach_data = "LPAT"; // start tag
		my_attach_data += serialize_str(Integer.toString(version));

		Enumeration keyz = content.keys();

		while (keyz.hasMoreElements()) {
			String name = (String) keyz.nextElement();
			String data = (String) content.get(name);

			my_attach_data += serialize_str(serialize_str(name)
					+ serialize_str(data));
		}

		writelocalfile(username + "_attach", my_attach_data);
		writelocalfile(username + "_attachversion", Integer.toString(version));
	}

	public void check_attach(final boolean force) {
		if (do_attachments()) {
			// fetch in the background
			Runnable r = new Runnable() {
				public void run() {
					int local_version = get_local_attach_version();

					// if we already have the latest local copy, don't bother
					// retrieving, unless we're forced
					if (force || (!(local_version > 0)
							|| local_version < attachversion)) {
						Hashtable params = new Hashtable();
						params.put("version", Integer.toString(local_version));
						params.put("chunked", "1");

						makerequest(instance.URLPrefix2 + "getattach.php", params,
								new AttachHandler());
					}
				}
			};

			(new Thread(r)).start();
		}
	}

	public String encodeForFill(String message, String pad_left,
			String pad_right) {
		return encodeForFill(message);
	}

	public String generate_password(int len, boolean uc, boolean lc,
			boolean num, boolean symbols, int numnum, boolean noambig,
			boolean require, boolean pronounce) {
		if (pronounce) {
			return Gpw.pronounceable(len);
		}

		if (lc == false && uc == false && num == false && symbols == false) {
			return ""; // nothing to do, no characters for password
		}

		Vector r = new Vector();
		if (lc && require)
			r.insertElementAt(new Character('L'), get_random(0, r.size()));
		if (uc && require)
			r.insertElementAt(new Character('U'), get_random(0, r.size()));
		if (num && numnum > 0)
			for (int i = 0; i < numnum; i++)
				r.insertElementAt(new Character('D'), get_random(0, r.size()));
		if (symbols && require)
			r.insertElementAt(new Character('S'), get_random(0, r.size()));

		// remaining positions draw from every enabled character set
		while (r.size() < len) {
			r.insertElementAt(new Character('A'), get_random(0, r.size()));
		}

		String charset = "";
		String regular = "abcdefghjkmnpqrstuvwxyz";
		if (!noambig)
			regular += "ilo";
		if (lc)
			charset += regular;
		String regular_upper = "ABCDEFGHJKMNPQRSTUVWXYZ";
		if (!noambig)
			regular_upper += "ILO";
		if (uc)
			charset += regular_upper;
		String regular_num = "23456789";
		if (!noambig)
			regular_num += "10";
		if (num)
			charset += regular_num;
		String sym = "!@#$%^&*";
		if (symbols)
			charset += sym;

		String ret = "";
		for (int i = 0; i < len; i++) {
			Character c = (Character) r.elementAt(i);
			String from;
			switch (c.charValue()) {
			case 'A':
				from = charset;
				break;
			case 'L':
				from = regular;
				break;
			case 'U':
				from = regular_upper;
				break;
			case 'D':
				from = regular_num;
				break;
			case 'S':
				from = sym;
				break;
			default:
				from = "";
				break;
			}

			ret += from.charAt(get_random(0, from.length() - 1));
		}

		return ret;
	}

	public String getDecodeJS(String obj, String name, String fill_or_show) {
		return getDecodeJS(obj);
	}

	public String getFillAccountJS(LPAccount acct, boolean ismanualfill) {
		String js = "";
		String urluser = getusernamefromacct(acct);
		String urlpass = getpasswordfromacct(acct);

		if (acct.custom_js != null && acct.custom_js.length() > 0)
			js += prepareCustomJS(acct.custom_js, urluser, urlpass, "1", false);

		js += getSetValueBestMatchJS(urluser, urlpass, is_shared(acct),
				ismanualfill, acct.aid);
		js += getFillFieldsJS(acct);

		log_account_access(acct);

		return js;
	}

	public String getFillFormsJS(LPFormFill ff, String location) {
		String language = utf8_decode(lpdec(ff.profilelanguage, true,
				instance.sharekey(ff)));
		StringBuffer js = new StringBuffer(fflib.get_ff_lib());
		js.append(utf8_decode(fftranslations_en_US.ff_translations));
		if (!language.equals("en-US"))
			js.append(utf8_decode(fflib.get_fftranslations(language)));

		js.append("LP_to_formfill = new Object();");
		js.append("LP_to_formfill.ffid = '" + escape(ff.ffid) + "';");
		js.append("LP_to_formfill.profiletype = '" + escape(ff.profiletype)
				+ "';");
		js.append("LP_to_formfill.profilename = '" + escape(ff.profilename)
				+ "';");
		// escape real language
		js.append("LP_to_formfill.profilelanguage = '" + escape(language)
				+ "';");
		js.append("LP_to_formfill.firstname = '"
				+ escape(utf8_decode(lpdec(ff.firstname, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.middlename = '"
				+ escape(utf8_decode(lpdec(ff.middlename, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.lastname = '"
				+ escape(utf8_decode(lpdec(ff.lastname, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.email = '"
				+ escape(utf8_decode(lpdec(ff.email, true, instance.sharekey(ff))))
				+ "';");
		js.append("LP_to_formfill.company = '"
				+ escape(utf8_decode(lpdec(ff.company, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.ssn = '"
				+ escape(utf8_decode(lpdec(ff.ssn, true, instance.sharekey(ff))))
				+ "';");
		js.append("LP_to_formfill.birthday = '"
				+ escape(utf8_decode(lpdec(ff.birthday, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.address1 = '"
				+ escape(utf8_decode(lpdec(ff.address1, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.address2 = '"
				+ escape(utf8_decode(lpdec(ff.address2, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.city = '"
				+ escape(utf8_decode(lpdec(ff.city, true, instance.sharekey(ff))))
				+ "';");
		js.append("LP_to_formfill.state = '"
				+ escape(utf8_decode(lpdec(ff.state, true, instance.sharekey(ff))))
				+ "';");
		js.append("LP_to_formfill.state_name = '"
				+ escape(utf8_decode(lpdec(ff.state_name, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.zip = '"
				+ escape(utf8_decode(lpdec(ff.zip, true, instance.sharekey(ff))))
				+ "';");
		js.append("LP_to_formfill.country = '"
				+ escape(utf8_decode(lpdec(ff.country, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.country_cc3l = '"
				+ escape(utf8_decode(lpdec(ff.country_cc3l, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.country_name = '"
				+ escape(utf8_decode(lpdec(ff.country_name, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.mobilephone = '"
				+ escape(utf8_decode(lpdec(ff.mobilephone, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.mobilephone3lcc = '"
				+ escape(utf8_decode(lpdec(ff.mobilephone3lcc, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.mobileext = '"
				+ escape(utf8_decode(lpdec(ff.mobileext, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.evephone = '"
				+ escape(utf8_decode(lpdec(ff.evephone, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.evephone3lcc = '"
				+ escape(utf8_decode(lpdec(ff.evephone3lcc, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.eveext = '"
				+ escape(utf8_decode(lpdec(ff.eveext, true, instance.sharekey(ff))))
				+ "';");
		js.append("LP_to_formfill.phone = '"
				+ escape(utf8_decode(lpdec(ff.phone, true, instance.sharekey(ff))))
				+ "';");
		js.append("LP_to_formfill.phone3lcc = '"
				+ escape(utf8_decode(lpdec(ff.phone3lcc, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.phoneext = '"
				+ escape(utf8_decode(lpdec(ff.phoneext, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.fax = '"
				+ escape(utf8_decode(lpdec(ff.fax, true, instance.sharekey(ff))))
				+ "';");
		js.append("LP_to_formfill.fax3lcc = '"
				+ escape(utf8_decode(lpdec(ff.fax3lcc, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.faxext = '"
				+ escape(utf8_decode(lpdec(ff.faxext, true, instance.sharekey(ff))))
				+ "';");
		js.append("LP_to_formfill.ccnum = '"
				+ escape(utf8_decode(lpdec(ff.ccnum, true, instance.sharekey(ff))))
				+ "';");

		js.append("LP_to_formfill.ccexp = '"
				+ escape(utf8_decode(lpdec(ff.ccexp, true, instance.sharekey(ff))))
				+ "';");
		js.append("LP_to_formfill.cccsc = '"
				+ escape(utf8_decode(lpdec(ff.cccsc, true, instance.sharekey(ff))))
				+ "';");
		js.append("LP_to_formfill.username = '"
				+ escape(utf8_decode(lpdec(ff.username, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.address3 = '"
				+ escape(utf8_decode(lpdec(ff.address3, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.title = '"
				+ escape(utf8_decode(lpdec(ff.title, true, instance.sharekey(ff))))
				+ "';");
		js.append("LP_to_formfill.gender = '"
				+ escape(utf8_decode(lpdec(ff.gender, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.driverlicensenum = '"
				+ escape(utf8_decode(lpdec(ff.driverlicensenum, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.taxid = '"
				+ escape(utf8_decode(lpdec(ff.taxid, true, instance.sharekey(ff))))
				+ "';");
		js.append("LP_to_formfill.pwprotect = " + (ff.pwprotect ? "true" : "false")
				+ ";");
		js.append("LP_to_formfill.bankname = '"
				+ escape(utf8_decode(lpdec(ff.bankname, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.bankacctnum = '"
				+ escape(utf8_decode(lpdec(ff.bankacctnum, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.bankroutingnum = '"
				+ escape(utf8_decode(lpdec(ff.bankroutingnum, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.timezone = '"
				+ escape(utf8_decode(lpdec(ff.timezone, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.county = '"
				+ escape(utf8_decode(lpdec(ff.county, true, instance.sharekey(ff))))
				+ "';");
		js.append("LP_to_formfill.ccstart = '"
				+ escape(utf8_decode(lpdec(ff.ccstart, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.ccname = '"
				+ escape(utf8_decode(lpdec(ff.ccname, true, instance.sharekey(ff))))
				+ "';");
		js.append("LP_to_formfill.ccissuenum = '"
				+ escape(utf8_decode(lpdec(ff.ccissuenum, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.notes = '"
				+ escape(utf8_decode(lpdec(ff.notes, true, instance.sharekey(ff))))
				+ "';");
		js.append("LP_to_formfill.lastname2 = '"
				+ escape(utf8_decode(lpdec(ff.lastname2, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.mobileemail = '"
				+ escape(utf8_decode(lpdec(ff.mobileemail, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.firstname2 = '"
				+ escape(utf8_decode(lpdec(ff.firstname2, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.firstname3 = '"
				+ escape(utf8_decode(lpdec(ff.firstname3, true,
						instance.sharekey(ff)))) + "';");
		js.append("LP_to_formfill.lastname3 = '"
				+ escape(utf8_decode(lpdec(ff.lastname3, true,
						instance.sharekey(ff)))) + "';");

		js.append("LP_to_formfill.customfields = new Array();");

		// add custom fields
		for (int i = 0; i < ff.custom_fields.size(); i++) {
			LPCustomField lpcf = (LPCustomField) ff.custom_fields
					.elementAt(i);
			js.append("LP_to_formfill.customfields[" + i
					+ "] = new Array();");
			js.append("LP_to_formfill.customfields[" + i + "]['cfid'] = '"
					+ escape(lpcf.cfid) + "';");
			js.append("LP_to_formfill.customfields[" + i + "]['text'] = '"
					+ escape(utf8_decode(lpdec(lpcf.text, true,
							instance.sharekey(ff)))) + "';");
			js.append("LP_to_formfill.customfields[" + i + "]['value'] = '"
					+ escape(utf8_decode(lpdec(lpcf.value, true,
							instance.sharekey(ff)))) + "';");
			js.append("LP_to_formfill.customfields[" + i + "]['alttext'] = '"
					+ escape(utf8_decode(lpdec(lpcf.alttext, true,
							instance.sharekey(ff)))) + "';");
		}

		js.append("LP_form_fill();");

		log_form_fill_access(ff, location);

		return js.toString();
	}
}
