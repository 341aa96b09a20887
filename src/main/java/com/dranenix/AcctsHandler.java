/*
 * Handles the reply to an accounts request. Success parses the XML into a parse_mobile_values
 * holder, decrypts names, groups and profile names, sorts the lists, swaps them into
 * LPCommon.instance under LPLock, and then updates or shows the tree. If parsing fails, Success
 * either ends the session for an expired trial or calls Failure. Failure can delete the local
 * cache and resend the request with another handler, fall back to the cached copy by calling
 * Success with fromlocal set, or log out and report the error. The refresh flag decides between
 * updating an already shown tree and showing it for the first time, and it also turns off the
 * cache fallback and the logout.
 */
package com.dranenix;

import java.util.Date;
import java.util.Vector;

final public class AcctsHandler extends RequestHandler
{
	/**
	 * Set only by the constructor. When true, Failure skips the cache fallback and the logout and
	 * calls refresh_failed, and Success calls update_tree instead of show_tree.
	 */
	boolean refresh;
	/**
	 * Carries an earlier failure message into a refetch handler, so it is still shown if the
	 * refetch fails without a message of its own.
	 */
	String failure_message;
	/**
	 * When true, Success does not show the "decryptingsites" status.
	 */
	public boolean nostatus = false;
	/**
	 * When true, Success skips both the trial nag and the trial-expiry logout.
	 */
	public boolean skip_trial_check = false;

	public AcctsHandler ()
	{
		this(false);
	}

	public AcctsHandler (boolean refresh) 
	{
		this.refresh = refresh;
	}

	public void Failure() { Failure(false, true); }

	public void Failure(boolean fromlocal, boolean allowrefetch) { Failure(fromlocal, allowrefetch, null); }

	/**
	 * fromlocal means the data that failed came from the local cache; allowrefetch permits
	 * deleting that cache and asking the server again.
	 */
	public void Failure(boolean fromlocal, boolean allowrefetch, String failure_message)
	{
	    // Runs on every path, before any of the branches below can return.
	    MakeRequestRetry();
	    
	    if (fromlocal && allowrefetch) {
	        if (LPCommon.instance.deletelocalfile(LPCommon.instance.username))
	            LPCommon.instance.log("deleted local cache");
	        else
	            LPCommon.instance.log("could not delete local cache");
            
	        // fetch again, allow local cache if fails
	        AcctsHandler handler = LPCommon.instance.get_accts_handler();
	        handler.failure_message = failure_message;
	        LPCommon.instance.makerequest(LPCommon.instance.getacctsurl(), null, handler);
	        return;
	    }
	    
	    // fall back to the local cache when the server data failed
	    if (!fromlocal) {
                // A refresh never reads the cache; it goes on to refresh_failed instead.
                if (!refresh) {
                    String localdata = LPCommon.instance.readlocalfile(LPCommon.instance.username);
                    if (localdata != null) {
                        // The cached copy is passed with fromlocal true and allowrefetch false. If
                        // it also fails to parse, Success calls Failure(true, false, ...), which
                        // neither refetches nor reads the cache again, so the cycle stops at the
                        // alert or logout below.
                        LPCommon.instance.get_accts_handler().Success(localdata, true, false);
                        return;
                    }
                }
	    }

            // A message passed in as an argument takes precedence over the one stored on this
            // handler.
            if (failure_message == null && this.failure_message != null)
                failure_message = this.failure_message;

            LPCommon.instance.hidestatus();
            
	    // Both values are read into locals before logout runs, so the branches below use the
	    // values from before logout.
	    final String username = LPCommon.instance.username;
	    final boolean pwresetreqd = LPCommon.instance.pwresetreqd;

            if (!refresh)
                LPCommon.instance.logout(true);

            // Only one message is shown, in this order: the password reset page, then the alert,
            // then the generic notice, which is shown only for a server-side failure while
            // loggedin is still true.
            if (pwresetreqd)
                LPCommon.instance.launchurl(LPCommon.instance.URLPrefix2 + "passwordreset.php?u=" + LPCommon.instance.urlencode(username));
            else if (failure_message != null)
            {
                LPCommon.instance.alert(failure_message);
            }
            else if (!fromlocal && LPCommon.instance.loggedin)
	    {
                LPCommon.instance.notify(LPCommon.instance.gs("siteretrievalfailed"));
	    }
	    
	    if (refresh)
	        LPCommon.instance.refresh_failed();
	}

    public void Success(String xml) { Success(xml, false, true); }

    public void Success(String xml, boolean fromlocal, boolean allowrefetch) { Success(xml, fromlocal, allowrefetch, false); }

