package com.dranenix;

import static org.junit.Assert.assertTrue;

import com.dranenix.lpandroid.LP;
import com.dranenix.vaultserver.VaultServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** README example: the library's Android glue against the vault stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PasswordManagerExample {
	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void example() throws Exception {
		RequestHandler.retry_enabled = false; // no 5-second retry timer in a short run
		VaultServer server = new VaultServer();
		LP lp = new LP(RuntimeEnvironment.getApplication());
		lp.setpref(LP.PREF_SERVER_URL, server.url());
		lp = new LP(RuntimeEnvironment.getApplication()); // reads the setting: URLPrefix2 is the stand-in
		System.out.println("vault server: " + lp.URLPrefix2);

		lp.create_account("ann@example.com", "correct horse", "");
		LP l = lp;
		waitFor(() -> l.loggedin && l.localfileexists("ann@example.com"));
		System.out.println("logged in; " + lp.messages);

		lp.save_site(new LPAccount(), "Mail", "Work", "https://mail.example.com/", "ann", lp.generate_password(12, true, true, true, false, 0, false, true, false), "");
		waitFor(() -> l.tree.containsKey("Work"));
		for (Object o : lp.getMatchingSites(lp.LPAccounts, lp.gettld_url("https://www.example.com/login"), null, false, false)) {
			LPAccount a = (LPAccount) o;
			System.out.println("site for example.com: " + a.name + " in " + a.group + ", user " + lp.getusernamefromacct(a));
		}
		java.util.concurrent.CountDownLatch saved = new java.util.concurrent.CountDownLatch(1);
		lp.rewritelocalfile_background(saved::countDown); // the local vault is written in the background
		saved.await();
		lp.logout(true);
		lp.login_offline("ann@example.com", "correct horse");
		System.out.println("offline login from the local vault: " + lp.loggedin + ", sites " + lp.LPAccounts.size());
		server.stop();
	}
}
