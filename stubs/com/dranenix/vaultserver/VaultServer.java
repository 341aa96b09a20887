// Stand-in for the password vault server of com.dranenix (LPCommon.URLPrefix2): a small working replacement on
// 127.0.0.1 (free port). It creates accounts, checks the login hash it stored, keeps what clients upload (the
// encrypted sites, fields, form-fill profiles, apps) and serves it back in the vault's tagged-chunk format. It never
// decrypts anything and grants no premium: every account is a trial that ends trialDays after creation.
package com.dranenix.vaultserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VaultServer {
	/** Field order of an ACCT chunk and of an LPFF chunk, as the client's parse_mobile reads them. */
	static final String[] ACCT = { "aid", "name", "grouping", "url", "extra", "fav", "sharedfromaid", "username", "password",
			"pwprotect", "genpw", "sn", "last_touch", "autologin", "never_autofill", "realm", "fiid", "custom_js", "submit_id",
			"captcha_id", "urid", "basic_auth", "", "", "", "", "attachkey", "attachpresent", "individualshare", "", "",
			"last_modified", "", "last_pwchange", "created", "vulnerable", "pwch", "breached", "sntemplate" };
	static final String[] LPFF = { "ffid", "profiletype", "profilename", "profilelanguage", "firstname", "middlename",
			"lastname", "email", "company", "ssn", "birthday", "address1", "address2", "city", "state", "state_name", "zip",
			"country", "country_cc3l", "country_name", "mobilephone", "mobilephone3lcc", "mobileext", "evephone",
			"evephone3lcc", "eveext", "phone", "phone3lcc", "phoneext", "fax", "fax3lcc", "faxext", "ccnum", "ccexp", "cccsc",
			"username", "address3", "title", "gender", "driverlicensenum", "taxid", "pwprotect", "bankname", "bankacctnum",
			"bankroutingnum", "timezone", "county", "ccstart", "ccname", "ccissuenum", "notes", "lastname2", "mobileemail",
			"firstname2", "firstname3", "lastname3", "creditmon" };
	/** Values the client sends encrypted (crypto_base64_encode): stored as the raw ciphertext the vault carries. */
	static final List<String> ENCRYPTED = java.util.Arrays.asList("name", "grouping", "extra", "username", "password",
			"profilename", "group");

	public static class User {
		public String hash, uid, pwdeckey, rand_std_encrypted;
		public int iterations, version, attachversion, nextid = 1;
		public long trialexp;
		public final Map<String, Map<String, String>> sites = new LinkedHashMap<>();
		public final Map<String, List<String[]>> fields = new HashMap<>();
		public final Map<String, Map<String, String>> formfills = new LinkedHashMap<>();
		public final Map<String, Map<String, String>> apps = new LinkedHashMap<>();
		/** Attachments by "aid-id": the encrypted bytes as uploaded. */
		public final Map<String, String> attaches = new LinkedHashMap<>();
	}

	public final Map<String, User> users = new HashMap<>();
	final Map<String, String> sessions = new HashMap<>();
	/** Site icons by domain, as given to the server (putIcon); served by geticon.php for the user's sites. */
	final Map<String, byte[]> icons = new HashMap<>();
	public int trialDays = 30;
	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();

	public VaultServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** The URL prefix to give the client (LP.PREF_SERVER_URL). */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized void putIcon(String domain, byte[] png) {
		icons.put(domain, png);
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static String num(int n) {
		return new String(new char[] { (char) (n >> 24 & 255), (char) (n >> 16 & 255), (char) (n >> 8 & 255), (char) (n & 255) });
	}

	private static String str(String s) {
		if (s == null)
			s = "";
		return num(s.length()) + s;
	}

	/** crypto_base64_decode: "!" + b64(iv) + "|" + b64(data), or plain base64. Only the transport encoding goes. */
	private static String unb64(String in) {
		if (in == null || in.isEmpty())
			return "";
		Base64.Decoder d = Base64.getMimeDecoder();
		int pipe = in.indexOf('|');
		if (in.charAt(0) == '!' && pipe != -1)
			return "!" + new String(d.decode(in.substring(1, pipe)), StandardCharsets.ISO_8859_1)
					+ new String(d.decode(in.substring(pipe + 1)), StandardCharsets.ISO_8859_1);
		return new String(d.decode(in), StandardCharsets.ISO_8859_1);
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> m = new HashMap<>();
		for (String kv : body.split("&")) {
			if (kv.isEmpty())
				continue;
			int eq = kv.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
			String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
			m.put(k, v);
		}
		return m;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private void handle(HttpExchange ex) throws IOException {
		String response;
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			String path = ex.getRequestURI().getPath().substring(1);
			Map<String, String> p = form(buf.toString("ISO-8859-1"));
			if (ex.getRequestURI().getRawQuery() != null)
				p.putAll(form(ex.getRequestURI().getRawQuery()));
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			String sid = cookie != null && cookie.contains("PHPSESSID=") ? cookie.replaceAll(".*PHPSESSID=([0-9a-f]*).*", "$1") : "";
			synchronized (this) {
				response = answer(ex, path, p, sid);
			}
		} catch (RuntimeException e) {
			response = "<error msg=\"" + esc(String.valueOf(e)) + "\"/>";
		}
		byte[] out = response.getBytes(StandardCharsets.ISO_8859_1);
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private String answer(HttpExchange ex, String path, Map<String, String> p, String sid) {
		if (path.equals("create_account.php")) {
			String u = p.getOrDefault("username", "");
			if (!u.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				return "<error msg=\"emailfailed\"/>";
			if (users.containsKey(u))
				return "<error msg=\"usernametaken\"/>";
			User user = new User();
			user.hash = p.get("hash");
			user.iterations = Integer.parseInt(p.getOrDefault("iterations", "1"));
			user.uid = Integer.toString(users.size() + 1);
			user.pwdeckey = hex(32);
			user.rand_std_encrypted = p.get("rand_std_encrypted");
			user.trialexp = System.currentTimeMillis() / 1000 + trialDays * 86400L;
			users.put(u, user);
			return "<ok uid=\"" + user.uid + "\"/>";
		}
		if (path.equals("login.php")) {
			User user = users.get(p.getOrDefault("username", ""));
			if (user == null)
				return "<error cause=\"unknownemail\" message=\"Unknown email address.\"/>";
			if (!Integer.toString(user.iterations).equals(p.get("iterations")))
				return "<error iterations=\"" + user.iterations + "\"/>";
			if (!user.hash.equals(p.get("hash")))
				return "<error cause=\"unknownpassword\" message=\"Invalid password.\"/>";
			if (System.currentTimeMillis() / 1000 > user.trialexp)
				return "<error cause=\"trialexpired\"/>";
			String s = hex(16);
			sessions.put(s, p.get("username"));
			ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + s + "; Path=/");
			return "<ok uid=\"" + user.uid + "\" sessionid=\"" + s + "\" pwdeckey=\"" + user.pwdeckey + "\" lpusername=\""
					+ esc(p.get("username")) + "\" accts_version=\"" + user.version + "\" iconsversion=\"" + icons(user).size()
					+ "\" attachversion=\"" + user.attachversion + "\" trialduration=\"" + trialDays + "\"/>";
		}
		String name = sessions.get(sid);
		User user = name == null ? null : users.get(name);
		if (user == null)
			return path.equals("getaccts.php") ? "" : "<error notloggedin=\"1\" silent=\"0\"/>";
		switch (path) {
		case "login_check.php":
			return "<ok pwdeckey=\"" + user.pwdeckey + "\" lpusername=\"" + esc(name) + "\"/>";
		case "get_bookmarklets.php":
			return user.rand_std_encrypted == null ? "<error/>" : "<ok hash=\"" + hex(16) + "\" rand_std_encrypted=\"" + esc(user.rand_std_encrypted) + "\"/>";
		case "logout.php":
			sessions.remove(sid);
			return "<ok/>";
		case "poll_server.php":
			return "<ok accts_version=\"" + user.version + "\" attachversion=\"" + user.attachversion + "\"/>";
		case "getaccts.php":
			return vault(user);
		case "getattach.php": {
			StringBuilder sb = new StringBuilder("LPAT").append(str(Integer.toString(user.attachversion)));
			for (Map.Entry<String, String> e : user.attaches.entrySet())
				sb.append(str(str(e.getKey()) + str(e.getValue())));
			return sb.toString();
		}
		case "geticon.php": {
			Map<String, byte[]> mine = icons(user);
			StringBuilder sb = new StringBuilder("iconsversion=" + mine.size() + "\n");
			for (Map.Entry<String, byte[]> e : mine.entrySet())
				sb.append(e.getKey()).append(':').append(Base64.getEncoder().encodeToString(e.getValue())).append(':');
			return sb.toString();
		}
		case "show.php":
		case "deliver_and_add.php":
		case "save_gen_pw.php": {
			String aid = p.getOrDefault("aid", "0");
			if (p.containsKey("delete")) {
				user.sites.remove(aid);
				user.version++;
				return "<xmlresponse><result action=\"delete\" aid=\"" + esc(aid) + "\"/></xmlresponse>";
			}
			boolean add = aid.equals("0") || !user.sites.containsKey(aid);
			if (add)
				aid = Integer.toString(user.nextid++);
			Map<String, String> site = add ? new HashMap<>() : user.sites.get(aid);
			for (Map.Entry<String, String> e : p.entrySet())
				if (e.getKey().startsWith("attachbytes")) {
					user.attaches.put(aid + "-" + e.getKey().substring("attachbytes".length()), e.getValue());
					user.attachversion++;
				} else
					site.put(e.getKey(), ENCRYPTED.contains(e.getKey()) ? unb64(e.getValue()) : e.getValue());
			site.put("aid", aid);
			if (path.equals("save_gen_pw.php"))
				site.put("genpw", "1");
			user.sites.put(aid, site);
			user.version++;
			if (path.equals("save_gen_pw.php"))
				return "<ok aid=\"" + aid + "\"/>";
			return "<xmlresponse><result msg=\"" + (add ? "accountadded" : "accountupdated") + "\" aid=\"" + aid + "\"/></xmlresponse>";
		}
		case "fields.php": {
			String aid = p.getOrDefault("aid", "");
			if (!user.sites.containsKey(aid))
				return "<error response=\"unknown aid\"/>";
			List<String[]> f = new ArrayList<>();
			for (int i = 0; i < Integer.parseInt(p.getOrDefault("numfields", "0")); i++)
				f.add(new String[] { p.get("name" + i), p.get("type" + i), unb64(p.get("value" + i)), p.get("checked" + i), p.get("formname" + i) });
			user.fields.put(aid, f);
			user.version++;
			return "<xmlresponse><result msg=\"fieldsupdated\" aid=\"" + aid + "\"/></xmlresponse>";
		}
		case "formfill.php": {
			String ffid = p.getOrDefault("ffid", "0");
			if (p.containsKey("delete")) {
				user.formfills.remove(ffid);
				user.version++;
				return "<xmlresponse><result msg=\"ffdeleted\" ffid=\"" + esc(ffid) + "\"/></xmlresponse>";
			}
			boolean add = ffid.equals("0") || !user.formfills.containsKey(ffid);
			if (add)
				ffid = Integer.toString(user.nextid++);
			Map<String, String> ff = add ? new HashMap<>() : user.formfills.get(ffid);
			for (String k : LPFF)
				if (p.containsKey(k) && !k.equals("ffid"))
					ff.put(k, k.equals("profiletype") ? p.get(k) : unb64(p.get(k)));
			ff.put("ffid", ffid);
			user.formfills.put(ffid, ff);
			user.version++;
			return "<xmlresponse><result msg=\"" + (add ? "ffadded" : "ffupdated") + "\" ffid=\"" + ffid + "\"/></xmlresponse>";
		}
		case "addapp.php": {
			String aid = p.getOrDefault("appaid", "0");
			boolean add = aid.equals("0") || !user.apps.containsKey(aid);
			if (add)
				aid = Integer.toString(user.nextid++);
			Map<String, String> app = new HashMap<>();
			store(app, p);
			user.apps.put(aid, app);
			user.version++;
			return "<xmlresponse><result msg=\"" + (add ? "accountadded" : "accountupdated") + "\" aid=\"" + aid + "\"/></xmlresponse>";
		}
		default:
			return "<error response=\"unknown request " + esc(path) + "\"/>";
		}
	}

	/** The icons of the domains of the user's sites; their number is the user's icons version. */
	private Map<String, byte[]> icons(User user) {
		Map<String, byte[]> mine = new LinkedHashMap<>();
		for (Map<String, String> site : user.sites.values()) {
			String host = new String(hexbytes(site.getOrDefault("url", "")), StandardCharsets.ISO_8859_1)
					.replaceAll("^[a-z]+://", "").replaceAll("[/:].*", "");
			for (Map.Entry<String, byte[]> e : icons.entrySet())
				if (host.equals(e.getKey()) || host.endsWith("." + e.getKey()))
					mine.put(e.getKey(), e.getValue());
		}
		return mine;
	}

	private static void store(Map<String, String> site, Map<String, String> p) {
		for (Map.Entry<String, String> e : p.entrySet())
			site.put(e.getKey(), ENCRYPTED.contains(e.getKey()) ? unb64(e.getValue()) : e.getValue());
	}

	private static byte[] hexbytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** The user's vault in the tagged-chunk format: LPAV version, trial tag, sites with their fields, profiles. */
	public String vault(User user) {
		StringBuilder v = new StringBuilder();
		v.append("LPAV").append(str(Integer.toString(user.version)));
		v.append("TRIL").append(str(Long.toString(user.trialexp)));
		for (Map<String, String> site : user.sites.values()) {
			StringBuilder a = new StringBuilder();
			for (String k : ACCT)
				a.append(str(k.isEmpty() ? "" : site.getOrDefault(k, k.equals("fiid") ? "0" : "")));
			v.append("ACCT").append(str(a.toString()));
			List<String[]> f = user.fields.get(site.get("aid"));
			if (f != null)
				for (String[] fl : f)
					v.append("ACFL").append(str(str(fl[0]) + str(fl[1]) + str(fl[2]) + str(fl[3]) + str(fl[4])));
		}
		for (Map<String, String> ff : user.formfills.values()) {
			StringBuilder a = new StringBuilder();
			for (String k : LPFF)
				a.append(str(ff.getOrDefault(k, k.equals("pwprotect") || k.equals("creditmon") ? "0" : "")));
			v.append("LPFF").append(str(a.toString()));
		}
		return v.toString();
	}
}