    /**
     * rewritelocal forces the local cache to be rewritten even when the data itself came from that
     * cache.
     */
    public void Success(String xml, boolean fromlocal, boolean allowrefetch, boolean rewritelocal)
    {
	// A reply that arrives after logout is dropped without touching any state.
	if (!LPCommon.instance.loggedin)
	    return;
	
        LPCommon.instance.reset_account_data();

        final LPCommon.parse_mobile_values pmv = new LPCommon.parse_mobile_values();

        if (LPCommon.instance.parse_mobile(xml, pmv)) {
            if (pmv.premium_model != null)
                LPCommon.instance.premium_model = pmv.premium_model;
            LPCommon.instance.accts_version = pmv.accts_version;
            LPCommon.instance.trialexp = pmv.trialexp;
            final int trial_daysleft = pmv.trial_daysleft;
            
            // An existing premiumts is kept; the parsed expiry fills it only when it is null or
            // empty.
            if (LPCommon.instance.premiumts == null || LPCommon.instance.premiumts.length() == 0)
            {
            	LPCommon.instance.log("premiumexp="+pmv.premiumexp);
                LPCommon.instance.premiumts = pmv.premiumexp;
            }
            
            LPCommon.instance.login_site_prompt = pmv.login_site_prompt;
            LPCommon.instance.edit_site_prompt = pmv.edit_site_prompt;
            LPCommon.instance.edit_sn_prompt = pmv.edit_sn_prompt;
            LPCommon.instance.view_pw_prompt = pmv.view_pw_prompt;
            LPCommon.instance.view_ff_prompt = pmv.view_ff_prompt;
            LPCommon.instance.improve = pmv.improve;
            LPCommon.instance.switch_identity_prompt = pmv.switch_identity_prompt;
            LPCommon.instance.switch_f_prompt = pmv.switch_f_prompt;
            LPCommon.instance.multifactor_reprompt = pmv.multifactor_reprompt;
            LPCommon.instance.company_login_site_prompt = pmv.company_login_site_prompt;
            LPCommon.instance.company_copyview_site_prompt = pmv.company_copyview_site_prompt;
            
            // Pending shares become ordinary account entries in LPAccounts, so the loops and
            // sorting below treat them like any other site.
            if (pmv.LPPendingShares != null && pmv.LPPendingShares.size() > 0 && LPCommon.instance.do_show_pending_shares_in_vault()) {
                for (int i = 0; i < pmv.LPPendingShares.size(); i++) {
                    LPPendingShare pendingshare = (LPPendingShare)pmv.LPPendingShares.get(i);
                    LPAccount pendingshareacct = pendingshare.toLPAccount();
                    pmv.LPAccounts.add(pendingshareacct);
                }
            }
            
            if (!nostatus)
        	LPCommon.instance.showstatus(LPCommon.instance.gs("decryptingsites"));

            int n = pmv.LPAccounts.size();
            for (int i = 0; i < n; i++) {
                LPAccount account = (LPAccount)pmv.LPAccounts.elementAt(i);
                // Names and groups that are already set are kept. Only null ones are decrypted,
                // using the share key found among the parsed shares.
                if (account.name == null) {
                    account.name = LPCommon.instance.utf8_decode(LPCommon.instance.lpdec(account.encname, true, LPCommon.instance.sharekey(account, pmv.LPShares)));
                }
                if (account.group == null) {
                    account.group = LPCommon.instance.utf8_decode(LPCommon.instance.lpdec(account.encgroup, true, LPCommon.instance.sharekey(account, pmv.LPShares)));
                }
                // The share name is prefixed to the group. For example, group "Work" in share
                // "Team" becomes "Team\Work", and an empty group becomes just "Team". Pending
                // shares are left out.
                if (account.sharedfolderid != null && !account.pendingshare) {
                    if (account.group.length() > 0)
                        account.group = "\\" + account.group;
                    LPShare share = LPCommon.instance.getshare(account, pmv.LPShares);
                    if (share != null)
                        account.group = share.decsharename + account.group;
                }
                // This runs after the share prefix is added, so only an account with no group and
                // no share name gets the localized "none" label.
                if (account.group.equals(""))
                    account.group = LPCommon.instance.gs("none");
                // An empty result from a non-empty encrypted name is logged as a decryption
                // failure, and the account is kept.
                if ((account.name == null || account.name.length() == 0)) {
                    if (account.encname != null && account.encname.length() > 0) {
                        LPCommon.instance.log("failed to decrypt aid="+account.aid);
                    }
                }
            }

            final int n2 = pmv.LPAppAccounts.size();
            for (int i = 0; i < n2; i++) {
                LPAppAccount account = (LPAppAccount)pmv.LPAppAccounts.elementAt(i);
                // Unlike site accounts, application accounts are always decrypted, whether or not
                // a name is already set.
                account.name = LPCommon.instance.utf8_decode(LPCommon.instance.lpdec(account.encname, true, LPCommon.instance.sharekey(account, pmv.LPShares)));
                account.group = LPCommon.instance.utf8_decode(LPCommon.instance.lpdec(account.encgroup, true, LPCommon.instance.sharekey(account, pmv.LPShares)));
                if (account.sharedfolderid != null) {
                    if (account.group.length() > 0)
                        account.group = "\\" + account.group;
                    LPShare share = LPCommon.instance.getshare(account, pmv.LPShares);
                    if (share != null)
                        account.group = share.decsharename + account.group;
                }
                if (account.group.equals(""))
                    account.group = LPCommon.instance.gs("none");
            }

            final int n3 = pmv.LPFormFills.size();
            for (int i = 0; i < n3; i++) {
                LPFormFill formFill = (LPFormFill)pmv.LPFormFills.elementAt(i);
                formFill.profilename = LPCommon.instance.utf8_decode(LPCommon.instance.lpdec(formFill.encprofilename, true, LPCommon.instance.sharekey(formFill, pmv.LPShares)));
            }

            // The lists are sorted before they are published, so readers never see unsorted lists.
            pmv.LPAccounts = LPCommon.instance.sort_accounts(pmv.LPAccounts, false);
            pmv.LPAppAccounts = LPCommon.instance.sort_applications(pmv.LPAppAccounts);
            pmv.LPFormFills = LPCommon.instance.sort_formfills(pmv.LPFormFills);

            // All lists are replaced together under LPLock, so code holding the lock, such as the
            // AppFieldsHandler constructor, sees a single consistent set.
            synchronized (LPCommon.instance.LPLock) {
                LPCommon.instance.LPShares = pmv.LPShares;
                LPCommon.instance.LPPendingShares = pmv.LPPendingShares;
                LPCommon.instance.LPShareeAutoPushes = pmv.LPShareeAutoPushes;
                LPCommon.instance.LPAttaches = pmv.LPAttaches;
                LPCommon.instance.LPAccounts = pmv.LPAccounts;
                LPCommon.instance.LPAppAccounts = pmv.LPAppAccounts;
                LPCommon.instance.LPFormFills = pmv.LPFormFills;
                LPCommon.instance.LPIdentities = pmv.LPIdentities;
                LPCommon.instance.currlpi = pmv.curr_lpi;
                LPCommon.instance.LPEmergencySharees = pmv.LPEmergencySharees;
                LPCommon.instance.LPEmergencySharers = pmv.LPEmergencySharers;
            }
            
            // Runs only after the new lists are in place.
            LPCommon.instance.sites_loaded(refresh);
            
            if (refresh)
                LPCommon.instance.update_tree(false);
            else
                LPCommon.instance.show_tree(false);
            
            // A value of -1 means the reply carried no trial countdown.
            if (!skip_trial_check && trial_daysleft != -1)
            	LPCommon.instance.trial_nag(trial_daysleft);
            
            // Data from the server is always written to the cache; cached data is written back
            // only when rewritelocal asks for it.
            if (!fromlocal || rewritelocal)
                LPCommon.instance.rewritelocalfile_background();

            LPCommon.instance.process_icons();

            LPCommon.instance.acceptAutoPushes();
            
            LPCommon.instance.check_attach();
        }
        else {
	    // trialexp is still read from a failed parse, so an expired trial can be detected even
	    // without account data.
	    LPCommon.instance.trialexp = pmv.trialexp;

	    if (!skip_trial_check && LPCommon.instance.trialexp != null)
	    {
	        Date now = new Date();
	        // trialexp is in seconds and getTime is in milliseconds, so it is multiplied by 1000.
	        // For example, "1700" becomes 1,700,000 ms.
	        if (now.getTime() > ((long)Long.parseLong(LPCommon.instance.trialexp)) * 1000)
	        {
	            LPCommon.instance.log("trialexp="+LPCommon.instance.trialexp+" now="+Long.toString(now.getTime()/1000));
	            if (fromlocal)
	            {
	                // Deleting the stale cache stops a later fallback from loading it again.
	                LPCommon.instance.deletelocalfile(LPCommon.instance.username);
	            }
        	    LPCommon.instance.hidestatus();
        	    LPCommon.instance.handle_trial_expired();
	            LPCommon.instance.logout(true);
	            // Returning here skips Failure, so an expired trial gets no refetch, no cache
	            // fallback and no failure alert.
	            return;
	        }
	    }
            LPCommon.instance.log("parse error = "+pmv.failure_message);
            Failure(fromlocal, allowrefetch, pmv.failure_message);
        }
    }
}
