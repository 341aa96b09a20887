package com.dranenix;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;

import com.dranenix.lpandroid.LP;
import com.dranenix.vaultserver.VaultServer;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the password-manager library through LP against the vault stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LPVaultJobsTest {
	static final String USER = "ann@example.com", PW = "correct horse";
	VaultServer server;
	LP lp;

	@Before
	public void setUp() throws Exception {
		RequestHandler.retry_enabled = false;
		server = new VaultServer();
		lp = new LP(RuntimeEnvironment.getApplication());
		lp.setpref(LP.PREF_SERVER_URL, server.url());
		lp = new LP(RuntimeEnvironment.getApplication());
		lp.enable_logging = true;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static void await(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 200 && !c.call(); i++)
			Thread.sleep(50);
		assertTrue("timed out; log:\n" + LPCommon.instance.log, c.call());
	}

	/** Creates the account (which logs in) and waits for the vault to be loaded and saved locally. */
	void createAndLogin() throws Exception {
		lp.create_account(USER, PW, "");
		await(() -> lp.loggedin && lp.LPAccounts != null && lp.accts_version >= 0 && lp.localfileexists(USER));
	}

	LPAccount site(String name) {
		for (Object o : lp.LPAccounts)
			if (((LPAccount) o).name.equals(name))
				return (LPAccount) o;
		return null;
	}

	@Test
	public void accountLoginOfflineLogout() throws Exception {
		createAndLogin();
		assertEquals(5000, server.users.get(USER).iterations);
		lp.logout(true);
		assertFalse(lp.loggedin);

		lp.login(USER, "wrong", 0);
		await(() -> lp.messages.contains("Invalid password."));
		assertFalse(lp.loggedin);

		lp.set_key_iterations(1); // the server tells the iterations it stored
		lp.login(USER, PW, 0);
		await(() -> lp.loggedin && lp.get_key_iterations() == 5000);

		lp.get_bookmarklets();
		await(() -> lp.bookmarklets != null && lp.bookmarklets[0].startsWith("javascript:_LASTPASS_RAND='"));
		lp.logout(true);
		lp.login_offline(USER, "wrong");
		assertFalse(lp.loggedin);
		lp.login_offline(USER, PW);
		assertTrue(lp.loggedin);
	}

	@Test
	public void saveEditDeleteSitePollAndRefresh() throws Exception {
		createAndLogin();
		lp.save_site(new LPAccount(), "Mail", "Work", "https://mail.example.com/login", "ann", "s3cret", "note");
		await(() -> site("Mail") != null && !site("Mail").aid.equals("0"));
		LPAccount mail = site("Mail");
		assertEquals("s3cret", lp.getpasswordfromacct(mail));
		assertFalse(server.vault(server.users.get(USER)).contains("s3cret")); // the server holds ciphertext only

		lp.save_site(mail, "Mail", "Private", mail.url, "ann", "n3w", "");
		await(() -> server.users.get(USER).version == 2);
		lp.accts_version = 0; // another device changed the vault: the poll fetches it again
		lp.poll_server();
		await(() -> lp.accts_version == 2 && site("Mail") != null && site("Mail") != mail && lp.tree.containsKey("Private")); // the version is set before the fetched sites
		assertEquals("n3w", lp.getpasswordfromacct(site("Mail")));

		lp.delete_site(site("Mail"));
		await(() -> server.users.get(USER).sites.isEmpty());
		lp.refreshsites();
		await(() -> lp.LPAccounts.isEmpty());
	}

	@Test
	public void formFillProfileAddUpdateDelete() throws Exception {
		createAndLogin();
		LPFormFill ff = new LPFormFill();
		ff.profilename = "Home";
		ff.firstname = "Ann";
		ff.email = "ann@example.com";
		lp.save_formfill(ff);
		await(() -> lp.LPFormFills.size() == 1 && !ff.ffid.equals("0"));
		String js = lp.getFillFormsJS(ff, "https://shop.example.com/");
		assertTrue(js.contains("LP_to_formfill.firstname = 'Ann';") && js.endsWith("LP_form_fill();"));

		ff.profilename = "Home2";
		ff.firstname = "Anna";
		lp.save_formfill(ff);
		await(() -> server.users.get(USER).formfills.size() == 1 && server.users.get(USER).version == 2);
		lp.refreshsites();
		await(() -> lp.LPFormFills.size() == 1 && lp.LPFormFills.get(0) != ff);
		assertEquals("Home2", ((LPFormFill) lp.LPFormFills.get(0)).profilename);

		lp.delete_formfill((LPFormFill) lp.LPFormFills.get(0));
		await(() -> server.users.get(USER).formfills.isEmpty() && lp.LPFormFills.isEmpty());
	}

	@Test
	public void generatedPasswordIsSaved() throws Exception {
		createAndLogin();
		String pw = lp.generate_password(16, true, true, true, false, 2, false, true, false);
		assertTrue(pw.matches("[A-Za-z0-9]{16}") && pw.matches(".*[A-Z].*") && pw.matches(".*[0-9].*"));
		assertTrue(lp.generate_password(10, false, true, false, false, 0, false, false, true).matches("[a-z]{3,10}")); // pronounceable: stops early at a pair no word continues
		lp.save_generated_password("https://shop.example.com/", pw);
		await(() -> site("example.com") != null && !site("example.com").aid.equals("0"));
		lp.refreshsites();
		await(() -> lp.LPAccounts.size() == 1 && lp.getpasswordfromacct(site("example.com")).equals(pw));
	}

	@Test
	public void vaultRoundTripThroughLocalFile() throws Exception {
		createAndLogin();
		lp.save_site(new LPAccount(), "Bank", "", "https://bank.example.com/", "ann", "pin", "");
		await(() -> site("Bank") != null && !site("Bank").aid.equals("0"));
		assertTrue(lp.rewritelocalfile(USER, lp.LPAccounts, lp.LPFormFills, new Vector(), lp.LPAppAccounts));
		LPCommon.parse_mobile_values pmv = new LPCommon.parse_mobile_values();
		assertTrue(lp.parse_mobile(lp.readlocalfile(USER), pmv));
		LPAccount back = (LPAccount) pmv.LPAccounts.get(0);
		assertEquals(site("Bank").aid, back.aid);
		assertEquals("https://bank.example.com/", back.url);
		assertEquals("pin", lp.utf8_decode(lp.lpdec(back.password, false)));
	}

	@Test
	public void siteIconsOfTheVaultsDomains() throws Exception {
		server.putIcon("example.com", new byte[] { 'G', 'I', 'F' });
		createAndLogin();
		lp.save_site(new LPAccount(), "Shop", "", "https://shop.example.com/", "ann", "pw", "");
		await(() -> site("Shop") != null && !site("Shop").aid.equals("0"));
		lp.logout(true);
		lp.login(USER, PW, 0); // the server's icons version went up: the icons are fetched again
		await(() -> "GIF".equals(lp.icons_2.get("example.com")));
	}

	@Test
	public void attachmentsWhenEnabled() throws Exception {
		createAndLogin();
		lp.save_site(new LPAccount(), "Scan", "", "https://docs.example.com/", "ann", "pw", "");
		await(() -> site("Scan") != null && !site("Scan").aid.equals("0"));
		lp.add_attachment(site("Scan"), "text/plain", "hello".getBytes());
		await(() -> server.users.get(USER).attachversion == 1);
		lp.check_attach(true);
		Thread.sleep(300);
		assertNull(lp.readlocalfile(USER + "_attach")); // attachments are off
		lp.setpref("attachments", "1");
		lp.check_attach(true);
		await(() -> lp.readlocalfile(USER + "_attach") != null);
		String enc = (String) lp.read_attach().values().iterator().next();
		assertEquals("hello", lp.lpdec(lp.crypto_base64_decode(enc), false));
	}

	@Test
	public void submittedFormIsKeptAndSentEncrypted() throws Exception {
		createAndLogin();
		String form = "0\tuser\tann\ttext\n0\tpass\tf0rm-secret\tpassword\n";
		new LPCommon.lastpass_interface().lpformsubmit("https://forum.example.com/login", form);
		assertFalse(lp.getpref("pendingsave_formdata").isEmpty() || lp.getpref("pendingsave_formdata").contains("f0rm-secret"));
		lp.save_site(new LPAccount(), "Forum", "", "https://forum.example.com/login", "ann", "f0rm-secret", "", form);
		await(() -> site("Forum") != null && !site("Forum").aid.equals("0"));
		String held = server.users.get(USER).sites.toString();
		assertTrue(held.contains("data=") && !held.contains("f0rm-secret") && !held.contains(lp.bin2hex("f0rm-secret")));
	}
}
