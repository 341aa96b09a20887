package com.dranenix;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public abstract class LPCommon
{
	public Vector LPShareeAutoPushes;
	public Vector loginMessages;
	protected String privatekey = null;
	public boolean g_oldpbkdf2 = false;
	public String log = "";

	public void clear_log()
	{
		log = "";
	}

	public boolean adminoverride()
	{
		return getacctsurl().indexOf("adminoverride=")!=-1;
	}

	public static class LoginMessage
	{
		public String title;
		public String text;
		public String url;

		public LoginMessage(String set_title, String set_text, String set_url)
		{
			title = set_title != null ? set_title : "";
			text  = set_text != null ? set_text : "";
			url   = set_url != null ? set_url : "";
		}
	}
	
	public void alert(String msg)
	{
		alert(msg,false);
	}
	public boolean confirm(String msg)
	{
		return confirm(msg,false);
	}
	
	public static LPCommon instance = null;
	protected static String local_key;
	public LPIdentity currlpi = null;
	
	/*
	 * local variables in this class are protected by LPLock, so changing them outside
	 * of the provided methods won't work properly
	 */
	public Object LPLock = new Object();

	public void add_login_message(String title, String text, String url){
		if(loginMessages == null){
			loginMessages = new Vector<LoginMessage>();
		}
		LoginMessage m = new LoginMessage(title, text, url);
		loginMessages.addElement(m);
		update_tree(true);
	}
	
	public String convert_timezone(TimeZone tz){
		int tzo = tz.getRawOffset();
		int tzh = (int)Math.floor(Math.abs(tzo)/60000);
		int tzm = (int)Math.floor(tzh/60);
		String tzmm = Integer.toString(tzh%60);
		if(tzmm.length()==1){
			tzmm = "0"+tzmm;
		}
		String tzf = Integer.toString(tzm)+":"+tzmm;
		if(tzf.length()==4){
			tzf = "0"+tzf;
		}
		if(tzo < 0){
			tzf = "-"+tzf;
		}
		else if(tzo > 0){
			tzf = "+"+tzf;
		}
		return (tzf+","+(tz.useDaylightTime()?"1":"0"));
	}

	private static final String response_substring(String str,int start,int end)
	{
	    return new StringBuffer(str.substring(start,end)).toString();
	}
	
	/*
	 * ret in hex
	 */
	public String SHA256(String str){
		return sha256.hash(str);
	}

	private static final char[] hexes = "0123456789abcdef".toCharArray();
	
	public String bin2hex(String bin)
	{
		if(bin==null)
			return "";
		byte[] b;
		try
		{
			b = bin.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e)
		{
			return "";
		}
		return bytes2hex(b);
	}
			
	public String bytes2hex(byte[] b)
	{
		if(b==null)
			return "";
		char[] hex=new char[b.length*2];
		for(int i=0;i<b.length;i++)
		{
			hex[i*2]=hexes[(b[i] >>4)&0xf];
			hex[i*2+1]=hexes[b[i]&0xf];
		}
		return new String(hex);
	}

	public boolean compare_local_key(String username,String password)
	{
		String key=hex2bin(make_lp_key(username,password));
		if(!key.equals(local_key) && checkNeedsPBKDF2v2(username,password))
		{
			// retry with the old PBKDF2 behaviour switched on
			boolean old_pbkdf2=g_oldpbkdf2;
			g_oldpbkdf2=true;
			key=hex2bin(make_lp_key(username,password));
			g_oldpbkdf2=old_pbkdf2;
		}
		return key.equals(local_key);
	}

	protected boolean checkNeedsPBKDF2v2(String username, String password){
		if(username != null){
			for(int i = 0; i < username.length(); ++i){
				if((int)username.charAt(i) > 0x7F){
					return true;
				}
			}
		}
		if(password != null){
			for(int i = 0; i < password.length(); ++i){
				if((int)password.charAt(i) > 0x7F){
					return true;
				}
			}
		}
		return false;
	}

	/************************ begin domains ***********************/

	// domain equivalence
	public Hashtable equiv_domains;

	public Vector<LPURLRule> urlRules;

	public Vector checkUrlRules(Vector<LPAccount> accounts, String url) {
		if (accounts.size() == 0) {
			return accounts;
		}
		LPURL purl = parse_url(url);

		Vector<LPURLRule> matchedRules = new Vector<LPURLRule>();
		Vector<LPURLRule> unMatchedRules = new Vector<LPURLRule>();

 		for(LPURLRule rule : urlRules) {
 			initUrlInRuleIfNecessary(rule);

 			// Only evaluate rules that match the provided URL's top level domain
 			if (gettld_url(url).equals(rule.getTld())) {

				if (!pathMatches(purl, rule)) {
					unMatchedRules.add(rule);
					continue;
				}

				if (hostMatches(purl, rule)) {
					matchedRules.add(rule);
					continue;
				}

				unMatchedRules.add(rule);
			}
		}

		// BEGIN logic to figure out which matched ruleset gives the fewest amount of accounts
		if (!matchedRules.isEmpty() || !unMatchedRules.isEmpty()) {

			if (matchedRules.size() > 0) {

				Vector<LPAccount> bestResult = new Vector<LPAccount>();
				int bestScore = accounts.size();

				for(LPURLRule rule : matchedRules) {
					Vector<LPAccount> result = new Vector<LPAccount>();
					int score = applyUrlRule(accounts, rule, purl, result);

					if (score < bestScore) {
						bestScore = score;
						bestResult = result;
					}
				}

				if (bestScore < accounts.size()) {
					accounts = bestResult;
				}
			} else {
				for(LPURLRule rule : unMatchedRules) {
					accounts = removeUrlRule(accounts, rule, purl);
				}
			}
		}
		// END logic to figure out which matched ruleset gives the fewest amount of accounts

		return accounts;
	}

	private Vector removeUrlRule(Vector<LPAccount> accounts, LPURLRule rule, LPURL purl) {
		Vector<LPAccount> result = new Vector<LPAccount>();
		for (LPAccount acct: accounts) {

// -------- BEGIN URL MATCHING COPY/PASTA ------------------------------------
			String accountUrl = acct.url;

			if (rule.isCaseInsensitive()) {
				accountUrl = accountUrl.toLowerCase();
			}

			LPURL accurl = parse_url(accountUrl);

// -------- END URL MATCHING COPY/PASTA --------------------------------------

			if ("".equals(rule.getPurl().path) || accurl.path.startsWith(rule.getPurl().path)) {
				if (rule.isExactHost() && !purl.host.equals(accurl.host) || (rule.isExactPort() && !compare_ports(purl,accurl))) {
					result.add(acct);
				}
			} else {
				result.add(acct);
			}
		}

		return result;
	}
	
	public String canonicalize_url(String url)
	{
		if(url==null)
			return "";

		String sl="";
		String ml="";
		String res;
		
		int sp=url.indexOf('?');
		if(sp!=-1) {
			url=url.substring(0,sp);
		}
		sp=url.indexOf(';');
		if(sp!=-1) {
			url=url.substring(0,sp);
		}
		sp=url.indexOf('#');
		if(sp!=-1) {
			url=url.substring(0,sp);
		}
		sp=url.indexOf("://");
		if(sp!=-1) {
			sl=url.substring(0,sp);
			url=url.substring(sp+3);
		}
		
		// without a protocol the path is searched for from index 2 on
		sp=url.indexOf('/', sp==-1 ? 2 : 0);
		if(sp!=-1) {
			ml=url.substring(sp);
			url=url.substring(0,sp);
		}
		
		sp=url.indexOf('@');
		if(sp!=-1) {
			url=url.substring(sp+1);
		}
		
		sp=url.indexOf(':');
		if(sp!=-1)
		{
			String tport=url.substring(sp+1);
			if(tport.equals(get_default_port(sl)))
				url=url.substring(0,sp);
		}
		
		url=url.toLowerCase();
		if(ml!=null)
			url=url+ml;
		res=url;
		return res;
	}
	
	public void askupgrade()
	{
		if(instance.confirm(instance.gs("confirmupgrade")))
		{
			instance.upgrade();
		}		
	}
	
	public void add_ident_aid(String newAid)
	{		
		synchronized (LPLock)
		{
			if(currlpi!=null)
			{
				if(currlpi.aidtable==null)
					init_ident_tables(currlpi);
				if(!currlpi.aids.equals(""))
					currlpi.aids=currlpi.aids+",";
				currlpi.aids=currlpi.aids+newAid;
				currlpi.aidtable.put(newAid,"");
			}			
		}
	}
	
	public boolean check_ident_aid(String tAid)
	{		
		synchronized (LPLock)
		{
			if(currlpi!=null)
			{
				if(currlpi.aidtable==null)
				{
					init_ident_tables(currlpi);
				}
				return currlpi.aidtable.containsKey(tAid);
			}
			return true;
		}
	}
	
	public void add_ident_appaid(String newAid)
	{		
		synchronized (LPLock)
		{
			if(currlpi!=null)
			{
				if(currlpi.appaidtable==null)
					init_ident_tables(currlpi);
				if(!currlpi.appaids.equals(""))
					currlpi.appaids=currlpi.appaids+",";
				currlpi.appaids=currlpi.appaids+newAid;
				currlpi.appaidtable.put(newAid,"");
			}			
		}
	}
	
	public boolean check_ident_appaid(String tAid)
	{		
		synchronized (LPLock)
		{
			if(currlpi!=null)
			{
				if(currlpi.appaidtable==null)
				{
					init_ident_tables(currlpi);
				}
				return currlpi.appaidtable.containsKey(tAid);
			}
			return true;
		}
	}

	public void add_ident_ffid(String newFfid)
	{		
		synchronized (LPLock)
		{
			if(currlpi!=null)
			{
				if(currlpi.ffidtable==null)
					init_ident_tables(currlpi);
				if(!currlpi.ffids.equals(""))
					currlpi.ffids=currlpi.ffids+",";
				currlpi.ffids=currlpi.ffids+newFfid;
				currlpi.ffidtable.put(newFfid,"");
			}			
		}
	}
	
	public boolean check_ident_ffid(String tFfid)
	{		
		synchronized (LPLock)
		{
			if(currlpi!=null)
			{
				if(currlpi.ffidtable==null)
				{
					init_ident_tables(currlpi);
				}
				return currlpi.ffidtable.containsKey(tFfid);
			}
			return true;
		}
	}
	
	public void check_attach()
	{
		check_attach(false);
	}

	/*
	 * applies the entries of diffs to attaches; a value of "delete" removes the key
	 */
	void apply_attach_diffs(Hashtable attaches, Hashtable diffs)
	{
		Enumeration keys=diffs.keys();
		while(keys.hasMoreElements())
		{
			String key=(String)keys.nextElement();
			if(diffs.get(key).equals("delete"))
			{
				attaches.remove(key);
				continue;
			}
			attaches.put(key,diffs.get(key));
		}
	}

	public void acceptAutoPushes(){
		if(LPShareeAutoPushes==null||LPShareeAutoPushes.size()==0)
			return;
		
		if (local_key == null || local_key.length()==0){
			log("can not accept shareeautopushes; local key is empty");
			return;
		}
		
		decrypt_private_key();
		if (privatekey == null || privatekey.length()==0)
		{
				log("can not accept shareeautopushes; private key invalid");
				return;
		}

		processAutoPushes();
	}

	public boolean compare_tlds(String url1, String url2)
	{
		if((url1 != null) && (url2 != null))
		{
			String tld1 = gettld_url(url1).toLowerCase();
			String tld2 = gettld_url(url2).toLowerCase();
			if(tld1.equals(tld2)) {
				return true;
			}
			if(equiv_domains != null) {		// see if the two tld's map to the same LastPass domain
				tld1 = (String)equiv_domains.get(tld1);
				tld2 = (String)equiv_domains.get(tld2);
				if((tld1 != null) && (tld2 != null)) {
					if(tld1.equals(tld2)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public int compare_accounts(LPAccount acc1, LPAccount acc2)
	{
		if (acc1.genpw != acc2.genpw)
			return acc1.genpw ? 1 : -1;
		if (acc1.realmmatch != acc2.realmmatch)
			return acc1.realmmatch ? -1 : 1;
		if (acc1.urlmatch != acc2.urlmatch)
			return acc1.urlmatch ? -1 : 1;
		if (acc1.serverportmatch && acc2.serverportmatch && acc1.pathlevelmatch != acc2.pathlevelmatch)
			return acc1.pathlevelmatch > acc2.pathlevelmatch ? -1 : 1;
		if (acc1.serverportmatch != acc2.serverportmatch)
			return acc1.serverportmatch ? -1 : 1;
		if (acc1.servermatch != acc2.servermatch)
			return acc1.servermatch ? -1 : 1;
		if (acc1.fav != acc2.fav)
			return acc1.fav ? -1 : 1;
		long acc1_touch = 0;
		long acc2_touch = 0;
		try
		{
			acc1_touch = Long.parseLong(acc1.last_touch);
		}
		catch (NumberFormatException e)
		{
		}
		
		try 
		{
			acc2_touch = Long.parseLong(acc2.last_touch);
		}
		catch (NumberFormatException e)
		{
			
		}
		if (acc1_touch != acc2_touch)
			return acc1_touch > acc2_touch ? -1 : 1;
		String nameone=acc1.name.toLowerCase();
		String nametwo=acc2.name.toLowerCase();
		return nameone.compareTo(nametwo);
	}
	
	public boolean compare_ports(LPURL url1, LPURL url2)
	{
		return get_port(url1).equals(get_port(url2));
	}

	public boolean checkmove(String newgroup, String oldgroup)
	{
		LPShare oldshare=getshare(oldgroup);
		if(oldshare!=null)
		{
			LPShare newshare=getshare(newgroup);
			if(newshare==null)
			{
				alert(gs("nomoveoutofsharedfolder"));
				return false;
			}
			if(newshare!=oldshare)
			{
				alert(gs("nomovebetweensharedfolders"));
				return false;
			}
		}
		return true;
	}

	public boolean checkreadonly(String group)
	{
		LPShare share=getshare(group);
		if(share!=null && share.readonly)
		{
			alert(gs("sharedfolderreadonly"));
			return false;
		}
		return true;
	}

}
