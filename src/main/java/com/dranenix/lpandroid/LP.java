package com.dranenix.lpandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import com.dranenix.AcctsHandler;
import com.dranenix.BookmarkletsHandler;
import com.dranenix.CreateAcctHandler;
import com.dranenix.DeleteHandler;
import com.dranenix.DeleteProfileHandler;
import com.dranenix.FieldsHandler;
import com.dranenix.LPAccount;
import com.dranenix.LPAppAccount;
import com.dranenix.LPAppField;
import com.dranenix.LPAttach;
import com.dranenix.LPCommon;
import com.dranenix.LPField;
import com.dranenix.LPFormFill;
import com.dranenix.LoginCheckHandler;
import com.dranenix.LoginHandler;
import com.dranenix.RequestHandler;
import com.dranenix.SaveGenPWHandler;
import com.dranenix.UpdateAppHandler;
import com.dranenix.UpdateHandler;
import com.dranenix.UpdateProfileHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Android glue of the password-manager library: local files and preferences of the app, AES-256 with the
 * local key, requests through {@link RequestThread}, status and dialogs as toasts and alert dialogs, and the
 * request builders of the vault (login, create account, save site, form-fill profile, fields, apps, generated
 * passwords). The vault server is {@link LPCommon#URLPrefix2}; the preference {@link #PREF_SERVER_URL}
 * points it elsewhere.
 */
public class LP extends LPCommon {
	public static LP instance;

	/** Preference holding the vault server's URL prefix (e.g. "http://127.0.0.1:port/"). */
	public static final String PREF_SERVER_URL = "urlprefix2";

	private static final Hashtable<String, String> strings = new Hashtable<String, String>();
	static {
		String[] s = { "requestfailed", "The request failed. Please try again.", "retrievingsites", "Retrieving sites...",
				"decryptingsites", "Decrypting sites...", "sessionexpired", "Your session has expired. Please log in again.",
				"loginfailed", "Login failed.", "invalidpassword", "Invalid password.",
				"trialexpired", "Your trial has expired. Please upgrade to premium.",
				"confirmupgrade", "Your trial has expired. Upgrade to premium now?",
				"decreasediterations", "The server asks for fewer password iterations. Continue?",
				"emailalreadyinuse", "This email address is already in use.", "invalidemail", "Invalid email address.",
				"siteretrievalfailed", "Could not retrieve your sites.", "none", "(none)",
				"sharedfolderreadonly", "This shared folder is read-only.",
				"nomoveoutofsharedfolder", "Sites cannot be moved out of a shared folder.",
				"nomovebetweensharedfolders", "Sites cannot be moved between shared folders.",
				"newpendingshares", "You have new pending shares.", "shareofferfrom", "Share offered by",
				"trialnag1", "Your trial ends in", "trialnag2", "Upgrade to premium to keep your data everywhere.",
				"day", "day", "days", "days", "accountcreated", "Account created.", "loggedout", "Logged out.",
				"passwordsaved", "Generated password saved.", "appname", "Password Manager" };
		for (int i = 0; i < s.length; i += 2)
			strings.put(s[i], s[i + 1]);
	}

	private final Context context;
	private final SharedPreferences prefs;
	private final Handler main = new Handler(Looper.getMainLooper());

	/** The message currently shown as status, null when none. */
	public String status;
	/** Alerts and notifications shown to the user, oldest first. */
	public final Vector<String> messages = new Vector<String>();
	/** The sites by folder, as last shown by show_tree/update_tree. */
	public Hashtable<String, Vector<LPAccount>> tree = new Hashtable<String, Vector<LPAccount>>();
	/** The bookmarklets installed by install_bookmarklets. */
	public String[] bookmarklets;

	public LP(Context ctx) {
		context = ctx;
		prefs = ctx.getSharedPreferences("lp", Context.MODE_PRIVATE);
		instance = this;
		LPCommon.instance = this;
		localdatalocation = ctx.getFilesDir().getAbsolutePath();
		String server = getpref(PREF_SERVER_URL);
		if (server.length() > 0)
			URLPrefix2 = server;
		// the vault server keeps the session in a cookie
		if (CookieHandler.getDefault() == null)
			CookieHandler.setDefault(new CookieManager());
		reset_account_data();
	}

	// ---- what RequestThread needs

	public String getlocaldatalocation(boolean create) {
		if (create)
			new File(localdatalocation).mkdirs();
		return localdatalocation;
	}

	public void update_attach(InputStream in) {
		try {
			save_attach(new String(readAll(in), "ISO-8859-1"));
		} catch (IOException e) {
			log("update_attach: " + e);
		}
	}

	public Context get_context() {
		return context;
	}

	// ---- status and dialogs

	private void show(final String text) {
		messages.add(text);
		log("message: " + text);
		main.post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void alert(String message, boolean display_ok) {
		show(message);
	}

	public void notify(String text) {
		show(text);
	}

	public void showstatus(String s) {
		status = s;
	}

	public void hidestatus() {
		status = null;
	}

	public boolean confirm(String q, boolean yes_on_enter) {
		// no modal dialogs on Android: the answer is the one enter would give
		log("confirm: " + q + " -> " + yes_on_enter);
		return yes_on_enter;
	}

	public void confirm(final String q, final Runnable onyes, final Runnable onno) {
		if (!(context instanceof Activity)) {
			log("confirm without a screen: " + q + " -> no");
			if (onno != null)
				onno.run();
			return;
		}
		main.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(context).setMessage(q)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int w) {
								if (onyes != null)
									onyes.run();
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int w) {
								if (onno != null)
									onno.run();
							}
						}).show();
			}
		});
	}

	public void close_dialog() {
		hidestatus();
	}

	public void dismiss_create_account_dialog() {
		hidestatus();
	}

	public void showerror(Throwable a) {
		log("error: " + a);
		show(a.toString());
	}

	public void refresh_failed() {
		hidestatus();
	}

	public void show_save_site_notification(String url, String formdata, String username, String password, String extra) {
		handle_lpformsubmit_before_login(url, formdata);
		notify("Save the login for " + gettld_url(url) + "?");
	}

	public void handle_lpformsubmit_before_login(String url, String formdata) {
		setpref("pendingsave_url", url);
		setpref("pendingsave_formdata", crypto_base64_encode(lpenc(formdata, false))); // with the vault key: empty while no key is set
	}

	public void launchsite(LPAccount acct) {
		launchurl(acct.url);
	}

	public void launchurl(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(i);
		} catch (RuntimeException e) {
			log("launchurl: " + e);
		}
	}

	public void upgrade() {
		launchurl(URLPrefix2 + "premium.php");
	}

	// ---- the tree of sites

	public Vector get_lpaccounts() {
		return LPAccounts;
	}

	public void show_tree(boolean a) {
		Hashtable<String, Vector<LPAccount>> t = new Hashtable<String, Vector<LPAccount>>();
		synchronized (LPLock) {
			if (LPAccounts != null)
				for (int i = 0; i < LPAccounts.size(); i++) {
					LPAccount acct = (LPAccount) LPAccounts.elementAt(i);
					String group = acct.group == null ? gs("none") : acct.group;
					if (!t.containsKey(group))
						t.put(group, new Vector<LPAccount>());
					t.get(group).add(acct);
				}
		}
		tree = t;
		hidestatus();
	}

	public void update_tree(boolean a) {
		show_tree(a);
	}

	public void refreshsites() {
		makerequest(getacctsurl(), null, get_accts_handler(true));
	}

	public void populate_icons() {
		update_tree(true);
	}

	public boolean doicons() {
		return true;
	}

	public boolean do_attachments() {
		return getpref("attachments").equals("1");
	}

	// ---- login and logout

	public void login(String username, String password, int datalocationchoice) {
		this.username = fix_username(username);
		set_local_key(hex2bin(make_lp_key(this.username, password)));
		showstatus(gs("retrievingsites"));
		Hashtable params = new Hashtable();
		params.put("method", "mobile");
		params.put("username", this.username);
		params.put("hash", make_lp_hash(this.username, password));
		params.put("iterations", Integer.toString(get_key_iterations()));
		params.put("imei", get_imei(this.username));
		params.put("version", version);
		makerequest(URLPrefix2 + "login.php", params, new LoginHandler(this.username, password, datalocationchoice, null));
	}

	/** Offline login from the local vault: the key is checked by decrypting the stored username. */
	public void login_offline(String username, String password) {
		this.username = fix_username(username);
		set_local_key(hex2bin(make_lp_key(this.username, password)));
		String data = readlocalfile(this.username);
		if (data == null) {
			alert(gs("loginfailed"));
			return;
		}
		loggedin = true;
		get_accts_handler().Success(data, true, false);
	}

	/** Asks the server whether the session still holds. */
	public void login_check() {
		Hashtable params = new Hashtable();
		params.put("method", "mobile");
		params.put("username", username == null ? "" : username);
		makerequest(URLPrefix2 + "login_check.php", params, new LoginCheckHandler());
	}

	public void create_account(String username, String password, String hint) {
		String u = fix_username(username);
		this.username = u;
		set_key_iterations(DEFAULT_KEY_ITERATIONS);
		set_local_key(hex2bin(make_lp_key(u, password)));
		Hashtable params = new Hashtable();
		params.put("username", u);
		params.put("hash", make_lp_hash(u, password));
		params.put("iterations", Integer.toString(DEFAULT_KEY_ITERATIONS));
		params.put("hint", hint == null ? "" : hint);
		// the random number of the bookmarklets, kept by the server encrypted with the user's key
		byte[] rand = new byte[32];
		new SecureRandom().nextBytes(rand);
		params.put("rand_std_encrypted", crypto_base64_encode(lpenc(utf8_encode(new String(rand, java.nio.charset.StandardCharsets.ISO_8859_1)), false)));
		showstatus(gs("retrievingsites"));
		makerequest(URLPrefix2 + "create_account.php", params, new CreateAcctHandler(u, password));
	}

	public void account_created(String who, String password, String tld, String aid, String sharedfolderid) {
		dismiss_create_account_dialog();
		notify(gs("accountcreated"));
		this.username = fix_username(who);
		set_key_iterations(DEFAULT_KEY_ITERATIONS);
		login(who, password, 0);
	}

	public void logout(boolean silent) {
		if (loggedin && username != null && !local_login)
			makerequest(URLPrefix2 + "logout.php", new Hashtable(), null);
		loggedin = false;
		local_login = false;
		set_local_key(null);
		wxsessid = "";
		reset_account_data();
		tree = new Hashtable<String, Vector<LPAccount>>();
		login_state_changed();
		hidestatus();
		if (!silent)
			notify(gs("loggedout"));
	}

	public void force_logout() {
		logout(true);
	}

	public boolean install_bookmarklets(String login, String fill, String formfill) {
		bookmarklets = new String[] { login, fill, formfill };
		setpref("bookmarklet_login", login);
		setpref("bookmarklet_fill", fill);
		setpref("bookmarklet_formfill", formfill);
		return true;
	}

	public void get_bookmarklets() {
		Hashtable params = new Hashtable();
		params.put("username", username);
		makerequest(URLPrefix2 + "get_bookmarklets.php", params, new BookmarkletsHandler());
	}

	// ---- request builders

	/** Adds (aid "0") or edits a site from the plain name, folder, url, username, password and notes. */
	public void save_site(LPAccount acct, String name, String group, String url, String user, String pass, String notes) {
		save_site(acct, name, group, url, user, pass, notes, null);
	}

	/** As above; with formdata (the submitted form) it goes to deliver_and_add.php. */
	public void save_site(LPAccount acct, String name, String group, String url, String user, String pass, String notes, String formdata) {
		String key = sharekey(acct);
		if (acct.aid == null)
			acct.aid = "0";
		acct.name = name;
		acct.group = group;
		acct.url = url;
		acct.hexurl = bin2hex(url);
		acct.tld = null;
		acct.parsed_url = null;
		acct.encname = lpenc(utf8_encode(name), true, key);
		acct.encgroup = lpenc(utf8_encode(group), true, key);
		acct.username = lpenc(utf8_encode(user), true, key);
		acct.password = lpenc(utf8_encode(pass), true, key);
		acct.extra = lpenc(utf8_encode(notes), true, key);
		acct.sn = url.equals("http://sn");
		if (acct.fields == null)
			acct.fields = new Vector();
		Hashtable params = new Hashtable();
		params.put("aid", acct.aid);
		params.put("name", crypto_base64_encode(acct.encname));
		params.put("grouping", crypto_base64_encode(acct.encgroup));
		params.put("url", acct.hexurl);
		params.put("username", crypto_base64_encode(acct.username));
		params.put("password", crypto_base64_encode(acct.password));
		params.put("extra", crypto_base64_encode(acct.extra));
		if (acct.sharedfolderid != null)
			params.put("sharedfolderid", acct.sharedfolderid);
		if (formdata != null)
			params.put("data", bin2hex(updateAndEncryptData(formdata, acct)));
		make_update_request(URLPrefix2 + (formdata != null ? "deliver_and_add.php" : "show.php"), params, acct);
	}

	/** Uploads data as an attachment of a saved site, encrypted with the site's key (attachments must be enabled). */
	public void add_attachment(LPAccount acct, String mimetype, byte[] data) throws IOException {
		LPAttach a = new LPAttach();
		a.id = Integer.toString(get_random(1, 1000000));
		a.parent = acct.aid;
		a.mimetype = mimetype;
		File up = file("attachup" + a.id);
		try (FileOutputStream out = new FileOutputStream(up)) {
			out.write(crypto_base64_encode(lpenc(new String(data, "ISO-8859-1"), false, sharekey(acct))).getBytes("ISO-8859-1"));
		}
		Vector attaches = new Vector();
		attaches.add(a);
		Hashtable params = new Hashtable();
		params.put("aid", acct.aid);
		params.put("attachmime" + a.id, mimetype);
		params.put("attachbytes" + a.id, up.getPath());
		makerequest(URLPrefix2 + "show.php", params, new UpdateHandler(acct, attaches, null));
	}

	public void delete_site(LPAccount acct) {
		Hashtable params = new Hashtable();
		params.put("aid", acct.aid);
		params.put("delete", "1");
		makerequest(URLPrefix2 + "show.php", params, new DeleteHandler(acct.aid));
	}

	/** Saves the site's form fields (name, type, plain value). */
	public void save_fields(LPAccount acct, Vector newfields) {
		String key = sharekey(acct);
		Hashtable params = new Hashtable();
		params.put("aid", acct.aid);
		for (int i = 0; i < newfields.size(); i++) {
			LPField f = (LPField) newfields.elementAt(i);
			params.put("name" + i, f.name);
			params.put("type" + i, f.type);
			params.put("value" + i, crypto_base64_encode(f.value = lpenc(utf8_encode(f.value), true, key)));
			params.put("checked" + i, f.checked ? "1" : "0");
			params.put("formname" + i, f.formname == null ? "" : f.formname);
		}
		params.put("numfields", Integer.toString(newfields.size()));
		makerequest(URLPrefix2 + "fields.php", params, new FieldsHandler(acct.aid, newfields));
	}

	/** Adds (ffid "0") or updates a form-fill profile whose values are given plain; they are encrypted here. */
	public void save_formfill(LPFormFill ff) {
		String key = sharekey(ff);
		Hashtable params = new Hashtable();
		params.put("ffid", ff.ffid == null ? "0" : ff.ffid);
		if (ff.ffid == null)
			ff.ffid = "0";
		ff.encprofilename = lpenc(utf8_encode(ff.profilename), true, key);
		params.put("profilename", crypto_base64_encode(ff.encprofilename));
		if (ff.profiletype == null)
			ff.profiletype = "";
		params.put("profiletype", ff.profiletype);
		for (Field f : LPFormFill.class.getFields()) {
			if (f.getType() != String.class || f.getName().equals("ffid") || f.getName().equals("profilename")
					|| f.getName().equals("encprofilename") || f.getName().equals("profiletype") || f.getName().equals("sharedfolderid"))
				continue;
			try {
				String v = (String) f.get(ff);
				String enc = lpenc(utf8_encode(v == null ? "" : v), true, key);
				f.set(ff, enc);
				params.put(f.getName(), crypto_base64_encode(enc));
			} catch (IllegalAccessException e) {
				log_exception(e);
			}
		}
		if (ff.custom_fields == null)
			ff.custom_fields = new Vector();
		makerequest(URLPrefix2 + "formfill.php", params, new UpdateProfileHandler(ff));
	}

	public void delete_formfill(LPFormFill ff) {
		Hashtable params = new Hashtable();
		params.put("ffid", ff.ffid);
		params.put("delete", "1");
		makerequest(URLPrefix2 + "formfill.php", params, new DeleteProfileHandler(ff.ffid));
	}

	public void add_app(LPAppAccount app) {
		String key = sharekey(app);
		if (app.appaid == null)
			app.appaid = "0";
		app.encname = lpenc(utf8_encode(app.name), true, key);
		app.encgroup = lpenc(utf8_encode(app.group), true, key);
		Hashtable params = new Hashtable();
		params.put("appaid", app.appaid);
		params.put("appname", app.appname == null ? "" : app.appname);
		params.put("name", crypto_base64_encode(app.encname));
		params.put("group", crypto_base64_encode(app.encgroup));
		if (app.fields == null)
			app.fields = new Vector();
		for (int i = 0; i < app.fields.size(); i++) {
			LPAppField f = (LPAppField) app.fields.elementAt(i);
			params.put("fieldid" + i, f.id);
			params.put("fieldtype" + i, f.type);
			params.put("fieldvalue" + i, crypto_base64_encode(f.value = lpenc(utf8_encode(f.value), true, key)));
		}
		makerequest(URLPrefix2 + "addapp.php", params, new UpdateAppHandler(app));
	}

	/** Saves a generated password as a new site of the url. */
	public void save_generated_password(String url, String password) {
		LPAccount acct = new LPAccount();
		acct.aid = "0";
		acct.url = url;
		acct.hexurl = bin2hex(url);
		acct.name = gettld_url(url);
		acct.group = "";
		acct.genpw = true;
		acct.encname = lpenc(utf8_encode(acct.name), true);
		acct.encgroup = lpenc("", true);
		acct.username = lpenc("", true);
		acct.password = lpenc(utf8_encode(password), true);
		acct.extra = lpenc("", true);
		acct.fields = new Vector();
		Hashtable params = new Hashtable();
		params.put("url", acct.hexurl);
		params.put("name", crypto_base64_encode(acct.encname));
		params.put("password", crypto_base64_encode(acct.password));
		makerequest(URLPrefix2 + "save_gen_pw.php", params, new SaveGenPWHandler(acct));
	}

	// ---- requests

	public void makerequest(String request, Hashtable params, RequestHandler handler) {
		new RequestThread(request, params, handler).start();
	}

	public void make_update_request(String request, Hashtable params, LPAccount account) {
		makerequest(request, params, new UpdateHandler(account));
	}

	public boolean parsexml(String xml, DefaultHandler a) {
		if (xml == null)
			return false;
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), a);
			return true;
		} catch (Exception e) {
			log("parsexml: " + e);
			return false;
		}
	}

	public String urlencode(String a) {
		try {
			return URLEncoder.encode(a, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	public String urldecode(String a) {
		try {
			return URLDecoder.decode(a, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	// ---- encryption: AES-256, ECB or CBC ("!" + IV + ciphertext), strings as ISO-8859-1 bytes

	public String lpenc(String a, boolean threaded) {
		return lpenc(a, threaded, null);
	}

	public String lpdec(String a, boolean threaded) {
		return lpdec(a, threaded, null);
	}

	public String lpenc(String a, boolean threaded, String key) {
		if (key == null)
			key = local_key;
		if (a == null || a.length() == 0 || key == null || key.length() != 32)
			return "";
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("ISO-8859-1"), "AES"), new IvParameterSpec(iv));
			return "!" + new String(iv, "ISO-8859-1") + new String(c.doFinal(a.getBytes("ISO-8859-1")), "ISO-8859-1");
		} catch (Exception e) {
			log("lpenc: " + e);
			return "";
		}
	}

	public String lpdec(String a, boolean threaded, String key) {
		if (key == null)
			key = local_key;
		if (a == null || a.length() == 0 || key == null || key.length() != 32)
			return "";
		// values from XML attributes come base64-encoded (crypto_base64_encode)
		if (!is_cbc(a) && a.length() % 16 != 0 && a.matches("[!A-Za-z0-9+/=|]+"))
			a = crypto_base64_decode(a);
		try {
			SecretKeySpec k = new SecretKeySpec(key.getBytes("ISO-8859-1"), "AES");
			byte[] out;
			if (is_cbc(a)) {
				Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
				c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(a.substring(1, 17).getBytes("ISO-8859-1")));
				out = c.doFinal(a.substring(17).getBytes("ISO-8859-1"));
			} else if (a.length() % 16 == 0) {
				Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
				c.init(Cipher.DECRYPT_MODE, k);
				out = c.doFinal(a.getBytes("ISO-8859-1"));
			} else
				return "";
			return new String(out, "ISO-8859-1");
		} catch (Exception e) {
			return "";
		}
	}

	// ---- key file: the local key kept encrypted with the key the server hands out (pwdeckey)

	public boolean write_key_file(String pwdeckey) {
		if (pwdeckey == null || pwdeckey.length() == 0 || local_key == null || username == null)
			return false;
		return writelocalfile(username + "_key", crypto_base64_encode(lpenc(local_key, false, hex2bin(SHA256(pwdeckey)))));
	}

	public boolean read_key_file(String pwdeckey, String lpusername) {
		if (pwdeckey == null || lpusername == null)
			return false;
		String data = readlocalfile(fix_username(lpusername) + "_key");
		if (data == null)
			return false;
		String key = lpdec(crypto_base64_decode(data), false, hex2bin(SHA256(pwdeckey)));
		if (key.length() != 32)
			return false;
		username = fix_username(lpusername);
		set_local_key(key);
		return true;
	}

	// ---- local files

	private File file(String name) {
		return new File(getlocaldatalocation(true), name);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[16384];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	public String readlocalfile(String filepath) {
		File f = file(filepath);
		if (!f.exists())
			return null;
		try (InputStream in = new FileInputStream(f)) {
			return new String(readAll(in), "ISO-8859-1");
		} catch (IOException e) {
			return null;
		}
	}

	public boolean writelocalfile(String filepath, String line) {
		try (FileOutputStream out = new FileOutputStream(file(filepath))) {
			out.write(line.getBytes("ISO-8859-1"));
			return true;
		} catch (IOException e) {
			log("writelocalfile: " + e);
			return false;
		}
	}

	public boolean localfileexists(String filepath) {
		return file(filepath).exists();
	}

	public boolean deletelocalfile(String basefilename) {
		return file(basefilename).delete();
	}

	public void clear_local_cache() {
		File[] files = new File(getlocaldatalocation(true)).listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}

	// ---- preferences

	public void setpref(String a, String b) {
		prefs.edit().putString(a, b).commit();
	}

	public String getpref(String a) {
		return prefs.getString(a, "");
	}

	// IMEI: the device id is a UUID stored once; trust ids are kept per user
	public String get_imei() {
		String id = getpref("imei");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString();
			setpref("imei", id);
		}
		return id;
	}

	public String get_imei(String a) {
		String id = getpref("trustuuid" + SHA256(a == null ? "" : a));
		return id.length() > 0 ? id : get_imei();
	}

	public void set_imei(String a, String b) {
		setpref("trustuuid" + SHA256(a == null ? "" : a), b);
	}

	public void clear_imei(String imei) {
		setpref("trustuuid" + SHA256(imei == null ? "" : imei), "");
	}

	// ---- strings and tags

	public String gs(String key) {
		return gs(key, key);
	}

	public String gs(String key, String fallback) {
		String s = strings.get(key);
		return s != null ? s : fallback;
	}

	public String premiumtag() {
		return "PREM";
	}

	public String trialtag() {
		return "TRIL";
	}

	public String getapptitlekey() {
		return "appname";
	}

	/** Lets a WebView's page script call back through lastpass_interface. */
	public void attach(WebView view) {
		view.getSettings().setJavaScriptEnabled(true);
		view.addJavascriptInterface(new lastpass_interface(), "lastpass_interface");
	}
}
