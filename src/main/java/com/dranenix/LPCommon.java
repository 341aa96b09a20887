package com.dranenix;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public abstract class LPCommon
{
	public static LPCommon instance;
	public static String partnername;

	public static String[] languagevalues = { "", "af_ZA", "ar_SA", "ar_EG", "az_AZ", "bg_BG", "bs_BA", "ca_ES", "cs_CZ", "da_DK", "de_DE", "el_GR", "en_US", "en_GB", "eo_US", "es_ES", "es_MX", "et_EE", "fa_IR", "fi_FI", "fr_FR", "fr_CA", "gl_ES", "he_IL", "hr_HR", "hu_HU", "id_ID", "is_IS", "it_IT", "ja_JP", "ka_GE", "ko_KR", "lt_LT", "lv_LV", "mg_MG", "mk_MK", "ms_MY", "nl_NL", "no_NO", "pl_PL", "pt_PT", "pt_BR", "ro_RO", "ru_RU", "sk_SK", "sl_SI", "sq_AL", "sr_YU", "sv_SE", "ta_IN", "th_TH", "tl_PH", "tr_TR", "uk_UA", "ur_PK", "vi_VN", "zh_CN", "zh_TW" };
	public static String[] languagevalues2 = { "", "af_ZA", "sq_AL", "ar_SA", "ar_EG", "az_AZ", "bs_BA", "bg_BG", "ca_ES", "zh_CN", "zh_TW", "hr_HR", "cs_CZ", "da_DK", "nl_NL", "en_US", "en_GB", "eo_US", "et_EE", "fi_FI", "fr_FR", "fr_CA", "gl_ES", "ka_GE", "de_DE", "el_GR", "he_IL", "hu_HU", "is_IS", "id_ID", "it_IT", "ja_JP", "ko_KR", "lv_LV", "lt_LT", "mk_MK", "mg_MG", "ms_MY", "nb_NO", "nn_NO", "fa_IR", "pl_PL", "pt_PT", "pt_BR", "ro_RO", "ru_RU", "sr_RS", "sk_SK", "sl_SI", "es_ES", "es_MX", "sv_SE", "tl_PH", "ta_IN", "th_TH", "tr_TR", "uk_UA", "ur_PK", "vi_VN" };
	public static String[] languagenames2 = { "", "Afrikaans", "Albanian", "Arabic", "Arabic (Egypt)", "Azerbaijani", "Bosnian", "Bulgarian", "Catalan", "Chinese (Simplified)", "Chinese (Traditional)", "Croatian", "Czech", "Danish", "Dutch", "English", "English (United Kingdom)", "Esperanto", "Estonian", "Finnish", "French", "French (Canada)", "Galician", "Georgian", "German", "Greek", "Hebrew", "Hungarian", "Icelandic", "Indonesian", "Italian", "Japanese", "Korean", "Latvian", "Lithuanian", "Macedonian", "Malagasy", "Malay", "Norwegian", "Norwegian Nynorsk", "Persian", "Polish", "Portuguese", "Portuguese (Brazilian)", "Romanian", "Russian", "Serbian", "Slovak", "Slovenian", "Spanish", "Spanish (Mexico)", "Swedish", "Tagalog", "Tamil", "Thai", "Turkish", "Ukrainian", "Urdu", "Vietnamese" };
	public static String[] notetypes_builtin = { "Generic", "Bank Account", "Credit Card", "Database", "Driver's License", "Email Account", "Health Insurance", "Instant Messenger", "Insurance", "Membership", "Passport", "Server", "Social Security", "Software License", "SSH Key", "Wi-Fi Password" };
	public static String[] notetypetranslations_builtin = { "generic", "bankaccount", "creditcard", "database2", "driverslicense", "emailaccount", "healthinsurance", "instantmessenger", "insurance", "membership", "passport", "server2", "socialsecurity", "softwarelicense", "sshkey", "wifipassword" };

	public final static int MAXATTACH = 10*1024*1024;

	public final static int TYPE_MATCHING = -10;
	public final static int TYPE_GROUPS   = -11;
	public final static int TYPE_SINGLEGROUP = -12;

	public String wxsessid;
	public String uid;
	public String trialexp;

	protected static String local_key;

	private static final char[] hexes = "0123456789abcdef".toCharArray();


	public static class SNField
	{
		public String name;
		public String type;

		public SNField(String t, String n)
		{
			name = n;
			type = t;
		}
	}

	public static void add_snfields_to_vector(Vector v, SNField[] f)
	{
		for (int i = 0; i < f.length; i++)
			v.addElement(f[i]);
	}
	public static Vector sntemplates = null;
	public static Vector getSNTemplates()
	{
		if (sntemplates == null)
		{
			sntemplates = new Vector();
			sntemplates.addElement(new Vector()); add_snfields_to_vector(((Vector) sntemplates.lastElement()), new SNField[] { new SNField("textarea", "Notes") } );
			sntemplates.addElement(new Vector()); add_snfields_to_vector(((Vector) sntemplates.lastElement()), new SNField[] { new SNField("text", "Bank Name"), new SNField("text", "Account Type"), new SNField("text", "Routing Number"), new SNField("text", "Account Number"), new SNField("text", "SWIFT Code"), new SNField("text", "IBAN Number"), new SNField("text", "Pin"), new SNField("text", "Branch Address"), new SNField("text", "Branch Phone"), new SNField("textarea", "Notes") } );
			sntemplates.addElement(new Vector()); add_snfields_to_vector(((Vector) sntemplates.lastElement()), new SNField[] { new SNField("text", "Name on Card"), new SNField("text", "Type"), new SNField("text", "Number"), new SNField("text", "Security Code"), new SNField("datemoyr", "Start Date"), new SNField("datemoyr", "Expiration Date"), new SNField("textarea", "Notes") } );
			sntemplates.addElement(new Vector()); add_snfields_to_vector(((Vector) sntemplates.lastElement()), new SNField[] { new SNField("text", "Type"), new SNField("text", "Hostname"), new SNField("text", "Port"), new SNField("text", "Database"), new SNField("text", "Username"), new SNField("text", "Password"), new SNField("text", "SID"), new SNField("text", "Alias"), new SNField("textarea", "Notes") } );
			sntemplates.addElement(new Vector()); add_snfields_to_vector(((Vector) sntemplates.lastElement()), new SNField[] { new SNField("text", "Number"), new SNField("date", "Expiration Date"), new SNField("text", "License Class"), new SNField("text", "Name"), new SNField("text", "Address"), new SNField("text", "City / Town"), new SNField("text", "State"), new SNField("text", "ZIP / Postal Code"), new SNField("text", "Country"), new SNField("date", "Date of Birth"), new SNField("text", "Sex"), new SNField("text", "Height"), new SNField("textarea", "Notes") } );
			sntemplates.addElement(new Vector()); add_snfields_to_vector(((Vector) sntemplates.lastElement()), new SNField[] { new SNField("text", "Username"), new SNField("text", "Password"), new SNField("text", "Server"), new SNField("text", "Port"), new SNField("text", "Type"), new SNField("text", "SMTP Server"), new SNField("text", "SMTP Port"), new SNField("textarea", "Notes") } );
			sntemplates.addElement(new Vector()); add_snfields_to_vector(((Vector) sntemplates.lastElement()), new SNField[] { new SNField("text", "Company"), new SNField("text", "Company Phone"), new SNField("text", "Policy Type"), new SNField("text", "Policy Number"), new SNField("text", "Group ID"), new SNField("text", "Member Name"), new SNField("text", "Member ID"), new SNField("text", "Physician Name"), new SNField("text", "Physician Phone"), new SNField("text", "Physician Address"), new SNField("text", "Co-pay"), new SNField("textarea", "Notes") } );
			sntemplates.addElement(new Vector()); add_snfields_to_vector(((Vector) sntemplates.lastElement()), new SNField[] { new SNField("text", "Type"), new SNField("text", "Username"), new SNField("text", "Password"), new SNField("text", "Server"), new SNField("text", "Port"), new SNField("textarea", "Notes") } );
			sntemplates.addElement(new Vector()); add_snfields_to_vector(((Vector) sntemplates.lastElement()), new SNField[] { new SNField("text", "Company"), new SNField("text", "Policy Type"), new SNField("text", "Policy Number"), new SNField("date", "Expiration"), new SNField("text", "Agent Name"), new SNField("text", "Agent Phone"), new SNField("text", "URL"), new SNField("textarea", "Notes") } );
			sntemplates.addElement(new Vector()); add_snfields_to_vector(((Vector) sntemplates.lastElement()), new SNField[] { new SNField("text", "Organization"), new SNField("text", "Membership Number"), new SNField("text", "Member Name"), new SNField("date", "Start Date"), new SNField("date", "Expiration Date"), new SNField("text", "Website"), new SNField("text", "Telephone"), new SNField("text", "Password"), new SNField("textarea", "Notes") } );
			sntemplates.addElement(new Vector()); add_snfields_to_vector(((Vector) sntemplates.lastElement()), new SNField[] { new SNField("text", "Type"), new SNField("text", "Name"), new SNField("text", "Country"), new SNField("text", "Number"), new SNField("text", "Sex"), new SNField("text", "Nationality"), new SNField("text", "Issuing Authority"), new SNField("date", "Date of Birth"), new SNField("date", "Issued Date"), new SNField("date", "Expiration Date"), new SNField("textarea", "Notes") } );
			sntemplates.addElement(new Vector()); add_snfields_to_vector(((Vector) sntemplates.lastElement()), new SNField[] { new SNField("text", "Hostname"), new SNField("text", "Username"), new SNField("text", "Password"), new SNField("textarea", "Notes") } );
			sntemplates.addElement(new Vector()); add_snfields_to_vector(((Vector) sntemplates.lastElement()), new SNField[] { new SNField("text", "Name"), new SNField("text", "Number"), new SNField("textarea", "Notes") } );
			sntemplates.addElement(new Vector()); add_snfields_to_vector(((Vector) sntemplates.lastElement()), new SNField[] { new SNField("text", "License Key"), new SNField("text", "Licensee"), new SNField("text", "Version"), new SNField("text", "Publisher"), new SNField("text", "Support Email"), new SNField("text", "Website"), new SNField("text", "Price"), new SNField("date", "Purchase Date"), new SNField("text", "Order Number"), new SNField("text", "Number of Licenses"), new SNField("text", "Order Total"), new SNField("textarea", "Notes") } );
			sntemplates.addElement(new Vector()); add_snfields_to_vector(((Vector) sntemplates.lastElement()), new SNField[] { new SNField("text", "Bit Strength"), new SNField("text", "Format"), new SNField("text", "Passphrase"), new SNField("text", "Private Key"), new SNField("text", "Public Key"), new SNField("text", "Hostname"), new SNField("date", "Date"), new SNField("textarea", "Notes") } );
			sntemplates.addElement(new Vector()); add_snfields_to_vector(((Vector) sntemplates.lastElement()), new SNField[] { new SNField("text", "SSID"), new SNField("text", "Password"), new SNField("text", "Connection Type"), new SNField("text", "Connection Mode"), new SNField("text", "Authentication"), new SNField("text", "Encryption"), new SNField("text", "Use 802.1X"), new SNField("text", "FIPS Mode"), new SNField("text", "Key Type"), new SNField("text", "Protected"), new SNField("text", "Key Index"), new SNField("textarea", "Notes") } );
		}

		return sntemplates;
	}

	public Hashtable equiv_domains=null;
	public Hashtable all_tlds=null;
	public Hashtable lpdeccache = new Hashtable();

	public boolean improve = true;
	public Object LPLock = new Object();

	public String URLPrefix2Override=null;
	public String URLPollServerPrefix;
	public String URLLogLoginPrefix;

	public String URLPrefix2 = "https://android.identity.obdator.com/";
	public String version = "";
    public String cid;
    public String username;
    public String lastchallengets;
    public String curriid;
    public LPIdentity currlpi;
    public Vector LPAccounts;
    public Vector<LPURLRule> urlRules;
    public Vector LPFormFills;
    public Vector LPAppAccounts;
    public Vector LPShares;
    public Vector LPShareeAutoPushes;
    public Vector LPPendingShares;
    public Vector LPEmergencySharees;
    public Vector LPEmergencySharers;
    public Vector LPAttaches;
    public Vector LPIdentities;

	public int accts_version;
	public int bigicons_version;
	public int googleauth_fail_count;
	public int securityquestion_fail_count;

	public Vector<SecureNoteTemplate> secureNoteTemplates;
	public Vector loginMessages;

    public String redemption_error;
    public String redemption_status;

    public Vector neveraccounts = null;
    public Vector nevergenerates = null;
	public Vector neverformfills = null;
    public Vector neverautologins = null;
	public Vector nevershowicons = null;

    public Vector onlyaccounts = null;
    public Vector onlygenerates = null;
	public Vector onlyformfills = null;
    public Vector onlyautologins = null;
	public Vector onlyshowicons = null;

	protected String localdatalocation=null;
	public int maxid=0;

    public Hashtable icons_2 = new Hashtable();
    public boolean loggedin;
    public boolean local_login;
    public boolean useriscbc;
    public boolean LPISLOC;

    public boolean pwresetreqd = false;
    public String premiumts;
    public String  trialduration;
    public boolean hasactivesubscription;
    public boolean isadmin;
    public boolean isenterpriseadmin;
    public boolean isenterpriseaccount;
    public int iconsversion = -1;
    public int attachversion = -1;
    public boolean noshare = false;
    public boolean noshareexceptfolders = false;
    public boolean onlymobile = false;
    public boolean emailverified=false;
    public String privatekeyenc=null;
    protected String privatekey=null;
    public Integer premium_model=null;
    public boolean switch_identity_prompt;
    public boolean switch_f_prompt;
    public boolean view_pw_prompt;
    public boolean view_ff_prompt;
    public boolean edit_site_prompt;
    public boolean login_site_prompt;
    public boolean company_login_site_prompt=false;
    public boolean company_copyview_site_prompt=false;
    public boolean edit_sn_prompt;
    public boolean sendchallengescore=false;
    public int multifactor_score=0;
    public boolean multifactor_reprompt=false;
    protected boolean lastpass_interface_works=false;
    protected int iterations=-1;
    public boolean g_fixpbkdf2=true;
    public boolean g_oldpbkdf2=false;

    public static int DEFAULT_KEY_ITERATIONS = 5000;

    public String noexport="0";
    public String  sitepwlen = "";
    public boolean hideidentities = false;

    public String savesitestopersonal="";
    public String[] savesitestopersonalobj=null;
    public boolean disableoffline = false;

	public boolean IS_MCAFEE = false;
	public boolean IS_AOL = false;

    public String allowmasterpasswordsave = "1";
	public String logoffclosebrowser = "0";
	public String logoffidle = "0";
	public String logofflock = "0";
	public String logoffscreen = "0";
	public String logoffshutdown = "0";

	long last_poll = 0L;
	private Random random = null;
	public boolean enable_logging = false;
	public String log = "";

    public static int parse_int(String s, int defaultval)
    {
   		if (s != null && s.length() > 0)
   		{
   			try
   			{
   				defaultval = Integer.parseInt(s);
   			}
   			catch (NumberFormatException nfe)
   			{
   			}
   		}

   		return defaultval;
    }

   	protected DefaultPreferences defaultPreferences = new DefaultPreferences()
   	{
		public final void populate()
		{

		}

		public final String getpref(String name)
   		{
   			return "";
   		}

		public final boolean haspref(String name)
		{
			return false;
		}

		public final boolean showpref(String name)
		{
			return true;
		}
	};

   	public abstract static class DefaultPreferences
   	{
   		protected Hashtable defaultPrefs = new Hashtable();
   		protected Hashtable hiddenPrefs = new Hashtable();

   		public DefaultPreferences()
   		{
   			populate();
   		}

   		protected abstract void populate();

   		protected void addhiddenpref(String name, String defaultpref)
   		{
   			addpref(name, defaultpref, true);
   		}

   		protected void addpref(String name, String defaultpref)
   		{
   			addpref(name, defaultpref, false);
   		}

   		public String getpref(String name)
   		{
   			String pref = "";

   			if (haspref(name))
   				pref = (String) defaultPrefs.get(name);

   			return pref;
   		}

   		public boolean haspref(String name)
   		{
   			return defaultPrefs.containsKey(name);
   		}

   		public boolean showpref(String name)
   		{
   			return !hiddenPrefs.containsKey(name);
   		}

   		protected void addpref(String name, String defaultpref, boolean hidden)
   		{
   			defaultPrefs.put(name, defaultpref);

   			if (hidden)
   				hiddenPrefs.put(name, "");
   		}


   	}

	protected static String pwkey1 = "YOUR_PWKEY1_HERE";
	protected static String pwkey2 = "YOUR_PWKEY2_HERE";
	protected String token;
	
	private int applyUrlRule(Vector<LPAccount> accounts,
			LPURLRule rule,
			LPURL purl,
			Vector<LPAccount> urlRuleCandidates) {
		//check for path case insensitive mode
		String pathToMatch = purl.path;
		if ( rule.isCaseInsensitive() )
			pathToMatch = pathToMatch.toLowerCase();

		//  account path depth >= rule path depth
		int rulePathDepth = rule.getPurl().path.split("/").length - 1;
		boolean foundMatch = false;
		for ( LPAccount acct : accounts ) {
			// see how deep matches are on the path
			if (rule.isCaseInsensitive()) {
				acct.pathlevelmatch = 0;
				String[] jPath = pathToMatch.split("/");
				String accountUrl = parse_url(acct.url.toLowerCase()).path;
				
				String[] aPath = accountUrl.split("/");
				int aPathSize = aPath.length;
				int jPathSize = jPath.length;
				for (int i = 1; i < jPathSize && i < aPathSize; i++) {
					String jp = jPath[i];
					String ap = aPath[i];
					if (aPathSize > i
							&& !jp.isEmpty()
							&& !ap.isEmpty()
							&& ap.equals(jp)) {
						acct.pathlevelmatch += 1;
					} else {
						break;
					}
				}
			}
		
			//for url rules, we don't need path match for those without a path
			if ( rulePathDepth != 0
					&& acct.pathlevelmatch < rulePathDepth )
				continue;

			// an exact host or port rule restricts the result to the candidates, even when none is found
			if ( rule.isExactHost() || rule.isExactPort() )
				foundMatch = true;

			if ( (acct.servermatch || !rule.isExactHost())
					&& (acct.portmatch || !rule.isExactPort()) ) {
				urlRuleCandidates.add(acct);
				foundMatch = true;
			}
		}
		return ( foundMatch ? urlRuleCandidates.size(): accounts.size() );
	}
	
	private boolean pathMatches(LPURL purl, LPURLRule rule) {
		if ( purl == null
				|| purl.path == null
				|| rule == null )
			return false;

		initUrlInRuleIfNecessary(rule);

		String pathToMatch = rule.getPurl().path;
		String myPath = purl.path;
		if ( rule.isCaseInsensitive() ) {
			pathToMatch = pathToMatch.toLowerCase();
			myPath = myPath.toLowerCase();
		}
			
		return ( pathToMatch != null
				&& myPath.startsWith(pathToMatch));
	}

	private boolean hostMatches(LPURL purl, LPURLRule rule) {
		if ( purl == null
				|| rule == null )
			return false;
		
		initUrlInRuleIfNecessary(rule);

		String myHost = purl.host;
		if ( rule.isCaseInsensitive() )
			myHost = myHost.toLowerCase();
		
		return ( !rule.isExactHost()
				|| myHost.equals(rule.getPurl().host)
				|| myHost.contains(String.format(".%s", rule.getPurl().host)) );
	}

	private void initUrlInRuleIfNecessary(LPURLRule rule) {
		if ( rule.getTld() == null
				|| rule.getTld().isEmpty() ) {
			
			//set the tld
			rule.setTld(gettld_url(rule.getUrl()));
			
			//set the purl
			rule.setPurl(parse_url(rule.getUrl()));
		}
	}
	
	//re-encrypts the "value" of each encryptable field, decrypting it with from_cow_key and encrypting it with the current key.
	//returns false if a value cannot be decrypted or re-encrypted; fields handled before the error keep their new value.
	private boolean processAutoPushFields(LPShareeAutoPush lpa, ArrayList<HashMap<String, String>> fieldsList, String from_cow_key){
	    final List<String> encryptedFields = Arrays.asList("text","email", "tel", "password", "textarea", "hidden");
		for(int i = 0; i < fieldsList.size(); i++){
			HashMap<String,String> fields = fieldsList.get(i);
			String type=fields.get("type");
			String oldvalue=fields.get("value");
			if(oldvalue==null || encryptedFields.indexOf(type)==-1){
				continue;
			}

			String oldvalue_dec=lpdec(oldvalue,false, from_cow_key);

			//no point in continuing if the decrypt fails
			if(oldvalue.length()>0 && oldvalue_dec.length()==0){
				log("could not process shareeautopush for aid="+lpa.aid+"; unable to decrypt oldvalue");
				return false;
			}
			//do the encryption
			String newvalue=lpenc(oldvalue_dec,false);
			if(oldvalue_dec.length()>0 && newvalue.length()==0){
				log("could not process shareeautopush for aid="+lpa.aid+"; unable to reencrypt newvalue");
				return false;
			}
			fields.put("value", newvalue);
		}
		return true;
	}
}
