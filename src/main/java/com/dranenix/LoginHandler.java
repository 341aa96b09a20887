/*
 * Handles the server's XML reply to a login request. Success runs a SAX handler that acts on an
 * "ok" or "error" element, and all state is kept in the shared LPCommon.instance. On "ok" it
 * copies account flags and preferences, then loads accounts from the local cache or by a new
 * request. On "error" it may switch server, reprompt for a second factor, retry with other key
 * settings or fail. The handler and the outer methods share the success and check fields, and
 * Failure(String) retries, or with an empty message and a cached account file falls back to an
 * offline login on a new thread.
 */
package com.dranenix;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class LoginHandler extends RequestHandler {
	private String username;
	private String password;
	private int datalocationchoice;
	/**
	 * Set by the parse handler once it has acted on an "ok" or "error" element; if it is still
	 * false after parsing, Success calls Failure() unless a local login is in progress.
	 */
	boolean success=false;
	public boolean force_logout_on_error=false;
	/**
	 * When true, Failure returns at once, and the "ok" branch reads the key file and may reprompt
	 * for a second factor; the flag is also passed to every multifactor_reprompt call.
	 */
	boolean check;
	private Hashtable multifactor_postdata;

	/**
	 * Delegates with check false, then keeps the credentials and data location so that server
	 * switches, the PBKDF2 fallback and iteration changes can call login again with the same
	 * values.
	 */
	public LoginHandler(String username, String password, int datalocationchoice, Hashtable multifactor_postdata) {
		this(false, multifactor_postdata);
		this.username=username;
		this.password=password;
		this.datalocationchoice=datalocationchoice;
	}

	public void Failure() {
		Failure("");
	}

	public void Success(String result) {
		DefaultHandler handler = new DefaultHandler() {

			public void startElement(String uri, String localName,
					String rawqName, Attributes attributes) {
				// Testing both the local and the raw name lets the match work whether or not the
				// SAX parser reports namespaces.
				if (localName.equalsIgnoreCase("ok") || rawqName.equalsIgnoreCase("ok")) {
					String disallow_jailbroken_mobile = attributes.getValue("disallowjailbrokenmobile");
					// On a rooted device with this policy set to "1", the login is logged as
					// failed and ended; success is set first so Success does not also call
					// Failure.
					if (disallow_jailbroken_mobile!=null && disallow_jailbroken_mobile.equals("1") && LPCommon.instance.is_rooted()) {
						LPCommon.instance.log("login failed");
						success=true;
						LPCommon.instance.logout(true);
						return;
					}
					LPCommon.instance.log("login succeeded");
					String premium_model_str = attributes.getValue("model");
					if (premium_model_str!=null) {
						// A non-numeric model falls back to 1, while a missing attribute leaves
						// the earlier value.
						try { LPCommon.instance.premium_model=Integer.parseInt(premium_model_str); }
						catch (Exception e) { LPCommon.instance.premium_model=1; }
					}
					String server_pwdeckey = attributes.getValue("pwdeckey");
					if (check) {
						// Failure("") returns at once in check mode, so the logout that follows is
						// what ends the session when the key file cannot be read.
						if (!LPCommon.instance.read_key_file(server_pwdeckey, attributes.getValue("lpusername"))) {
							LPCommon.instance.log("unable to read key file");
							Failure("");
							LPCommon.instance.logout(true);
							return;
						}
						String googleauthenabled = attributes.getValue("googleauthenabled");
						if (googleauthenabled!=null && googleauthenabled.equals("1")) {
							String googleauthotpok = attributes.getValue("googleauthotpok");
							// With the authenticator enabled and no OTP confirmation, a reprompt
							// that returns true skips the rest of the "ok" processing.
							if ((googleauthotpok==null || googleauthotpok.length()==0) && 
								LPCommon.instance.multifactor_reprompt("googleauth", multifactor_postdata, check)) {
								return;
							}
						}
						// Loads the stored encrypted private key for the user named in the reply;
						// the hash check further down may discard it.
						LPCommon.instance.privatekeyenc = LPCommon.instance.readlocalfile(attributes.getValue("lpusername") + "_privatekeyenc");
					}
					String disallowmasterpasswordsavemobile = attributes.getValue("disallowmasterpasswordsavemobile");
					if (disallowmasterpasswordsavemobile!=null && disallowmasterpasswordsavemobile.equals("1")) {
						LPCommon.instance.setpref("loginpw", "");
						LPCommon.instance.setpref("rememberpassword", "0");
					}
					String logoffbackground = attributes.getValue("logoffbackground");
					// "-1" leaves the background logoff preferences unchanged, and any other value
					// is stored as minutes with the policy turned on.
					if (logoffbackground!=null && !logoffbackground.equals("-1")) {
						LPCommon.instance.setpref("logoffbackgroundmins", logoffbackground);
						LPCommon.instance.setpref("logoffbackgroundpolicy", "1");
					}
					String requirepin_str = attributes.getValue("requirepin");
					if (requirepin_str==null)
						requirepin_str = "0";
					LPCommon.instance.setpref("requirepin", requirepin_str);
					LPCommon.instance.cid = attributes.getValue("cid");
					if (LPCommon.instance.cid==null) LPCommon.instance.cid = "0";
					// A missing, empty or "0" cid marks a personal account; any other value marks
					// an enterprise account and forces check-login-on-activate on.
					if (LPCommon.instance.cid==null || LPCommon.instance.cid.length()==0 || LPCommon.instance.cid.equals("0")) {
						LPCommon.instance.isenterpriseaccount=false;
						LPCommon.instance.setpref("checkloginonactivateoverride", "0");
					} else {
						LPCommon.instance.isenterpriseaccount=true;
						LPCommon.instance.setpref("checkloginonactivate", "1");
						LPCommon.instance.setpref("checkloginonactivateoverride", "1");
					}
					String ea = attributes.getValue("companyadmin");
					LPCommon.instance.isenterpriseadmin = ea!=null&&ea.length()>0&&ea.equals("1");
					String loglogins = attributes.getValue("loglogins");
					String enablelogging = attributes.getValue("enablelogging");
					// An enablelogging of "0" overrides loglogins, so the stored preference
					// becomes "0"; otherwise loglogins is stored as given, even when null.
					if (enablelogging!=null && enablelogging.equals("0"))
						loglogins = "0";
					LPCommon.instance.setpref("enableserverlogging", loglogins);
					String privatekeyenchash = attributes.getValue("privatekeyenchash");
					// A cached private key whose SHA-256 differs from the server's hash is dropped
					// from memory and disk, and a privatekeyenc sent in the reply then replaces
					// it.
					if (privatekeyenchash!=null && LPCommon.instance.privatekeyenc!=null && LPCommon.instance.privatekeyenc.length()>0 &&
							!privatekeyenchash.equals(LPCommon.instance.SHA256(LPCommon.instance.privatekeyenc))) {
						LPCommon.instance.privatekeyenc=null;
						LPCommon.instance.deletelocalfile(LPCommon.instance.username + "_privatekeyenc");
					}
					String s=attributes.getValue("privatekeyenc");
					if (s!=null && s.length()>0) {
						LPCommon.instance.privatekeyenc=s;
						LPCommon.instance.writelocalfile(LPCommon.instance.username+"_privatekeyenc", s);
					}
					s = attributes.getValue("emailverified");
					LPCommon.instance.emailverified = s!=null&&s.equals("1");
					s = attributes.getValue("noshare");
					LPCommon.instance.noshare = s!=null&&s.equals("1");
					s = attributes.getValue("noshareexceptfolders");
					LPCommon.instance.noshareexceptfolders = s!=null&&s.equals("1");
					s = attributes.getValue("onlymobile");
					LPCommon.instance.onlymobile = s!=null&&s.equals("1");
					s = attributes.getValue("pwresetreqd");
					LPCommon.instance.pwresetreqd = s!=null&&s.equals("1");
					s = attributes.getValue("referrer_uuid");
					if (s!=null && s.length()>0)
						LPCommon.instance.setpref("referrer_uuid", s, true);

					success=true;
					if (attributes.getValue("upgrade")!=null&&attributes.getValue("upgrade").equals("1"))
						LPCommon.instance.askupgrade();

					LPCommon.instance.uid = attributes.getValue("uid")!=null?attributes.getValue("uid"):"";
					LPCommon.instance.setpref("uid", LPCommon.instance.uid);
					LPCommon.instance.wxsessid = attributes.getValue("sessionid")!=null?attributes.getValue("sessionid"):"";
					LPCommon.instance.setpref("wxsessid", LPCommon.instance.wxsessid);
					// The key file is written only after every policy check above has let the
					// login through.
					LPCommon.instance.write_key_file(server_pwdeckey);
					LPCommon.instance.isadmin = attributes.getValue("isadmin")!=null && attributes.getValue("isadmin").equals("1");
					LPCommon.instance.disableoffline = attributes.getValue("disableoffline")!=null && attributes.getValue("disableoffline").equals("1");
					if (LPCommon.instance.disableoffline)
						LPCommon.instance.deletelocalfile(LPCommon.instance.username);
					LPCommon.instance.setToken(attributes.getValue("token"));

					String multifactor_score = attributes.getValue("multifactorscore");
					try {
						LPCommon.instance.multifactor_score = Integer.parseInt(multifactor_score);
					} catch (Exception e) {
						LPCommon.instance.multifactor_score = 0;
					}
					LPCommon.instance.sendchallengescore = attributes.getValue("sendchallengescore")!=null && attributes.getValue("sendchallengescore").equals("1");
					s=attributes.getValue("lastchallengets");
					if (s!=null&&s.length()>0)
						LPCommon.instance.lastchallengets=s;

					boolean have_premiumts = false;
					s=attributes.getValue("premiumts");
					if (s!=null&&s.length()>0) {
						LPCommon.instance.log("premiumts=" + s);
						LPCommon.instance.premiumts=s;
						have_premiumts = true;
					}

					s=attributes.getValue("redemptionerror");
					if (s!=null&&s.length()>0) {
						LPCommon.instance.redemption_error=s;
						s=attributes.getValue("redemptionstatus");
						if (s!=null&&s.length()>0) {
							LPCommon.instance.redemption_status=s;
						}
					}

					s=attributes.getValue("hasactivesubscription");
					LPCommon.instance.hasactivesubscription = (s!=null && s.equals("1"));

					s=attributes.getValue("subscription_sku");
					if (s!=null&&s.length()>0)
						LPCommon.instance.setpref("subscription_sku", s);

					s= attributes.getValue("switch_f_prompt");
					LPCommon.instance.switch_f_prompt = s!=null && s.equals("1");

					LPCommon.instance.loggedin=true;
					// local_login is read before being cleared so the account-loading step below
					// can still tell an offline-started login from a normal one.
					final boolean local_login = LPCommon.instance.local_login;
					LPCommon.instance.local_login=false;
					LPCommon.instance.login_state_changed();

					ResetRetryInterval();

					LPCommon.instance.curriid = LPCommon.instance.LPISLOC?"":LPCommon.instance.getpref("curriid", true);
					LPCommon.instance.currlpi = null;

					int accts_version = LPCommon.parse_int(attributes.getValue("accts_version"), 0);

					LPCommon.instance.iconsversion = LPCommon.parse_int(attributes.getValue("iconsversion"), 0);

					LPCommon.instance.attachversion = LPCommon.parse_int(attributes.getValue("attachversion"), 0);

					LPCommon.instance.bigicons_version = LPCommon.parse_int(attributes.getValue("bigicon"), 0);

					s = attributes.getValue("bigiconenabled");
					if (s != null) {
						LPCommon.instance.set_bigicons_enabled(s.equals("1"));
						LPCommon.instance.setpref("bigiconenabled", s);
					}

					s = attributes.getValue("logloginsvr");
					if (s!=null) {
						LPCommon.instance.URLLogLoginPrefix = (s.startsWith("https")?"":"https://") +
							s + (s.endsWith("/")?"":"/");
					}

					s = attributes.getValue("pollserver");
					if (s!=null) {
						LPCommon.instance.URLPollServerPrefix = (s.startsWith("https")?"":"https://") +
							s + (s.endsWith("/")?"":"/");
					}

					s = attributes.getValue("trustexpired");
					if (s!=null && s.equals("1")) {
						// trustexpired clears the stored device id for this handler's username,
						// while trustuuid below stores one under LPCommon's username.
						LPCommon.instance.clear_imei(username);
					}

					s = attributes.getValue("trustuuid");
					if (s!=null) {
						LPCommon.instance.set_imei(LPCommon.instance.username, s);
					}

					LPCommon.instance.trialduration = attributes.getValue("trialduration");

					String message_title=attributes.getValue("note_title");
					String message_note=attributes.getValue("note_text");
					String message_url=attributes.getValue("note_url");
					// A login note is queued only when it has text; its title and URL may be null.
					if (message_note!=null && message_note.length()>0)
						LPCommon.instance.add_login_message(message_title, message_note, message_url);

					LPCommon.instance.login_status(true, "success");

					final AcctsHandler handler = LPCommon.instance.get_accts_handler();
					// For a local login the status is suppressed, and if the accounts in memory
					// already match the server's version no request is made; the local file is
					// rewritten only when a premium timestamp arrived.
					if (local_login) {
						handler.nostatus=true;
						if (LPCommon.instance.accts_version==accts_version) {
							if (have_premiumts)
								LPCommon.instance.rewritelocalfile_background();
							return; // no need for getacctsurl
						}
					} else {
						LPCommon.instance.showstatus(LPCommon.instance.gs("retrievingsites"));
							if (!LPCommon.instance.adminoverride()) {
							// Reuse the locally cached accounts if they match the server's version
							final String _tmp = LPCommon.instance.readlocalfile(LPCommon.instance.username);
							try {
								if (_tmp!=null) {
									// As read here, characters 4 to 8 hold the length of the
									// version digits that start at offset 8; a length of 3, for
									// example, reads characters 8 to 11. A short or non-numeric
									// file throws, is caught, and falls through to the request.
									int len = LPCommon.instance.unserialize_num(_tmp.substring(4,8));
									if (Integer.parseInt(_tmp.substring(8, 8+len)) == accts_version) {
										LPCommon.instance.get_accts_handler().Success(
												_tmp, true, true, have_premiumts);
										return;
									}
								}
							} catch (StringIndexOutOfBoundsException | NumberFormatException e) {};
						}
					}
					// Reached when no cache matched or an admin override is active; it fetches
					// accounts through the shared accounts handler.
					LPCommon.instance.makerequest(LPCommon.instance.getacctsurl(), null, handler);
				} else if (localName.equalsIgnoreCase("error") || rawqName.equalsIgnoreCase("error")) {
					// Marked handled at once so Success does not add a generic Failure() on top of
					// this branch's own handling.
					success=true;

					final String server = attributes.getValue("server");
					if (server!=null && server.length()>0) {
						// Only the listed domains, exact or any subdomain, are accepted; any other
						// value is logged and error handling continues.
						if (server.equals("dranenix.com") || server.endsWith(".dranenix.com") || server.equals("lastpass.eu") || server.endsWith(".lastpass.eu")) {
							LPCommon.instance.log("switch to " + server);
							LPCommon.instance.URLPrefix2Override = String.format("https://%1$s/", server);
							// A new server is saved and the login repeated against it, while a
							// server equal to the current one clears the override and stops, so
							// the switch cannot repeat.
							if(!LPCommon.instance.URLPrefix2.equals(LPCommon.instance.URLPrefix2Override)) {
								LPCommon.instance.URLPrefix2 = LPCommon.instance.URLPrefix2Override;
								// Remember the server for later logins.
								LPCommon.instance.setpref("server", server);
								LPCommon.instance.login(username, password, datalocationchoice);
								return;
							} else {
								LPCommon.instance.URLPrefix2Override = null;
								return;
							}
						} else {
							LPCommon.instance.log("invalid server: " + server);
						}
					}
					String cause = attributes.getValue("cause");
					if (cause!=null) {
						LPCommon.instance.log("login failed: " + cause);
						if (cause.indexOf("googleauth")==0)
							LPCommon.instance.login_status(false, cause);
						// The counter persists across attempts: starting from 0, failures 1 to 4
						// turn into a new prompt, and the fifth gives 5, which is not below 5, so
						// it falls through to the normal error path.
						if (cause.equals("googleauthfailed") && ++LPCommon.instance.googleauth_fail_count<5)
							cause="googleauthrequired";
						if (cause.equals("googleauthrequired") &&
							LPCommon.instance.multifactor_reprompt("googleauth", multifactor_postdata, check, attributes)) {
							return;
						}
						if (cause.equals("outofbandrequired") &&
							LPCommon.instance.multifactor_reprompt("outofband", multifactor_postdata, check, attributes)) {
							return;
						}
						boolean show_message = false;
						// Same limit for security questions; show_message shows the server's
						// message only after a failed answer, not on the first request.
						if (cause.equals("securityquestionfailed") && ++LPCommon.instance.securityquestion_fail_count<5) {
							cause="securityquestionrequired";
							show_message = true;
						}
						if (cause.equals("securityquestionrequired")) {
							// When the server sends a redirect URL, the question is answered in
							// the browser instead of an in-app prompt.
							if (attributes.getValue("redirecturl") != null) {
								LPCommon.instance.hidestatus();
								LPCommon.instance.launchurl(attributes.getValue("redirecturl"));
								return;
							}
							// Keeps the session id so the answer is sent within the same session.
							LPCommon.instance.wxsessid = attributes.getValue("sessionid")!=null?attributes.getValue("sessionid"):"";
							LPCommon.instance.setpref("wxsessid", LPCommon.instance.wxsessid);
							if (LPCommon.instance.multifactor_reprompt("securityquestion", multifactor_postdata, check, attributes)) {
								if (show_message)
									LPCommon.instance.alert(attributes.getValue("message"));
								return;
							}
						}
						if (cause.equals("yubikeyrestricted") && LPCommon.instance.multifactor_reprompt("yubikey", multifactor_postdata, check, attributes)) {
							return;
						}
						if (cause.equals("gridresponserequired") && LPCommon.instance.multifactor_reprompt("grid", multifactor_postdata, check, attributes)) {
							return;
						}
						if (cause.equals("trialexpired")) {
							String model = attributes.getValue("model");
							if (model!=null) {
								try {
									LPCommon.instance.premium_model=Integer.parseInt(model);
								} catch (Exception e) {
									// Unlike the "ok" branch, a non-numeric model here clears
									// premium_model to null.
									LPCommon.instance.premium_model=null;
								}
							}
							if (LPCommon.instance.handle_trial_expired()) {
								return;
							}
						}
						// Any remaining cause is passed on, and true means it was handled.
						if (LPCommon.instance.handle_other_login_error(cause, attributes, multifactor_postdata))
							return;
					}
					String pbkdf2fallback = attributes.getValue("pbkdf2fallback");
					// Allows one retry with the older PBKDF2 mode; g_oldpbkdf2 being true blocks a
					// second retry, and it is reset to false for later errors.
					if (pbkdf2fallback != null && !LPCommon.instance.g_oldpbkdf2) {
						LPCommon.instance.g_oldpbkdf2 = true;
						LPCommon.instance.login(username, password, datalocationchoice);
						return;
					}
					LPCommon.instance.g_oldpbkdf2 = false;
					String message = attributes.getValue("message");
					String iterations = attributes.getValue("iterations");
					if (iterations!=null && iterations.length()>0) {
						int new_iterations = Integer.parseInt(iterations);
						Runnable action = new Runnable() {
							public void run() {
								LPCommon.instance.set_key_iterations(new_iterations);
								LPCommon.instance.login(username, password, datalocationchoice);
							}
						};
						// Only an offline login that would lower the iteration count asks the
						// user: accepting stores the new count and logs in again, declining forces
						// logout. Any other case applies the count directly.
						if (LPCommon.instance.local_login && new_iterations < LPCommon.instance.get_key_iterations()) {
							// The user is logging in offline.  Give them the option to override the
							// new hash iteration count coming from the server.
							LPCommon.instance.hidestatus();
							Runnable onDecline = new Runnable() {
								public void run() {
									LPCommon.instance.force_logout();
								}
							};
							LPCommon.instance.confirm(LPCommon.instance.gs("decreasediterations"), action, onDecline);
						} else {
							action.run();
						}

					} else if (message!=null && message.length()>0) {
						LPCommon.instance.force_logout();
						Failure(LPCommon.instance.utf8_decode(message));
					} else {
						LPCommon.instance.force_logout();
						Failure(LPCommon.instance.gs("loginfailed"));
					}
				}
			}
		};
		// && binds tighter than ||, so the reply counts as handled when parsing succeeded and an
		// element set success, or whenever a local login is in progress; otherwise Failure() runs
		// with an empty message.
		if (LPCommon.instance.parsexml(result, handler) && success || LPCommon.instance.local_login)
			; // no need to do anything
		else Failure();
	}

	public void Failure(String message) {
		if (check)
			return;
		// The base-class retry runs before any offline fallback or alert.
		MakeRequestRetry();
		// Only a failure with no message and a cached account file for the user falls back to
		// offline use; the file is read on a new thread.
		if (message.equals("") && LPCommon.instance.localfileexists(LPCommon.instance.username))
			new Thread(new Runnable() {
				public void run() {
					String result = LPCommon.instance.readlocalfile(LPCommon.instance.username);
					if (result!=null) {
						// The offline session has no session id, no admin rights and no token, and
						// the cached accounts go to the accounts handler as if they came from a
						// login.
						LPCommon.instance.wxsessid="";
						LPCommon.instance.isadmin=false;
						LPCommon.instance.loggedin=true;
						LPCommon.instance.login_state_changed();
						LPCommon.instance.curriid = LPCommon.instance.LPISLOC?"":LPCommon.instance.getpref("curriid", true);
						LPCommon.instance.currlpi = null;
						LPCommon.instance.setToken(null);
						LPCommon.instance.login_status(true, "success");
						LPCommon.instance.showstatus(LPCommon.instance.gs("retrievingsites"));
						LPCommon.instance.get_accts_handler().Success(result, true, true);
					} else {
						LPCommon.instance.hidestatus();
						LPCommon.instance.alert(LPCommon.instance.gs("loginfailed"));
						LPCommon.instance.login_status(false, LPCommon.instance.gs("loginfailed"));
					}
				}
			}).start();
		else {
			// Angle brackets are swapped for braces before the message is logged.
			LPCommon.instance.log("login failed, msg=" + message.replace('<', '{').replace('>', '}'));
			LPCommon.instance.hidestatus();
			// An empty message becomes the generic request-failed text; a flag on LPCommon can
			// suppress the alert, but login_status always receives the text.
			if (!LPCommon.instance.IS_MCAFEE)
				LPCommon.instance.alert(message.equals("") ? LPCommon.instance.gs("requestfailed") : message);
			LPCommon.instance.login_status(false, message.equals("") ? LPCommon.instance.gs("requestfailed") : message);
		}
	}

	/**
	 * Sets only the check mode and multifactor data, leaving username, password and
	 * datalocationchoice unset.
	 */
	public LoginHandler(boolean _check, Hashtable multifactor_postdata) {
		super();
		check = _check;
		this.multifactor_postdata = multifactor_postdata;
	}
}
