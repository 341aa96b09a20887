package com.dranenix;

import static org.junit.Assert.*;

import com.dranenix.lpandroid.LP;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Matching, filling, shared-folder and secure-note rules of the library, and its hash functions. */
@RunWith(RobolectricTestRunner.class)
public class LPRulesTest {
	LP lp;

	@Before
	public void setUp() {
		RequestHandler.retry_enabled = false;
		lp = new LP(RuntimeEnvironment.getApplication());
		lp.username = "ann@example.com";
		lp.set_local_key(lp.hex2bin(lp.make_lp_key(lp.username, "pw")));
	}

	LPAccount acct(String aid, String url, String user, String pass) {
		LPAccount a = new LPAccount();
		a.aid = aid;
		a.name = a.group = url;
		a.url = url;
		a.username = lp.lpenc(user, false);
		a.password = lp.lpenc(pass, false);
		a.fields = new Vector();
		return a;
	}

	@Test
	public void sha256AndPbkdf2KnownVectors() {
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sha256.hash("abc"));
		assertEquals("120fb6cffcf8b32c43e7225256c4f837a86548c92ccc35480805987cb70be17b", sha256.pbkdf2("password", "salt", 1, 32));
		assertEquals("c5e478d59288c841aa530db6845c4c8d962893a001ce4e11a4963873aa98134a", sha256.pbkdf2("password", "salt", 4096, 32));
	}

	@Test
	public void matchingSitesByEquivalentDomainTldAndUrlRules() {
		assertEquals("example.co.uk", lp.gettld_url("https://a.b.example.co.uk/x"));
		assertEquals("10.0.0.1", lp.gettld_url("http://10.0.0.1:8080/"));
		Vector accts = new Vector();
		accts.add(acct("1", "https://mail.google.com/", "ann", "p1"));
		accts.add(acct("2", "https://www.youtube.com/", "ann", "p2"));
		accts.add(acct("3", "https://docs.google.com/", "ann", "p3"));
		accts.add(acct("4", "https://example.co.uk/", "ann", "p4"));
		lp.equiv_domains = new java.util.Hashtable();
		lp.equiv_domains.put("google.com", "1");
		lp.equiv_domains.put("youtube.com", "1");
		assertEquals(3, lp.getMatchingSites(accts, "google.com", null, false, false).size());

		LPURLRule rule = new LPURLRule();
		rule.setUrl("https://mail.google.com/");
		rule.setExactHost(true);
		lp.urlRules.add(rule);
		Vector google = lp.getMatchingSites(accts, "google.com", null, false, false);
		google.remove(1); // youtube
		Vector ruled = lp.reorderOnURL(google, "https://mail.google.com/inbox", null);
		assertEquals(1, ruled.size());
		assertEquals("1", ((LPAccount) ruled.get(0)).aid);

		String js = lp.getFillSiteJS(accts, "https://example.co.uk/login", "4", false);
		assertTrue(js.contains(((LPCommon) lp).getEscapedAndQuoted("p4")) && !js.contains("p1"));
		assertTrue(lp.getFillSiteJS(accts, "https://example.co.uk/login", null, false).contains(((LPCommon) lp).getEscapedAndQuoted("p4")));
	}

	@Test
	public void formFillJavaScriptFillsTheFormFields() throws Exception {
		LPFormFill ff = new LPFormFill();
		ff.ffid = "9";
		ff.profiletype = "";
		ff.custom_fields = new Vector();
		for (java.lang.reflect.Field f : LPFormFill.class.getFields())
			if (f.getType() == String.class && f.get(ff) == null)
				f.set(ff, lp.lpenc("", false));
		ff.firstname = lp.lpenc("Ann", false);
		ff.email = lp.lpenc("ann@example.com", false);
		ff.country = lp.lpenc("DE", false);
		ff.profilelanguage = lp.lpenc("en-US", false);
		String page = "var els = {input: [{name: 'first_name', type: 'text', value: ''}, {name: 'email', type: 'email', value: ''},"
				+ " {name: 'pass', type: 'password', value: ''}], select: [{name: 'country', tagName: 'SELECT', selectedIndex: 0,"
				+ " options: [{value: 'US', text: 'United States'}, {value: 'DE', text: 'Germany'}]}], textarea: []};"
				+ "var document = {getElementsByTagName: function(t) { return els[t]; }};\n";
		org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
		String out;
		try {
			org.mozilla.javascript.Scriptable scope = cx.initStandardObjects();
			out = org.mozilla.javascript.Context.toString(cx.evaluateString(scope, page + lp.getFillFormsJS(ff, "https://shop.example.com/")
					+ "\nels.input[0].value + '|' + els.input[1].value + '|' + els.input[2].value + '|' + els.select[0].selectedIndex;", "fffill", 1, null));
		} finally {
			org.mozilla.javascript.Context.exit();
		}
		assertEquals("Ann|ann@example.com||1", out);
	}

	@Test
	public void passwordChangeFillsTheBestFormNotTheLastOne() {
		String page = "var HTMLElement = function() {}; var console = {log: function() {}};"
				+ "var pw = function(n) { return {name: n, id: n, type: 'password', value: ''}; };"
				+ "var change = {tagName: 'FORM', elements: [pw('old_password'), pw('new_password'), pw('confirm_password')]};"
				+ "var search = {tagName: 'FORM', elements: [{name: 'q', id: 'q', type: 'text', value: ''}]};"
				+ "var window = {top: {frames: [], document: {getElementsByTagName: function(t) { return [change, search]; }}}};\n";
		org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
		try {
			assertEquals("|n3w|n3w", org.mozilla.javascript.Context.toString(cx.evaluateString(cx.initStandardObjects(), page + lp.getFillPasswordChangeJS("n3w")
					+ "\nchange.elements[0].value + '|' + change.elements[1].value + '|' + change.elements[2].value;", "pwchange", 1, null)));
		} finally {
			org.mozilla.javascript.Context.exit();
		}
	}

	@Test
	public void sharedFolderMovesAndKeys() {
		LPShare share = new LPShare();
		share.id = "77";
		share.decsharename = "Shared-Team";
		share.readonly = true;
		share.key = lp.hex2bin(lp.SHA256("folder key"));
		lp.LPShares = new Vector();
		lp.LPShares.add(share);
		assertFalse(lp.checkmove("Private", "Shared-Team\\Mail"));
		assertTrue(lp.messages.contains("Sites cannot be moved out of a shared folder."));
		assertTrue(lp.checkmove("Shared-Team", "Shared-Team\\Mail"));
		assertFalse(lp.checkreadonly("Shared-Team\\Mail"));
		String enc = lp.lpenc("secret", false, share.key); // a shared site is encrypted with the folder's key
		assertEquals("secret", lp.lpdec(enc, false, share.key));
		assertEquals("", lp.lpdec(enc, false));
	}

	@Test
	public void secureNoteFieldsFromCustomTemplate() {
		lp.secureNoteTemplates.add(lp.parse_sntemplate("{\"id\": \"7\", \"title\": \"Car\", \"fields\": [{\"type\": \"monthYear\","
				+ " \"text\": \"Expiry\", \"options\": \"\"}, {\"type\": \"textWithCopy\", \"text\": \"Plate\", \"options\": \"\"}]}"));
		Vector<LPCommon.SNField> f = lp.get_snfields_from_template("Custom_7");
		assertEquals("datemoyr Expiry text Plate", f.get(0).type + " " + f.get(0).name + " " + f.get(1).type + " " + f.get(1).name);
		assertEquals("AB-123", lp.getNoteValue("Plate", "NoteType:Custom_7\nExpiry:05/2030\nPlate:AB-123", false));
		SecureNoteTemplate noOptions = lp.parse_sntemplate("{\"id\": \"8\", \"title\": \"Pin\", \"fields\": [{\"type\": \"text\", \"text\": \"Code\"}]}");
		assertEquals("Code", lp.parse_sntemplate(lp.serialize_sntemplate(noOptions)).getFields().get(0).getText());
	}
}
