/*
 * Holds the platform-neutral core of a password-vault client. A concrete subclass, reached through
 * the static instance field, supplies storage, crypto primitives, networking and UI through the
 * abstract methods. This class parses the tagged binary vault format into parse_mobile_values,
 * writes the same format back through rewritelocalfile, and ranks stored accounts against page
 * URLs and URL rules. It also generates the JavaScript that fills, submits and captures web forms.
 * Account state lives in public Vector fields guarded by LPLock, and encrypted values pass through
 * lpdec/lpenc, which use the static local_key by default. Generated scripts report back through
 * the nested JavaScript interface class, which checks a submitted form against the vault before
 * offering to save it.
 */
package com.dranenix;
import android.webkit.JavascriptInterface;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Leaves storage, dialogs, requests, string lookup and the two-argument lpenc/lpdec abstract. Many
 * optional hooks (rsa_*, handle_aid_*, login_status and similar) are empty or return a fixed value
 * here, so a subclass only overrides what its platform supports.
 */
public abstract class LPCommon
{
	/**
	 * Most methods reach shared state through this static handle rather than through this, for
	 * example LPCommon.instance.gettld_url in the has_never_* methods and in getMatchingSites.
	 * Work done on any other LPCommon object therefore still reads the lists and flags of the
	 * object stored here.
	 */
	public static LPCommon instance;
	public static String partnername;

	/**
	 * Locale codes with an empty entry 0; the order differs from languagevalues2, so an index into
	 * one array does not carry over to the other.
	 */
	public static String[] languagevalues = { "", "af_ZA", "ar_SA", "ar_EG", "az_AZ", "bg_BG", "bs_BA", "ca_ES", "cs_CZ", "da_DK", "de_DE", "el_GR", "en_US", "en_GB", "eo_US", "es_ES", "es_MX", "et_EE", "fa_IR", "fi_FI", "fr_FR", "fr_CA", "gl_ES", "he_IL", "hr_HR", "hu_HU", "id_ID", "is_IS", "it_IT", "ja_JP", "ka_GE", "ko_KR", "lt_LT", "lv_LV", "mg_MG", "mk_MK", "ms_MY", "nl_NL", "no_NO", "pl_PL", "pt_PT", "pt_BR", "ro_RO", "ru_RU", "sk_SK", "sl_SI", "sq_AL", "sr_YU", "sv_SE", "ta_IN", "th_TH", "tl_PH", "tr_TR", "uk_UA", "ur_PK", "vi_VN", "zh_CN", "zh_TW" };
	/**
	 * Index-aligned with languagenames2: entry i of both arrays names the same language, ordered
	 * by English name, with an empty entry 0. For example, index 15 is en_US in this array and
	 * English in the names array.
	 */
	public static String[] languagevalues2 = { "", "af_ZA", "sq_AL", "ar_SA", "ar_EG", "az_AZ", "bs_BA", "bg_BG", "ca_ES", "zh_CN", "zh_TW", "hr_HR", "cs_CZ", "da_DK", "nl_NL", "en_US", "en_GB", "eo_US", "et_EE", "fi_FI", "fr_FR", "fr_CA", "gl_ES", "ka_GE", "de_DE", "el_GR", "he_IL", "hu_HU", "is_IS", "id_ID", "it_IT", "ja_JP", "ko_KR", "lv_LV", "lt_LT", "mk_MK", "mg_MG", "ms_MY", "nb_NO", "nn_NO", "fa_IR", "pl_PL", "pt_PT", "pt_BR", "ro_RO", "ru_RU", "sr_RS", "sk_SK", "sl_SI", "es_ES", "es_MX", "sv_SE", "tl_PH", "ta_IN", "th_TH", "tr_TR", "uk_UA", "ur_PK", "vi_VN" };
	public static String[] languagenames2 = { "", "Afrikaans", "Albanian", "Arabic", "Arabic (Egypt)", "Azerbaijani", "Bosnian", "Bulgarian", "Catalan", "Chinese (Simplified)", "Chinese (Traditional)", "Croatian", "Czech", "Danish", "Dutch", "English", "English (United Kingdom)", "Esperanto", "Estonian", "Finnish", "French", "French (Canada)", "Galician", "Georgian", "German", "Greek", "Hebrew", "Hungarian", "Icelandic", "Indonesian", "Italian", "Japanese", "Korean", "Latvian", "Lithuanian", "Macedonian", "Malagasy", "Malay", "Norwegian", "Norwegian Nynorsk", "Persian", "Polish", "Portuguese", "Portuguese (Brazilian)", "Romanian", "Russian", "Serbian", "Slovak", "Slovenian", "Spanish", "Spanish (Mexico)", "Swedish", "Tagalog", "Tamil", "Thai", "Turkish", "Ukrainian", "Urdu", "Vietnamese" };
	/**
	 * Sixteen built-in note types, index-aligned with notetypetranslations_builtin and with the
	 * sixteen field lists that getSNTemplates builds. For example, index 2 is Credit Card,
	 * creditcard, and the list holding Name on Card through Notes.
	 */
	public static String[] notetypes_builtin = { "Generic", "Bank Account", "Credit Card", "Database", "Driver's License", "Email Account", "Health Insurance", "Instant Messenger", "Insurance", "Membership", "Passport", "Server", "Social Security", "Software License", "SSH Key", "Wi-Fi Password" };
	public static String[] notetypetranslations_builtin = { "generic", "bankaccount", "creditcard", "database2", "driverslicense", "emailaccount", "healthinsurance", "instantmessenger", "insurance", "membership", "passport", "server2", "socialsecurity", "softwarelicense", "sshkey", "wifipassword" };

	/**
	 * Ten mebibytes: 10 * 1024 * 1024 = 10,485,760 bytes.
	 */
	public final static int MAXATTACH = 10*1024*1024;

	/**
	 * Same values that the seven-argument getMatchingSites switches on: -10 matches by domain or
	 * an equivalent domain, -11 keeps one account per folder, and -12 keeps the accounts of the
	 * folder named in match_arg.
	 */
	public final static int TYPE_MATCHING = -10;
	public final static int TYPE_GROUPS   = -11;
	public final static int TYPE_SINGLEGROUP = -12;

	public String wxsessid;
	public String uid;
	public String trialexp;

	/**
	 * Static, so every instance shares one key. lpdec/lpenc with an explicit key compare that key
	 * against this one, compare_local_key checks a derived key against it, and make_lp_hash feeds
	 * it to PBKDF2. decrypt_private_key also uses its first 16 characters.
	 */
	protected static String local_key;

	/**
	 * Lowercase digits, so bytes2hex and bin2hex always produce lowercase hex.
	 */
	private static final char[] hexes = "0123456789abcdef".toCharArray();


	/**
	 * A secure-note field description. The constructor takes the type first and the name second,
	 * the reverse of the field order below.
	 */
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

	/**
	 * Appends every element of f to v in array order; v is the caller's Vector and is changed in
	 * place.
	 */
	public static void add_snfields_to_vector(Vector v, SNField[] f)
	{
		for (int i = 0; i < f.length; i++)
			v.addElement(f[i]);
	}
	/**
	 * Null until the first getSNTemplates call; after that the same Vector is returned on every
	 * call.
	 */
	public static Vector sntemplates = null;
	/**
	 * Builds sixteen field lists once, in the order of notetypes_builtin, so a note type's index
	 * selects its template. Each element is itself a Vector of SNField; "textarea", "text", "date"
	 * and "datemoyr" are the only field types used.
	 */
	public static Vector getSNTemplates()
	{
		if (sntemplates == null)
		{
			// Each following line appends an empty Vector and then fills it through lastElement(),
			// so the append order alone fixes which index a template gets.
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

	/**
	 * Rebuilt by every parse_mobile from EQDN records. It maps each domain to its group id and
	 * each group id back to one domain; compare_tlds and getMatchingSites use it to treat
	 * different domains as the same site.
	 */
	public Hashtable equiv_domains=null;
	/**
	 * Stays null until gettld_url calls init_tlds; gettld_url reads it to decide how many host
	 * labels form the registrable domain.
	 */
	public Hashtable all_tlds=null;
	public Hashtable lpdeccache = new Hashtable();

	public boolean improve = true;
	/**
	 * Guards the account, share, identity and pending-share Vectors. Methods that change or walk
	 * those lists synchronize on it, and the background rewrite holds it for the whole file write.
	 */
	public Object LPLock = new Object();

	public String URLPrefix2Override=null;
	public String URLPollServerPrefix;
	public String URLLogLoginPrefix;

	/**
	 * Base that request URLs are built from (getacctsurl, loglogin.php, api.php and others).
	 * load_urlprefix2 can replace it with a saved server that passes its suffix check.
	 */
	public String URLPrefix2 = "https://android.identity.obdator.com/";
	public String version = "";
    public String cid;
    public String username;
    public String lastchallengets;
    public String curriid;
    /**
     * The identity whose aid, appaid and ffid tables filter what check_ident_* accept; null lets
     * every id through.
     */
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

	/**
	 * reset_account_data sets it to -1; makerequestloc reports it plus one in its locally built
	 * replies.
	 */
	public int accts_version;
	public int bigicons_version;
	public int googleauth_fail_count;
	public int securityquestion_fail_count;

	public Vector<SecureNoteTemplate> secureNoteTemplates;
	public Vector loginMessages;

    public String redemption_error;
    public String redemption_status;

    /**
     * The five never lists and the five only lists below are replaced by parse_mobile and filled
     * from NEVR records with op codes 0, 1, 2, 3, 6 and 10000, 10001, 10002, 10003, 10006 in the
     * order they are declared. rewritelocalfile writes them back with the same codes.
     */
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
	/**
	 * Highest numeric id seen in the parsed vault; update_maxid_if raises it and get_new_id
	 * increments it before use, so locally assigned ids stay above every parsed id.
	 */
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
    /**
     * Null means no MODL record was seen; rewritelocalfile only writes MODL when it is set.
     */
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
    /**
     * -1 means not yet known, which makes get_key_iterations fall back to the per-user "iter" pref
     * and then to DEFAULT_KEY_ITERATIONS. set_key_iterations stores both the field and that pref.
     */
    protected int iterations=-1;
    /**
     * utf8_string UTF-8 encodes key material only while g_fixpbkdf2 is true and g_oldpbkdf2 is
     * false. compare_local_key flips g_oldpbkdf2 for one retry.
     */
    public boolean g_fixpbkdf2=true;
    public boolean g_oldpbkdf2=false;

    public static int DEFAULT_KEY_ITERATIONS = 5000;

    public String noexport="0";
    public String  sitepwlen = "";
    public boolean hideidentities = false;

    /**
     * Comma-separated list of registrable domains from the PREF record; savesitestopersonalobj
     * holds the split array, or null when the list is empty.
     */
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

	/**
	 * Time in milliseconds of the last poll_server request, used for its 10-second throttle.
	 */
	long last_poll = 0L;
	/**
	 * Created lazily as a SecureRandom by either get_random overload.
	 */
	private Random random = null;
	public boolean enable_logging = false;
	/**
	 * In-memory log, only appended to while enable_logging is true; log() trims it to the last
	 * 10,000 characters once it passes 20,000.
	 */
	public String log = "";

    /**
     * Returns defaultval for null, empty or non-numeric input. For example, "12" gives 12, while
     * "x" and "" give defaultval.
     */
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

   	/**
   	 * Default used until setDefaultPreferences installs another. Its final overrides report no
   	 * defaults and hide nothing, so the inherited tables are never consulted.
   	 */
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

   	/**
   	 * Holds default preference values and the names of hidden preferences; a subclass fills both
   	 * tables in populate().
   	 */
   	public abstract static class DefaultPreferences
   	{
   		protected Hashtable defaultPrefs = new Hashtable();
   		protected Hashtable hiddenPrefs = new Hashtable();

   		/**
   		 * populate() runs from this constructor. The two tables are already built because field
   		 * initializers run before the constructor body, but fields declared in a subclass are not
   		 * yet set at that point.
   		 */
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

   		/**
   		 * Returns "" for unknown names rather than null.
   		 */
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

   		/**
   		 * A later add of the same name overwrites the default. A hidden entry is only ever added,
   		 * so once hidden, a name stays hidden even if re-added as visible.
   		 */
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
	
	/**
	 * Filters accounts with one matched rule and returns the count the caller compares across
	 * rules. Rule path depth is the number of segments: "/a/b" splits into "", "a", "b", giving
	 * depth 2, while "" gives 0 and so no path requirement. Accounts with fewer matching leading
	 * path levels than the depth are skipped. The rest become candidates when they satisfy the
	 * rule's exact-host and exact-port demands. The return is the candidate count once an exact
	 * rule or any candidate was seen, otherwise the full size, which the caller treats as no
	 * improvement.
	 */
	private int applyUrlRule(Vector<LPAccount> accounts,
			LPURLRule rule,
			LPURL purl,
			Vector<LPAccount> urlRuleCandidates) {
		//check for path case insensitive mode
		String pathToMatch = purl.path;
		// Lowercased once here so that the per-account comparison below can compare the page path
		// with a lowercased account path.
		if ( rule.isCaseInsensitive() )
			pathToMatch = pathToMatch.toLowerCase();

		//  account path depth >= rule path depth
		int rulePathDepth = rule.getPurl().path.split("/").length - 1;
		boolean foundMatch = false;
		for ( LPAccount acct : accounts ) {
			// see how deep matches are on the path
			if (rule.isCaseInsensitive()) {
				// Only case-insensitive rules recompute pathlevelmatch here; for other rules the
				// value set earlier by reorderOnURL is used unchanged.
				acct.pathlevelmatch = 0;
				String[] jPath = pathToMatch.split("/");
				String accountUrl = parse_url(acct.url.toLowerCase()).path;
				
				String[] aPath = accountUrl.split("/");
				int aPathSize = aPath.length;
				int jPathSize = jPath.length;
				// Index 0 is the empty string before the leading slash, so counting starts at 1.
				// It stops at the first differing or empty segment: "/a/b/c" against "/a/b/d"
				// gives 2.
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

			// servermatch and portmatch are the values reorderOnURL stored for the current page.
			if ( (acct.servermatch || !rule.isExactHost())
					&& (acct.portmatch || !rule.isExactPort()) ) {
				urlRuleCandidates.add(acct);
				foundMatch = true;
			}
		}
		// For example, three accounts with an exact-host rule where only one shares the page's
		// host returns 1, which beats the caller's starting score of 3.
		return ( foundMatch ? urlRuleCandidates.size(): accounts.size() );
	}
	
	/**
	 * An empty rule path is a prefix of every path, so it matches everything. The rule is
	 * initialised first because its parsed URL is filled lazily.
	 */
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

	/**
	 * A rule without exact host always matches. An exact-host rule needs the page host to equal
	 * the rule host or to contain "." plus it; for rule host "example.com", page host
	 * "login.example.com" matches.
	 */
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

	/**
	 * Fills the rule's tld and parsed URL on first use, keyed off an empty tld. Rules read from
	 * URUL records only carry the URL, so every path here runs through this first.
	 */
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
	    // Only these input types hold encrypted values; other types such as checkbox and
	    // select-one are left as they are.
	    final List<String> encryptedFields = Arrays.asList("text","email", "tel", "password", "textarea", "hidden");
		for(int i = 0; i < fieldsList.size(); i++){
			HashMap<String,String> fields = fieldsList.get(i);
			String type=fields.get("type");
			String oldvalue=fields.get("value");
			// Fields without a value, or of a type outside the list, are skipped rather than
			// treated as errors.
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
			// The field map is changed in place, so push.fields carries the new ciphertext when
			// processAutoPushes copies it into the request.
			fields.put("value", newvalue);
		}
		return true;
	}

	public void clear_log()
	{
		log = "";
	}

	/**
	 * True when the accounts URL built from URLPrefix2 contains "adminoverride="; parse_mobile
	 * then skips its username check.
	 */
	public boolean adminoverride()
	{
		return getacctsurl().indexOf("adminoverride=")!=-1;
	}

	
	public void alert(String msg)
	{
		alert(msg,false);
	}

	public boolean confirm(String msg)
	{
		return confirm(msg,false);
	}

	/**
	 * Messages form a queue: new ones go to the end, get_first_login_message shows index 0, and
	 * remove_first_login_message drops it. Each change refreshes the tree.
	 */
	public void add_login_message(String title, String text, String url){
		if(loginMessages == null){
			loginMessages = new Vector<LoginMessage>();
		}
		LoginMessage m = new LoginMessage(title, text, url);
		loginMessages.addElement(m);
		update_tree(true);
	}

	
	/**
	 * Formats the zone's raw offset as sign, hours, colon, minutes, comma, DST flag. For example,
	 * -5 hours is -18,000,000 ms. That gives tzh = 300 minutes and tzm = 5 hours, so tzmm is "00"
	 * and the result is "-05:00,1" for a zone that observes DST. A zero offset gets no sign:
	 * "00:00,0".
	 */
	public String convert_timezone(TimeZone tz){
		int tzo = tz.getRawOffset();
		// Despite the names, tzh holds total minutes and tzm holds whole hours, while tzmm is the
		// minute remainder.
		int tzh = (int)Math.floor(Math.abs(tzo)/60000);
		int tzm = (int)Math.floor(tzh/60);
		String tzmm = Integer.toString(tzh%60);
		if(tzmm.length()==1){
			tzmm = "0"+tzmm;
		}
		String tzf = Integer.toString(tzm)+":"+tzmm;
		// A one-digit hour gives a 4-character string such as "5:00", which is padded to "05:00".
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

	/**
	 * Returns a fresh copy of the substring; start and end are char offsets and throw
	 * StringIndexOutOfBoundsException when out of range, which parse_mobile catches.
	 */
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

	
	/**
	 * Each char is taken as one byte through ISO-8859-1, which matches strings built by hex2bin
	 * and utf8_encode. A char above 0xFF becomes '?' (0x3F) before hexing. Null gives "".
	 */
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

			
	/**
	 * Masking after the shift handles negative bytes: byte -1 (0xFF) gives (b >> 4) & 0xf = 15 and
	 * b & 0xf = 15, so "ff". Output is always twice the input length.
	 */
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

	/**
	 * Derives the key for the given credentials and compares it with local_key. When that fails
	 * and either credential has a non-ASCII character, one retry runs with g_oldpbkdf2 set. That
	 * makes utf8_string skip UTF-8 encoding, so keys derived by the older scheme still match. The
	 * flag is restored before returning.
	 */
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

	/**
	 * True when any char of the username or password is above 0x7F, the only case where UTF-8
	 * encoding changes the PBKDF2 input. A null argument counts as ASCII.
	 */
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

	/**
	 * Narrows a ranked account list with the URL rules that share the page's registrable domain.
	 * Rules whose path prefixes the page path and whose host test passes are matched; the rest of
	 * that domain are unmatched. With any matched rule, the single rule leaving the fewest
	 * accounts wins, provided that is fewer than the input. With only unmatched rules, each one in
	 * turn removes the accounts it covers. An empty input or no rule for the domain returns the
	 * input unchanged.
	 */
	public Vector checkUrlRules(Vector<LPAccount> accounts, String url) {
		if (accounts.size() == 0) {
			return accounts;
		}
		LPURL purl = parse_url(url);

		Vector<LPURLRule> matchedRules = new Vector<LPURLRule>();
		Vector<LPURLRule> unMatchedRules = new Vector<LPURLRule>();

 		for(LPURLRule rule : urlRules) {
 			// Initialised before the tld comparison, because a rule's tld is empty until this call
 			// fills it.
 			initUrlInRuleIfNecessary(rule);

 			// Only evaluate rules that match the provided URL's top level domain
 			if (gettld_url(url).equals(rule.getTld())) {

				// Path is tested before host; a rule whose path does not prefix the page path is
				// unmatched whatever its host.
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

			// Matched rules take precedence: when there are any, the unmatched list is ignored
			// entirely.
			if (matchedRules.size() > 0) {

				Vector<LPAccount> bestResult = new Vector<LPAccount>();
				// Starting at the full size means a rule must strictly reduce the list to be
				// chosen; ties keep the earlier rule.
				int bestScore = accounts.size();

				for(LPURLRule rule : matchedRules) {
					Vector<LPAccount> result = new Vector<LPAccount>();
					int score = applyUrlRule(accounts, rule, purl, result);

					if (score < bestScore) {
						bestScore = score;
						bestResult = result;
					}
				}

				// bestResult is only taken when some rule scored below the input size, so an
				// all-tied run returns the accounts unchanged.
				if (bestScore < accounts.size()) {
					accounts = bestResult;
				}
			} else {
				// Each removal works on the previous result, so several unmatched rules remove
				// cumulatively.
				for(LPURLRule rule : unMatchedRules) {
					accounts = removeUrlRule(accounts, rule, purl);
				}
			}
		}
		// END logic to figure out which matched ruleset gives the fewest amount of accounts

		return accounts;
	}

	/**
	 * Returns a new Vector of the accounts that survive one rule the page did not match. Accounts
	 * outside the rule's path, or under any path when the rule path is empty, are tested further.
	 * An account under the path is kept only when the rule demands an exact host that differs from
	 * the page host, or an exact port that differs from the page port. When the rule demands
	 * neither, every account under its path is removed.
	 */
	private Vector removeUrlRule(Vector<LPAccount> accounts, LPURLRule rule, LPURL purl) {
		Vector<LPAccount> result = new Vector<LPAccount>();
		for (LPAccount acct: accounts) {

// -------- BEGIN URL MATCHING COPY/PASTA ------------------------------------
			String accountUrl = acct.url;

			if (rule.isCaseInsensitive()) {
				accountUrl = accountUrl.toLowerCase();
			}

			// Account URLs are parsed again here, unlike reorderOnURL, which caches the parse in
			// parsed_url.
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
		
		// Query, then ';' parameters, then fragment are cut in this order, each from the remaining
		// string.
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
		// sl keeps the scheme exactly as written, which matters for get_default_port below.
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

	
	/**
	 * Uses the static instance for both the dialog and the upgrade call; nothing happens when the
	 * user declines.
	 */
	public void askupgrade()
	{
		if(instance.confirm(instance.gs("confirmupgrade")))
		{
			instance.upgrade();
		}		
	}

	
	/**
	 * Adds an aid to the current identity, keeping the comma list and the lookup table in step.
	 * For example, aids "" plus "5" gives "5", and then plus "7" gives "5,7". With no current
	 * identity nothing is recorded.
	 */
	public void add_ident_aid(String newAid)
	{		
		synchronized (LPLock)
		{
			if(currlpi!=null)
			{
				// The table is built lazily from the comma lists the first time it is needed.
				if(currlpi.aidtable==null)
					init_ident_tables(currlpi);
				if(!currlpi.aids.equals(""))
					currlpi.aids=currlpi.aids+",";
				currlpi.aids=currlpi.aids+newAid;
				currlpi.aidtable.put(newAid,"");
			}			
		}
	}

	
	/**
	 * True when there is no current identity, so every account is visible; otherwise true only for
	 * aids in the identity's table.
	 */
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

	
	/**
	 * Same bookkeeping as add_ident_aid for application-account ids, using the appaids list and
	 * table.
	 */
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

	
	/**
	 * Same rule as check_ident_aid for application-account ids: no current identity admits all of
	 * them.
	 */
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

	/**
	 * Same bookkeeping as add_ident_aid for form-fill ids, using the ffids list and table.
	 */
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

	
	/**
	 * Same rule as check_ident_aid for form-fill ids: no current identity admits all of them.
	 */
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

	
	/**
	 * Non-forced check: check_attach(false) only fetches when the local copy is missing or older
	 * than attachversion.
	 */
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
			// "delete" is compared against every diff value, so a stored attachment whose data is
			// exactly that string cannot be kept.
			if(diffs.get(key).equals("delete"))
			{
				attaches.remove(key);
				continue;
			}
			attaches.put(key,diffs.get(key));
		}
	}

	/**
	 * Needs a non-empty pending list, a local key and a decryptable private key, in that order;
	 * each missing piece logs and returns without touching the pushes.
	 */
	public void acceptAutoPushes(){
		if(LPShareeAutoPushes==null||LPShareeAutoPushes.size()==0)
			return;
		
		if (local_key == null || local_key.length()==0){
			log("can not accept shareeautopushes; local key is empty");
			return;
		}
		
		// decrypt_private_key only decrypts when privatekey is still null, so repeated calls reuse
		// the first result.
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

	
	/**
	 * Comparator for ranking matches; negative puts acc1 first. Keys in order: generated-password
	 * accounts last, then realm match, exact URL match, deeper path match (only when both match
	 * server and port), server-and-port match, server match, favourites, newer last_touch, and
	 * lowercase name.
	 */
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
		// An unparsable or null last_touch counts as 0, so such accounts sort after any that have
		// a time.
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

	/**
	 * Moving within the personal vault, or within one shared folder, is allowed. Moving out of a
	 * shared folder, or from one shared folder to another, alerts and returns false. Moving from
	 * personal into a folder is allowed here; moveIntoSharedFolder handles that.
	 */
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

	/**
	 * Alerts and returns false only for a read-only shared folder; personal groups are always
	 * writable.
	 */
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

	
	/**
	 * Fills pushData with the re-encryptions needed to push one account to new sharees and
	 * sharers. Each new public key gets a fresh 64-hex-digit key (32 bytes after hex2bin),
	 * RSA-encrypted with that public key and sent hex-encoded. Name, group, username, password,
	 * extra, field values, other-field values and modified values are each encrypted under that
	 * key. Keys follow sharee<i>..., sharer<i>... and valueenc<j>. Any failed encryption logs and
	 * returns false, leaving what was already put in pushData.
	 */
	public boolean createShareeAutoPushesResponse(LPAccount acct, Hashtable pushData, HashMap<String, String> modifiedValues, 
		HashMap<String, String> newSharerPublicKeys, HashMap<String, String> newShareePublicKeys, 
		HashMap<String, String> fieldValues, HashMap<String, String> otherFieldValues)
	{
		String accountsharekey;
		String sharekeyhex;
		String sharekeybin;
		String sharekeyhexenc;

		if (acct == null || pushData == null)
		{
			log("can not create autopushes response; invalid parameter");
			return false;
		}
		
		accountsharekey=sharekey(acct);
		
		String valueenc;
		
		instance.log("create shareeautopushes response");
		
		// Counts are written first; the receiver reads numencf, numenocf and numvalueenc to know
		// how many indexed entries follow.
		pushData.put("numencf", String.valueOf(fieldValues.size()));
		pushData.put("numenocf", String.valueOf(otherFieldValues.size()));		
		pushData.put("numvalueenc", String.valueOf(modifiedValues.size()));

		Iterator iter = modifiedValues.entrySet().iterator();

		int i = 0;
		while (iter.hasNext()) 
		{
			Map.Entry pairs = (Map.Entry)iter.next();
			valueenc = (String)pairs.getValue();
			// These top-level valueenc<i> copies use the user's own key, unlike the per-sharee
			// copies below.
			valueenc=lpenc(valueenc,false);
			pushData.put("valueenc" + i++, valueenc);			
		}
		
		if(newShareePublicKeys.size() > 0)
		{
			pushData.put("numsharees",String.valueOf(newShareePublicKeys.size()));
			
			log("received sharee publickeys numsharees="+newShareePublicKeys.size());			
			
			String rsapublickey;		

			i = 0;
			iter = newShareePublicKeys.entrySet().iterator();

			while (iter.hasNext()) 
			{
				Map.Entry pairs = (Map.Entry)iter.next();

				String shareeuid = (String)pairs.getKey();
				rsapublickey = (String)pairs.getValue();

				// A new random key per sharee, so no two recipients share key material.
				sharekeyhex=generate_hex(64);
				sharekeybin=hex2bin(sharekeyhex);
				
				sharekeyhexenc=rsa_encrypt_public(rsapublickey, sharekeyhex);
				
				// An empty RSA result aborts the whole response; no partial entry for this sharee
				// is written before the check.
				if(sharekeyhexenc == null || sharekeyhexenc.length() == 0)
				{
					log("rsa_encrypt failed for shareeuid="+shareeuid);	
					return false;
				}
															
				pushData.put("sharee" + i + "uid",shareeuid);
				pushData.put("sharee" + i + "sharekeyhexenc",bin2hex(sharekeyhexenc));
			
				log("reencrypt account data for index="+i);	
							
				HashMap accountValues = new HashMap();
				
				accountValues.put("name",acct.name);
				accountValues.put("grouping",acct.group);
				accountValues.put("username",acct.unencryptedUsername);
				// The sharee copy decrypts password and extra with the account's share key,
				// whereas the sharer branch below uses the default key.
				accountValues.put("password",lpdec(acct.password,true,accountsharekey));
				accountValues.put("extra",lpdec(acct.extra,true,accountsharekey));
				
				Iterator iter2 = accountValues.entrySet().iterator();
				while (iter2.hasNext())
				{
					Map.Entry pairs2 = (Map.Entry)iter2.next();
					String enc;
					// Null values are sent as "" instead of being encrypted, so the failure test
					// below only triggers for non-empty input.
					if(pairs2.getValue() == null)
						enc = "";
					else
						enc = lpenc((String)pairs2.getValue(),false,sharekeybin);
					if((pairs2.getValue() != null && ((String)pairs2.getValue()).length() > 0) && (enc == null || enc.length() == 0))
					{
						log("error AES encrypting aid=" + acct.aid + " for shareeuid" + shareeuid);
						return false;
					}
					pushData.put("sharee" + i + (String)pairs2.getKey(), enc);
				}	
				
				Iterator iter3 = fieldValues.entrySet().iterator();

				int i2 = 0;
			
				while (iter3.hasNext()) 
				{
					Map.Entry pairs3 = (Map.Entry)iter3.next();

					String fvalue = (String)pairs3.getValue();
					// Field values arrive encrypted with the default key and are decrypted before
					// re-encryption; modified values below arrive as plaintext and are encrypted
					// directly.
					fvalue=lpdec(fvalue,false);
					String fvalueenc = lpenc(fvalue,false,sharekeybin);
					if((fvalue != null && fvalue.length() > 0) && (fvalueenc == null || fvalueenc.length() == 0))
					{
						log("error AES encrypting field afid=" + (String)pairs3.getKey() + " aid=" + acct.aid + " for shareeuid" + shareeuid);
						return false;
					}
					// fafid<j> and fvalue<j> pairs keep the same j, so the receiver pairs each
					// field id with its value by index.
					pushData.put("sharee" + i + "fafid" + i2, pairs3.getKey());
					pushData.put("sharee" + i + "fvalue" + i2, fvalueenc);
		
					i2++;
				}		
				
				iter3 = otherFieldValues.entrySet().iterator();

				i2 = 0;
			
				while (iter3.hasNext()) 
				{
					Map.Entry pairs3 = (Map.Entry)iter3.next();

					String ofvalue = (String)pairs3.getValue();
					ofvalue=lpdec(ofvalue,false);
					String ofvalueenc = lpenc(ofvalue,false,sharekeybin);
					if((ofvalue != null && ofvalue.length() > 0) && (ofvalueenc == null || ofvalueenc.length() == 0))
					{
						log("error AES encrypting otherfield afid=" + (String)pairs3.getKey() + " aid=" + acct.aid + " for shareeuid" + shareeuid);
						return false;
					}
					pushData.put("sharee" + i + "ofafid" + i2, pairs3.getKey());
					pushData.put("sharee" + i + "ofvalue" + i2, ofvalueenc);
		
					i2++;
				}
				
				iter3 = modifiedValues.entrySet().iterator();

				i2 = 0;
			
				while (iter3.hasNext()) 
				{
					Map.Entry pairs3 = (Map.Entry)iter3.next();

					String newvalue = (String)pairs3.getValue();
					String newvalueenc = lpenc(newvalue,false,sharekeybin);
					if((newvalue != null && newvalue.length() > 0) && (newvalueenc == null || newvalueenc.length() == 0))
					{
						log("error AES encrypting newvalues " + (String)pairs3.getKey() + " aid=" + acct.aid + " for shareeuid" + shareeuid);
						return false;
					}
					pushData.put("sharee" + i + "valueenc" + i2, newvalueenc);
		
					i2++;
				}
				
				i++;
			}
		}
		
		// Mirrors the sharee branch with sharer<i> keys, restarting i at 0.
		if(newSharerPublicKeys.size() > 0)
		{
			pushData.put("numsharers",String.valueOf(newSharerPublicKeys.size()));
			
			log("received sharer publickeys numsharers="+newSharerPublicKeys.size());						

			i = 0;
			iter = newSharerPublicKeys.entrySet().iterator();
			
			String rsapublickey;

			while (iter.hasNext()) 
			{
				Map.Entry pairs = (Map.Entry)iter.next();

				String shareruid = (String)pairs.getKey();
				rsapublickey = (String)pairs.getValue();
			
				sharekeyhex=generate_hex(64);
				sharekeybin=hex2bin(sharekeyhex);
								
				sharekeyhexenc=rsa_encrypt_public(rsapublickey, sharekeyhex);
			
				if(sharekeyhexenc == null || sharekeyhexenc.length() == 0)
				{
					log("rsa_encrypt failed for shareruid="+shareruid);						
					return false;
				}
															
				pushData.put("sharer" + i + "uid",shareruid);
				pushData.put("sharer" + i + "sharekeyhexenc",bin2hex(sharekeyhexenc));
										
				HashMap accountValues = new HashMap();
				
				accountValues.put("name",acct.name);
				accountValues.put("grouping",acct.group);
				accountValues.put("username",acct.unencryptedUsername);
				accountValues.put("password",lpdec(acct.password,true));
				accountValues.put("extra",lpdec(acct.extra,true));
				
				Iterator iter2 = accountValues.entrySet().iterator();
				while (iter2.hasNext())
				{
					Map.Entry pairs2 = (Map.Entry)iter2.next();
					String enc = lpenc((String)pairs2.getValue(),false,sharekeybin);
					if((pairs2.getValue() != null && ((String)pairs2.getValue()).length() > 0) && (enc == null || enc.length() == 0))
					{
						log("error AES encrypting aid=" + acct.aid + " for shareruid" + shareruid);						
						return false;
					}
					pushData.put("sharer" + i + (String)pairs2.getKey(), enc);
				}

				Iterator iter3 = fieldValues.entrySet().iterator();

				int i2 = 0;
			
				while (iter3.hasNext()) 
				{
					Map.Entry pairs3 = (Map.Entry)iter3.next();

					String fvalue = (String)pairs3.getValue();
					fvalue=lpdec(fvalue,false);
					String fvalueenc = lpenc(fvalue,false,sharekeybin);
					if((fvalue != null && fvalue.length() > 0) && (fvalueenc == null || fvalueenc.length() == 0))
					{
						log("error AES encrypting field afid=" + (String)pairs3.getKey() + " aid=" + acct.aid + " for shareruid" + shareruid);						
						return false;
					}
					pushData.put("sharer" + i + "fafid" + i2, pairs3.getKey());
					pushData.put("sharer" + i + "fvalue" + i2, fvalueenc);
		
					i2++;
				}		
				
				iter3 = otherFieldValues.entrySet().iterator();

				i2 = 0;
			
				while (iter3.hasNext()) 
				{
					Map.Entry pairs3 = (Map.Entry)iter3.next();

					String ofvalue = (String)pairs3.getValue();
					ofvalue=lpdec(ofvalue,false);
					String ofvalueenc = lpenc(ofvalue,false,sharekeybin);
					if((ofvalue != null && ofvalue.length() > 0) && (ofvalueenc == null || ofvalueenc.length() == 0))
					{
						log("error AES encrypting otherfield afid=" + (String)pairs3.getKey() + " aid=" + acct.aid + " for shareruid" + shareruid);						
						return false;
					}
					pushData.put("sharer" + i + "ofafid" + i2, pairs3.getKey());
					pushData.put("sharer" + i + "ofvalue" + i2, ofvalueenc);
		
					i2++;
				}
								
				iter3 = modifiedValues.entrySet().iterator();

				i2 = 0;
			
				while (iter3.hasNext()) 
				{
					Map.Entry pairs3 = (Map.Entry)iter3.next();

					String newvalue = (String)pairs3.getValue();
					String newvalueenc = lpenc(newvalue,false,sharekeybin);
					if((newvalue != null && newvalue.length() > 0) && (newvalueenc == null || newvalueenc.length() == 0))
					{
						log("error AES encrypting newvalues " + (String)pairs3.getKey() + " aid=" + acct.aid + " for shareruid" + shareruid);						
						return false;
					}
					pushData.put("sharer" + i + "valueenc" + i2, newvalueenc);
		
					i2++;
				}
				
				i++;
			}
		}
		
		return true;
	}

			
	public String encodeForFill(String in)
	{
		// Both three-argument forms of encodeForFill end up here, so fill values are always plain
		// Base64 of the input.
		return Base64.encode(in);
	}

	
	/**
	 * Undoes crypto_base64_encode. A string starting with '!' and at least 17 chars long is split
	 * at its first '|', and the IV part and ciphertext part are decoded separately, then rejoined
	 * after '!'. Anything else, including null, is passed whole to Base64.decode.
	 */
	public String crypto_base64_decode(String in)
	{
		// fall back if format is incorrect
		if(in == null || in.length() < 17 || in.charAt(0) != '!')
			return Base64.decode(in);
	
		int last_pipe = in.indexOf('|');
		
		if(last_pipe == -1)
			return Base64.decode(in);

		return "!" + Base64.decode(in.substring(1,last_pipe)) + Base64.decode(in.substring(last_pipe+1));
	}

	
	/**
	 * CBC values ("!" + 16-char IV + ciphertext, see is_cbc) are encoded as "!" + Base64(IV) + "|"
	 * + Base64(ciphertext) so the decoder can split them again. Other values are encoded whole.
	 */
	public String crypto_base64_encode(String in)
	{
		if(is_cbc(in))
		{
			return "!" + Base64.encode(in.substring(1,17)) + "|" + Base64.encode(in.substring(17));
		}
		else
		{
			return Base64.encode(in);
		}
	}	

	
	/**
	 * Decrypts privatekeyenc once and caches it; a null result leaves privatekey null, so the next
	 * call tries again.
	 */
	public void decrypt_private_key()
	{
		if(privatekey == null)
			privatekey = decrypt_private_key(privatekeyenc);
	}

		
	/**
	 * Escapes text for a single- or double-quoted JavaScript string literal. Newline and CR become
	 * \n and \r. '%' becomes %25 unless is_dolphin() is true. Backslash, NUL, both quote kinds and
	 * char 26 get a backslash in front. For example, it's 50% becomes it\'s 50%25.
	 */
	public String escape(String inStr)
	{
		StringBuffer outStr=new StringBuffer();
		
		int tmpVal=inStr.length();
		
		for(int i=0;i<tmpVal;i++)
		{
			char c=inStr.charAt(i);
			
			if(c=='\n')
			{
				outStr.append("\\n");
				continue;
			}
			
			if(c=='\r')
			{
				outStr.append("\\r");
				continue;
			}

			if(c=='%' && !is_dolphin()) // %'s don't need to be escaped in dolphin
			{
				outStr.append("%25");
				continue;
			}

			if( c=='\\' || c=='\000' || c=='\'' || c=='"' || c==26 )
			{
				outStr.append("\\");
			}
						
			outStr.append(c);
		}
		
		return outStr.toString();
	}

    
    /**
     * Lowercases and drops every space; for example "John Doe" becomes "johndoe". Null becomes "".
     * Key derivation and share-user comparison both use this form.
     */
    public String fix_username(String username)
    {
	username=(username==null ? "" : username.toLowerCase());
	String r="";

	for(int i2=0;i2<username.length();i2++)
        {
           char c=username.charAt(i2);
           if(c!=' ')
    	      r+=c; 
        }
	
	return r;
    }

    
    public String fixurl(String inURL)
    {
    	String sep="://";
    	
    	int loc=inURL.indexOf(sep);
    	
    	if(loc!=-1 && loc<=10)
    		return inURL;
    	
    	return "http://"+inURL;
    }	

	
	/**
	 * len random lowercase hex digits; generate_hex(64) gives 32 bytes of key after hex2bin.
	 */
	public String generate_hex(int len)
	{
		StringBuilder b=new StringBuilder();
		
		for(int i=0;i<len;i++)
		{
		   b.append("0123456789abcdef".charAt(get_random(0,15)));
		}
		
		return b.toString();
	}

	
	/**
	 * Sixteen chars each in 0..255, i.e. 16 bytes in the one-char-per-byte form used by hex2bin
	 * and is_cbc.
	 */
	public String generate_iv()
	{
		String iv="";
		for (int i=1;i <= 16;i++)
		{
			iv+=(char)(get_random(0,255));
		}
		return iv;
	}

    /**
     * Non-pronounceable form of generate_password.
     */
    public String generate_password(int length,boolean use_uppercase,boolean use_lowercase,boolean use_digits,boolean use_symbols, int min_digits, boolean no_ambiguous, boolean require_each)
    {
    	return generate_password(length,use_uppercase,use_lowercase,use_digits,use_symbols, min_digits, no_ambiguous, require_each, false);
    }

    
    /**
     * Emits a call to lp_setvalue, so getSetValueFuncJS_raw must have been emitted earlier in the
     * same script. value is inserted as a JavaScript expression, not quoted, which lets callers
     * pass atob('...') or an already quoted literal.
     */
    String getCallSetValueJS_raw(String elementname, String type, String value, boolean checked, boolean shared)
    {
        return "lp_setvalue('" + escape(elementname) + "','" + escape(type) + "'," + value + "," + 
	        (checked ? "true" : "false") + ",".concat(shared ? "true" : "false") + ");";
    }

    
    /**
     * Wraps Base64 text in an atob call; the Base64 alphabet has no quote or backslash, so the
     * text needs no escaping.
     */
    public String getDecodeJS(String encodedData)
    {
    	return "atob('" + encodedData + "')";
    }

    
    public DefaultPreferences getDefaultPreferences()
    {
    	return defaultPreferences;
    }

    
    /**
     * Single-quoted, escaped JavaScript literal.
     */
    String getEscapedAndQuoted(String valueStr)
    {
	return "'" + escape(valueStr) + "'";
    }

    
    public String getFillAccountJS(LPAccount a)
    {
	    return getFillAccountJS(a, true);
    }

    /**
     * Builds the fill script without putting plaintext into the script source. Username and
     * password are Base64-encoded and decoded in the page with atob. The order is custom phase 1,
     * decode support, best-form fill, then per-field fills. fval and fval2 reach encodeForFill and
     * getDecodeJS, whose shown forms ignore them.
     */
    public String getFillAccountJS_encoded(LPAccount a, String fval, String fval2, boolean noDomainCheck)
    {
		String lp_username_field_value = getusernamefromacct(a);
        
        String lp_username_field_value_decoded = getDecodeJS(encodeForFill(lp_username_field_value, fval, fval2), fval, fval2);
        
		String lp_password_field_value = getpasswordfromacct(a);
        
        String lp_password_field_value_decoded = getDecodeJS(encodeForFill(lp_password_field_value, fval, fval2), fval, fval2);
        
		String js = "";

		String custom_js = a.custom_js;

		if (custom_js != null && custom_js.length() > 0)
		{
			js += prepareCustomJS_raw(a.custom_js, lp_username_field_value_decoded, lp_password_field_value_decoded, "1", false);
		}
		
		js += getDecodeSupportJS();
		js += getSetValueBestMatchJS_raw(lp_username_field_value_decoded, lp_password_field_value_decoded, is_shared(a), noDomainCheck, a.aid);
		js += getFillFieldsJS_encoded(a, fval, fval2);
		// Logging runs as soon as the script is built, whether or not the page later runs it.
		log_account_access(a);
		return js;
    }

       
    /**
     * Plain-text variant: each fillable field gets its own inline setter script with a quoted
     * literal. For text-like types the value is decrypted with the account's share key.
     * select-one, radio and checkbox values are stored unencrypted and used as is.
     */
    String getFillFieldsJS(LPAccount a)
    {
		int i=0;
		int fields = a.fields.size();

		String js = "";
		String custom_js = a.custom_js;
		boolean doing_custom_js = false;
		String lp_username_field_value = "";
		String lp_password_field_value = "";

		if (custom_js != null && custom_js.length() > 0)
		{
			doing_custom_js = true;
		}

		// Custom script phases 1 and 2 run before the fields and phase 3 after.
		// prepareCustomJS_raw only passes real credentials in phase 3, so earlier phases see empty
		// strings.
		if (doing_custom_js)
		{
			lp_username_field_value = getusernamefromacct(a);
			lp_password_field_value = getpasswordfromacct(a);
			js += prepareCustomJS(a.custom_js, lp_username_field_value, lp_password_field_value, "1", false);
			js += prepareCustomJS(a.custom_js, lp_username_field_value, lp_password_field_value, "2", false);
		}
		
		for (i=0;i< fields;i++)
		{
			LPField f = (LPField) a.fields.elementAt(i);

			if (f.type.equals("email") || f.type.equals("tel") || f.type.equals("text") || f.type.equals("password") || f.type.equals("textarea") ||
			    f.type.equals("hidden") || f.type.equals("select-one") || f.type.equals("radio") || f.type.equals("checkbox"))
			{
				String decrypted_value = f.value;
				if(!f.type.equals("select-one") && !f.type.equals("radio") && !f.type.equals("checkbox"))
					decrypted_value = utf8_decode(lpdec(f.value,true,sharekey(a)));
				js += getSetValueJS(f.name, f.type, decrypted_value, f.checked, is_shared(a));
			}				
		}
		
		if (doing_custom_js)
		{
			js += prepareCustomJS(a.custom_js, lp_username_field_value, lp_password_field_value, "3", true);
		}
		
		return js;
    }

    
    /**
     * Encoded variant of getFillFieldsJS: lp_setvalue is defined once and each field becomes a
     * short call. Text-like values are passed as atob('...') expressions.
     */
    String getFillFieldsJS_encoded(LPAccount a, String fval, String fval2)
    {
		int i=0;
		int fields = a.fields.size();
		
		String js = "";
		String custom_js = a.custom_js;
		boolean doing_custom_js = false;
		String lp_username_field_value = "";
		String lp_password_field_value = "";
		String lp_username_field_value_decoded = "";
		String lp_password_field_value_decoded = "";
		String lp_field_value = "";

		if (custom_js != null && custom_js.length() > 0)
		{
			doing_custom_js = true;
		}

		if (doing_custom_js)
		{
			lp_username_field_value = getusernamefromacct(a);
			
			// An empty username stays an empty raw string rather than atob('');
			// prepareCustomJS_raw replaces it with '' in phases 1 and 2 anyway.
			if(lp_username_field_value != null && lp_username_field_value.length() > 0)
			{
				lp_username_field_value_decoded = getDecodeJS(encodeForFill(lp_username_field_value, fval, fval2), fval, fval2);
			}
			else
			{
				lp_username_field_value_decoded = lp_username_field_value;
			}
			
			lp_password_field_value = getpasswordfromacct(a);
			
			if(lp_password_field_value != null && lp_password_field_value.length() > 0)
			{
				lp_password_field_value_decoded = getDecodeJS(encodeForFill(lp_password_field_value, fval, fval2), fval, fval2);
			}
			else
			{
				lp_password_field_value_decoded = lp_password_field_value;
			}
			
			js += prepareCustomJS_raw(a.custom_js, lp_username_field_value_decoded, lp_password_field_value_decoded, "1", false);
			js += prepareCustomJS_raw(a.custom_js, lp_username_field_value_decoded, lp_password_field_value_decoded, "2", false);
		}
		
		// lp_setvalue is only emitted when there is a field that needs it.
		if(fields > 0)
		{
			js += getSetValueFuncJS_raw();
			
			for (i=0;i< fields;i++)
			{
				LPField f = (LPField) a.fields.elementAt(i);

				if (f.type.equals("email") || f.type.equals("tel") || f.type.equals("text") || f.type.equals("password") || f.type.equals("textarea") ||
				    f.type.equals("hidden") || f.type.equals("select-one") || f.type.equals("radio") || f.type.equals("checkbox"))
				{
					// Non-secret types (select-one, radio, checkbox) use the stored value quoted;
					// every other accepted type is replaced by its decrypted, encoded form on the
					// next line.
					lp_field_value = getEscapedAndQuoted(f.value);
					if(!f.type.equals("select-one") && !f.type.equals("radio") && !f.type.equals("checkbox"))
						lp_field_value = getDecodeJS(encodeForFill(utf8_decode(lpdec(f.value,true,sharekey(a))), fval, fval2), fval, fval2);
					js += getCallSetValueJS_raw(f.name, f.type, lp_field_value, f.checked, is_shared(a));
				}				
			}
		}
		
		if (doing_custom_js)
		{
			js += prepareCustomJS_raw(a.custom_js, lp_username_field_value_decoded, lp_password_field_value_decoded, "3", true);
		}
		
		return js;
    }

   
    public String getFillFormsJS(LPFormFill formfill) 
    {
    	return getFillFormsJS(formfill, null); 
	}

    /**
     * Quotes the new password as a literal and hands it to the raw builder.
     */
    public String getFillPasswordChangeJS(String pword)
    {
    	return getFillPasswordChangeJS_raw(getEscapedAndQuoted(pword));
    }

    
    /**
     * Sets the new password into every password field of the best form except the current-password
     * field. It is searched with allownewpassword true, so forms with several password fields
     * qualify through their new or confirm field. pword must already be a JavaScript expression.
     */
    public String getFillPasswordChangeJS_raw(String pword)
    {
		String js = getFindBestFormJS(true);
		js += getSetFieldValueJS();

		js += "if (lp_bestform) {" +
				"  console.log('setting new password');" +
				"  for (var lp_j = 0; lp_j < lp_bestform.elements.length; lp_j++) {" +
				"    var lp_e = lp_bestform.elements[lp_j];" +
				"    if (lp_e.type == 'password' && (lp_currpasselt == null || lp_e != lp_currpasselt)) {" +
				"      lp_setfieldvalue(lp_e, " + pword + ");" +
				"    }" +
				"  }" +
				"}" +				
				"else {" +
				"  console.log('could not find form');" +
				"}";
		
		return js;
    }

	
    /**
     * Forwards with force true; the parameters are the accounts, the page URL and the aid, despite
     * their names.
     */
    public String getFillSiteJS(Vector notusedMatches, String keya, String keyb)
    {
    	return getFillSiteJS(notusedMatches, keya, keyb, true);
    }

    
    String getFindBestFormJS()
    {
    	return getFindBestFormJS(false);
    }

    
    /**
     * Saves a form whenever it is submitted, by either route. form.submit is wrapped so a scripted
     * submit calls lp_handle_form_submit first, and a submit listener covers user submits. The top
     * document and every same-origin frame are covered. lpsubmitorig2 and lpsubmitorig mark hooked
     * forms, so injecting this twice does not hook twice.
     */
    public String getHookSubmitJS()
    {
        String js = getSaveSiteJS();
		
        js += "(function(){var lp_win; var lp_doc; try { lp_win = window.top; lp_doc = lp_win.document; } catch (lp_e) { lp_win = window; lp_doc = document; }for(var lp_k = -1; lp_k < lp_win.frames.length; lp_k++){if(lp_k==-1){var lp_forms = lp_doc.getElementsByTagName('form');}else{try{ lp_win[lp_k].document.domain }catch(e){continue;}var lp_forms = lp_win[lp_k].document.getElementsByTagName('form');}for(var lastpass_iter=0; lastpass_iter < lp_forms.length; lastpass_iter++){ var lastpass_f = lp_forms[lastpass_iter]; if(typeof(lastpass_f.lpsubmitorig2)=='undefined'){ lastpass_f.lpsubmitorig2 = lastpass_f.submit; lastpass_f.submit = function(){ var form=this; try { lp_handle_form_submit(form); } catch (e) { } form.lpsubmitorig2(); }}if(typeof(lastpass_f.lpsubmitorig)=='undefined'){lastpass_f.lpsubmitorig=true;lastpass_f.addEventListener('submit',function(event){lp_handle_form_submit(event.target);},false);}}}})();";

        return js;
    }

	
    /**
     * The third argument is passed on as the aid and want_protected as ignore_favorite_sites;
     * matching is always by domain.
     */
    public Vector getMatchingSites(Vector sites, String url, String username, boolean want_protected)
    {
        return getMatchingSites(sites, url, username, want_protected, false);
    }

    /**
     * Stops at the end of the matching line.
     */
    public String getNoteValue(String notename,String key)
    {
    	return getNoteValue(notename,key,false);
    }

        
    /**
     * Skips the form-action domain check and passes no aid.
     */
    String getSetValueBestMatchJS(String username_field_value, String password_field_value, boolean is_shared) 
    {
    	return getSetValueBestMatchJS(username_field_value, password_field_value, is_shared, true, null);
    }

    
    /**
     * Picks the best login form and sets username and password through lp_setfieldvalue. Unless
     * nodomaincheck is set, a form whose action looks like a host is first sent to the bridge's
     * compare_tlds with the page URL and the aid (or "0"). A result other than '1' cancels the
     * fill. For shared accounts the password element is remembered in lpsharedpasswordfills, which
     * the save-site script reads.
     */
    String getSetValueBestMatchJS_raw(String username_field_value, String password_field_value, boolean is_shared, boolean nodomaincheck, String aid) 
    {
        String js = getFindBestFormJS();
		js += getSetFieldValueJS();
		
		js += "if (lp_bestform) {" +
			  "  var do_fill = true;";
			  
		if(!nodomaincheck)
		{
				js += "  if (typeof(lastpass_interface) != 'undefined' && typeof(lastpass_interface.compare_tlds) == 'function') {" +
					  "    if (lp_bestform.action != '' && lp_bestform.action.indexOf('.') > 0 && lp_bestform.action.indexOf('(') == -1" + 
					  "			&& lp_bestform.action.indexOf(')') == -1 && lp_bestform.action != '0.0.0.0'" +
					  "			&& lastpass_interface.compare_tlds(document.location.href, lp_bestform.action, '" + ((aid == null) ? "0" : aid) +
						"') != '1') {" +
					  "      do_fill = false;" +
					  "      lp_bestform = null;" +
					  "    }" +
					  "  }";
		}	
			  
		js += "  if (do_fill) {" +
			  "    console.log('fill login form=' + (lp_bestform.id || lp_bestform.name));" +
			  "    if (lp_besttextelt) {" +
			  "      lp_setfieldvalue(lp_besttextelt, " + username_field_value + ");" +
			  "    }" +
			  "    lp_setfieldvalue(lp_bestpasselt, " + password_field_value + ");" +
			  "  }";
			  

		if(is_shared)
			js += "  if (typeof(lpsharedpasswordfills) == 'undefined') {" +
				  "    lpsharedpasswordfills = new Array();" +
				  "  }" +
				  "  lpsharedpasswordfills[lpsharedpasswordfills.length] = lp_bestpasselt;";
			
		js += "} else {" +
              "  console.log('no form');" +
              "}";
		
		// Collapses whitespace runs, including inside the generated string literals; none of the
		// literals here depend on more than one space.
		js = js.replaceAll("\\s+"," ");
        
		return js;
    }

	/**
	 * Null arguments become "" so callers can display the fields without null checks.
	 */
	public static class LoginMessage {
		public LoginMessage(String title, String text, String url) {
			this.title = (title == null ? "" : title);
			this.text = (text == null ? "" : text);
			this.url = (url == null ? "" : url);
		}
		public String title = "";
		public String text = "";
		public String url = "";
	}

	///////////////////////////////////////////////////////////////
	// Utility functions
	public String get_log()
	{
		return log;
	}

	public String getToken()
	{
		return token;
	}

	public AcctsHandler get_accts_handler()
	{
		return get_accts_handler(false);
	}

	/**
	 * Chooses the folder a newly saved site goes into. The first associative shared folder is
	 * used, unless the site's registrable domain is in savesitestopersonalobj, in which case ""
	 * (the personal vault) is returned. An empty list, empty site, no shares or no associative
	 * share all give "".
	 */
	public String get_default_group(String site)
	{
		if (savesitestopersonalobj != null && savesitestopersonalobj.length > 0)
		{
			if (site != null && site.length() > 0)
			{
				if (LPShares != null)
				{
					int index = 0;
					boolean tldmatch = false;
					for (index = 0; index < LPShares.size(); ++index)
					{
						LPShare share = (LPShare)LPShares.elementAt(index);
						if (share.associative)
						{
							int site_index = 0;
							String tld = gettld_url(site);
							while (true)
							{
								if (site_index >= savesitestopersonalobj.length)
								{
									break;
								}
								if (savesitestopersonalobj[site_index].equals(tld))
								{
									tldmatch = true;
									break;
								}
								site_index++;
							}
							if (!tldmatch)
							{
								return share.decsharename;
							}
							// Only the first associative share is considered, whatever the tld
							// check found.
							break;
						}
					}
				}
			}
		}
		return "";
	}

	/**
	 * Case-sensitive: "http" gives "80", but "HTTP" gives "0", the same as any other unknown
	 * scheme.
	 */
	public String get_default_port(String protocol) {
		if (protocol.equals("http")) {
			return "80";
		}
		if (protocol.equals("https")) {
			return "443";
		}
		if (protocol.equals("ftp")) {
			return "21";
		}
		return "0";
	}

	public LoginMessage get_first_login_message()
	{
		LoginMessage message = null;
		if (has_login_message())
		{
			message = (LoginMessage)loginMessages.elementAt(0);
		}
		return message;
	}

	/**
	 * Uses the cached iterations field when set. Otherwise it reads the per-user "iter" pref and
	 * falls back to 5000 when that pref is empty or not a number.
	 */
	public int get_key_iterations()
	{
		int iterations;
		if (this.iterations == -1)
		{
			iterations = DEFAULT_KEY_ITERATIONS;
			try
			{
				String iter_str = getpref("iter", true);
				if (iter_str.length() > 0)
				{
					iterations = Integer.parseInt(iter_str);
				}
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			iterations = this.iterations;
		}
		return iterations;
	}

	public lastpass_interface get_lastpass_interface()
	{
		return lastpass_interface.get_instance();
	}

	/**
	 * Reads the version file that write_attach stores; a missing or non-numeric file gives -1.
	 */
	public int get_local_attach_version()
	{
		int version = -1;
		String contents;
		contents = readlocalfile(username + "_attachversion");
		if (null != contents) {
			try {
				version = Integer.parseInt(contents);
			} catch (StringIndexOutOfBoundsException e) {
			} catch (NumberFormatException e) {
			}
		}
		return version;
	}

	public String get_name(Object lpobject)
	{
		String name = "";
		if (lpobject != null) {
			if (lpobject instanceof LPAccount) {
				name = ((LPAccount) lpobject).name;
			} else if (lpobject instanceof LPAppAccount) {
				name = ((LPAppAccount) lpobject).name;
			}
		}
		return name;
	}

	/**
	 * Pre-increment, so with maxid 41 the id returned is "42" and maxid is 42 afterwards.
	 */
	public String get_new_id()
	{
		++maxid;
		return Integer.toString(maxid);
	}

	/**
	 * An empty port falls back to the scheme default, so effective ports can be compared whether
	 * or not the URL spells them out.
	 */
	public String get_port(LPURL url)
	{
		String port = "";
		if (!url.port.equals(""))
		{
			port = url.port;
		}
		else
		{
			port = get_default_port(url.protocol);
		}
		return port;
	}

	/**
	 * Both bounds are inclusive: get_random(0, 15) returns 0..15, because nextInt receives end -
	 * begin + 1.
	 */
	public int get_random(int begin, int end)
	{
		if (random == null)
		{
			random = new SecureRandom();
		}
		int range = end - begin + 1;
		return random.nextInt(range) + begin;
	}

	/**
	 * Looks the template up by id and converts its fields; an unknown id logs and returns null,
	 * not an empty Vector.
	 */
	public Vector<SNField> get_snfields_from_template(String template_id)
	{
		SecureNoteTemplate template = get_sntemplate(template_id);
		if (template != null)
		{
			return get_snfields_from_template(template);
		}
		else
		{
			log("unable to find template " + template_id);
			return null;
		}
	}

	/**
	 * Every "Custom_" in an id that starts with it is removed, so "Custom_42" looks up "42".
	 * Returns the first template with that id, or null.
	 */
	public SecureNoteTemplate get_sntemplate(String template_id)
	{
		if (template_id.startsWith("Custom_"))
		{
			template_id = template_id.replace("Custom_", "");
		}
		if (secureNoteTemplates != null)
		{
			Iterator<SecureNoteTemplate> iter = secureNoteTemplates.iterator();
			while (iter.hasNext())
			{
				SecureNoteTemplate template = iter.next();
				if (template.getId().equals(template_id))
				{
					return template;
				}
			}
		}
		return null;
	}

	/**
	 * trialexp holds seconds since 1970; the days left are rounded up. Expiry 1.5 days away gives
	 * 2, a past expiry gives 0, and no trial gives -1.
	 */
	public int get_trial_days_left()
	{
		if( (trialexp != null) && (trialexp.length() > 0) )
		{
			long expires = Long.parseLong(trialexp) * 1000;   //seconds since 1970
			long now = new Date().getTime();	//ms since 1970
			if (now > expires)
			{
				return 0;
			}
			return (int)Math.ceil((expires - now) / (double)(86400*1000));
		}
		return -1;
	}

	/**
	 * Reads the version from data that starts with the magic (default "LPAV"): a four-byte length
	 * at 4..8, then that many digits. "LPAV" + length 3 + "123" gives 123. Other input or
	 * non-numeric digits give -1.
	 */
	public int get_version(String contents, String magic)
	{
		int version = -1;
		if (magic == null)
		{
			magic = "LPAV";
		}
		if (contents != null && contents.indexOf(magic) == 0)
		{
			int begin = 8;
			int end = begin + unserialize_num(contents.substring(4, 8));
			try
			{
				version = Integer.parseInt(contents.substring(begin, end));
			}
			catch (NumberFormatException e)
			{}
		}
		return version;
	}

	public String getacctsurl() {
		return URLPrefix2 + "getaccts.php?mobile=1";
	}

	public String getdefaultpref(String prefkey)
	{
		DefaultPreferences prefs = this.getDefaultPreferences();
		return prefs.getpref(prefkey);
	}

	public String gethost_url(String url)
	{
		LPURL parse = parse_url(url);
		return parse.host;
	}

	public String getname_url(String url)
	{
		url = gethost_url(url);
		if (url.indexOf("www.") == 0)
		{
			url = url.substring(4);
		}
		return url;
	}

	/**
	 * Picks the password by account kind. save_all accounts use their first non-empty password
	 * field. Secure notes use their "Password:" line. Other accounts decrypt the stored password.
	 * Everything is decrypted with the account's share key and UTF-8 decoded. Null or no match
	 * gives "".
	 */
	public String getpasswordfromacct(LPAccount acct)
	{
		String ret = "";
		if (acct == null) {
			return ret;
		}
		if (acct.save_all)
		{
			int count = 0;
			if (null != acct.fields) {
				count = acct.fields.size();
			}
			int index = 0;
			while (true)
			{
				if (index >= count)
				{
					break; // let ret == ""
				}
				LPField current = (LPField)acct.fields.elementAt(index);
				if (current.type.equals("password") && !current.value.equals(""))
				{
					ret = utf8_decode(lpdec(current.value, true, sharekey(acct)));
					break; // end searching
				}
				index++;
			}
		}
		else if (acct.sn)
		{
			ret = getNoteValue("Password", LPCommon.instance.utf8_decode(LPCommon.instance.lpdec(acct.extra, true, LPCommon.instance.sharekey(acct))));
		}
		else if (acct.password != null)
		{
			ret = utf8_decode(lpdec(acct.password, true, sharekey(acct)));
		}
		return ret;
	}

	/**
	 * First non-empty field of type "password", decrypted with the account's share key; no such
	 * field gives "".
	 */
	public String getpasswordfromapp(LPAppAccount acct)
	{
		String ret = "";
		int count = 0;
		if (null != acct && null != acct.fields) {
			count = acct.fields.size();
		}
		int index = 0;
		while (index < count)
		{
			LPAppField current = (LPAppField)acct.fields.elementAt(index);
			if (current.type.equals("password") && !current.value.equals(""))
			{
				ret = utf8_decode(lpdec(current.value, true, sharekey(acct)));
				break; // end searching
			}
			index++;
		}
		return ret;
	}

	/**
	 * The null test runs before the lock is taken; the lookup itself runs under LPLock and returns
	 * the first pending share with that id.
	 */
	public LPPendingShare getpendingshare(String shareid)
	{
		if (LPPendingShares != null)
		{
			synchronized(LPLock)
			{
				int index = 0;
				int length = LPPendingShares.size();
				while (index < length)
				{
					LPPendingShare share = (LPPendingShare)LPPendingShares.elementAt(index);
					if (share.id.equals(shareid))
					{
						return share;
					}
					index++;
				}
			}
		}
		return null;
	}

	/**
	 * With addhash, the key gets the hex SHA-256 of the username appended, so each user has a
	 * separate value; with no username the result is "" and no pref is read.
	 */
	public String getpref(String prefkey, boolean addhash)
	{
		String ret = "";
		if (true == addhash) {
			if (null == username) {
				return ret;
			}
			prefkey = prefkey + SHA256(username);
		}
		return getpref(prefkey);
	}

	public LPShare getshare(LPAccount account)
	{
		synchronized (LPLock)
		{
			return getshare(account, LPShares);
		}
	}

	public LPShare getsharebyid(String shareid)
	{
		synchronized (LPLock)
		{
			return getsharebyid(shareid, LPShares);
		}
	}

	public String gettld_url(String url)
	{
		if (url == null) {
			return "";
		}
		if (all_tlds == null) {
			init_tlds();
		}
		String host = gethost_url(url);
		if (host.equals("") && url.indexOf("file://") == 0) {
			return "file:";
		}
		final String[] hosts = split(host, ".");
		// an IP address keeps all four parts
		int amount = 4;
		boolean isip = false;
		if (4 == hosts.length)
		{
			isip = true;
			for (int index = 0; ((index < 4) && (true == isip)); index++)
			{
				String current_part = hosts[index];
				int part_len = current_part.length();
				for (int charindex = 0; charindex < part_len; charindex++)
				{
					char c = current_part.charAt(charindex);
					if (c < '0' || c > '9')
					{
						isip = false;
						break;
					}
				}
			}
		}
		if (!isip)
		{
			if (hosts.length < 3)
			{
				amount = hosts.length;
			}
			else
			{
				// An entry that is not a Vector, including a missing one, gives two labels:
				// "a.b.example.com" gives "example.com".
				Object data = all_tlds.get(hosts[hosts.length - 1]);
				if (data instanceof Vector)
				{
					Vector v = (Vector)data;
					String last_two = hosts[hosts.length - 3] + "." + hosts[hosts.length - 2];
					boolean found = false;
					int vindex = 0;
					int vsize = v.size();
					while (vindex < vsize)
					{
						String s = (String)v.elementAt(vindex);
						if (s.equals(last_two))
						{
							amount = 4;
							found = true;
							break; // done
						}
						if (s.equals(hosts[hosts.length - 2]))
						{
							amount = 3;
							found = true;
							break; // done
						}
						vindex++;
					}
					if (!found)
					{
						amount = 2;
					}
				}
				else
				{
					amount = 2;
				}
			}
		}
		if (amount > hosts.length)
		{
			amount = hosts.length;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = hosts.length - amount; i < hosts.length; i++)
		{
			buf.append(hosts[i]);
			if (i < hosts.length - 1)
			{
				buf.append(".");
			}
		}
		return buf.toString();
	}

	/**
	 * Same three cases as getpasswordfromacct, except that save_all accounts take the first
	 * non-empty text, email or tel field. For normal accounts the decrypted username is cached in
	 * unencryptedUsername and reused on later calls.
	 */
	public String getusernamefromacct(LPAccount acct)
	{
		String ret = "";
		if (acct == null) {
			return ret;
		}
		if (acct.save_all)
		{
			int count = 0;
			if (null != acct.fields) {
				count = acct.fields.size();
			}
			int index = 0;
			while (true)
			{
				if (index >= count)
				{
					break; // let ret == ""
				}
				LPField current = (LPField)acct.fields.elementAt(index);
				if ( (current.type.equals("text") || current.type.equals("email") || current.type.equals("tel"))  &&
				     !current.value.equals("") )
				{
					ret = utf8_decode(lpdec(current.value, true, sharekey(acct)));
					break; // end searching
				}
				index++;
			}
		}
		else if (acct.sn)
		{
			ret = getNoteValue("Username", LPCommon.instance.utf8_decode(LPCommon.instance.lpdec(acct.extra, true, LPCommon.instance.sharekey(acct))));
		}
		else
		{
			if (acct.unencryptedUsername == null) {
				acct.unencryptedUsername = utf8_decode(lpdec(acct.username, true, sharekey(acct)));
			}
			if (acct.unencryptedUsername != null) {
				ret = acct.unencryptedUsername;
			}
		}
		return ret;
	}

	/**
	 * The username of an application account is its first non-empty field whose type is the empty
	 * string.
	 */
	public String getusernamefromapp(LPAppAccount acct)
	{
		String ret = "";
		int count = 0;
		if (null != acct && null != acct.fields) {
			count = acct.fields.size();
		}
		int index = 0;
		while (index < count)
		{
			LPAppField current = (LPAppField)acct.fields.elementAt(index);
			if (current.type.equals("") && !current.value.equals(""))
			{
				ret = utf8_decode(lpdec(current.value, true, sharekey(acct)));
				break; // end searching
			}
			index++;
		}
		return ret;
	}

	/**
	 * Return the part of a group name that follows the name of its shared folder
	 *
	 * @param aid The group name
	 * @return The group name without its shared folder prefix
	 */
	public String groupsuffix(String aid)
	{
		String suffix;

		// For example, group "Team\\mail" under shared folder "Team" gives "mail": the share name
		// plus one separator char is cut off. The folder's own name gives "", and a personal group
		// is returned unchanged.
		LPShare share = getshare(aid);
		if (null != share)
		{
			if( aid.equals(share.decsharename) ) {
				suffix = "";
			} else {
				suffix = aid.substring(share.decsharename.length() + 1);
			}
		} else {
			suffix = aid;
		}

		return suffix;
	}

	/**
	 * Shows the expired alert and always reports true.
	 */
	public boolean handle_trial_expired()
	{
		boolean ret = true;
		trial_expired_alert();
		return ret;
	}

	public final boolean has_login_message()
	{
		boolean ret = true;
		if (loginMessages == null || loginMessages.size() <= 0)
		{
			ret = false;
		}
		return ret;
	}

	/**
	 * Only-lists win first: when the only-autologin list is non-empty and holds neither the URL
	 * nor its registrable domain, the URL is blocked. Otherwise it is blocked when the never-list
	 * holds its canonical form or its domain. For example, with only-list ["example.com"], any URL
	 * on another domain returns true.
	 */
	public boolean has_never_autologin(String url)
	{
		boolean ret = false;
		String savetmp = LPCommon.instance.gettld_url(url);
		if (LPCommon.instance.onlyautologins != null && LPCommon.instance.onlyautologins.size() > 0)
		{
			if (!LPCommon.instance.onlyautologins.contains(url) && !LPCommon.instance.onlyautologins.contains(savetmp))
			{
				ret = true;
			}
		}
		if (!ret && LPCommon.instance.neverautologins != null)
		{
			if (LPCommon.instance.neverautologins.contains(LPCommon.instance.canonicalize_url(url)) ||
				LPCommon.instance.neverautologins.contains(LPCommon.instance.gettld_url(url)))
			{
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Same only-then-never rule as has_never_autologin, applied to the account-saving lists.
	 */
	public boolean has_never_save(String url)
	{
		boolean ret = false;
		String savetmp = LPCommon.instance.gettld_url(url);
		if (LPCommon.instance.onlyaccounts != null && LPCommon.instance.onlyaccounts.size() > 0)
		{
			if (!LPCommon.instance.onlyaccounts.contains(url) && !LPCommon.instance.onlyaccounts.contains(savetmp))
			{
				ret = true;
			}
		}
		if (!ret && LPCommon.instance.neveraccounts != null)
		{
			if (LPCommon.instance.neveraccounts.contains(LPCommon.instance.canonicalize_url(url)) ||
				LPCommon.instance.neveraccounts.contains(LPCommon.instance.gettld_url(url)))
			{
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Same only-then-never rule as has_never_autologin, applied to the icon lists.
	 */
	public boolean has_never_showicon(String url)
	{
		boolean ret = false;
		String savetmp = LPCommon.instance.gettld_url(url);
		if (LPCommon.instance.onlyshowicons != null && LPCommon.instance.onlyshowicons.size() > 0)
		{
			if (!LPCommon.instance.onlyshowicons.contains(url) && !LPCommon.instance.onlyshowicons.contains(savetmp))
			{
				ret = true;
			}
		}
		if (!ret && LPCommon.instance.nevershowicons != null)
		{
			if (LPCommon.instance.nevershowicons.contains(LPCommon.instance.canonicalize_url(url)) ||
				LPCommon.instance.nevershowicons.contains(LPCommon.instance.gettld_url(url)))
			{
				ret = true;
			}
		}
		return ret;
	}

	public boolean hasdefaultpref(String prefkey)
	{
		DefaultPreferences prefs = this.getDefaultPreferences();
		return prefs.haspref(prefkey);
	}

	///////////////////////////////////////////////////////////////////////////////////
	// JavaScript support functions
	String getSetValueFuncJS_raw()
	{
		// Defines lp_setvalue(name, type, value, checked, shared) in the page. It finds elements
		// by name in the top document and in each same-origin frame. Value-bearing inputs get the
		// value and synthetic change and input events, except that an unchanged select-one gets no
		// events. Radios become checked only when their value matches, and checkboxes take the
		// checked flag. For shared passwords the element is recorded in lpsharedpasswordfills.
		String sData_part1 = "var lp_setvalue = function(escaped_name, type, value_raw, checked, is_shared) {" +
							"var lp_win, lp_doc, lp_inputs;" +
							"try { lp_win = window.top; lp_doc = lp_win.document; } " +
							"catch (lp_e) { lp_win = window; lp_doc = document; }" +
							"for(var lp_k = -1; lp_k < lp_win.frames.length; lp_k++){" +
							"  if(lp_k==-1){" +
							"    lp_inputs = lp_doc.getElementsByName(escaped_name);" +
							"  }else{" +
							"    try{ lp_win[lp_k].document.domain }catch(e){continue;}" +
							"    lp_inputs = lp_win[lp_k].document.getElementsByName(escaped_name);" +
							"  }" +
							"  for (var lp_i = 0; lp_i < lp_inputs.length; lp_i++) {" +
							"    var lp_input = lp_inputs[lp_i];" +
							"    if (type == 'password') {" +
							"      if (lp_inputs.length == 1 && (lp_input.type == 'text' || lp_input.type == 'email' || lp_input.type == 'tel')) {" +
							"        lp_input.focus();" +
							"      }" +
							"    }" +
							"    if (lp_input.type == 'text' || lp_input.type == 'email' || lp_input.type == 'tel' || lp_input.type == 'password' || lp_input.type == 'textarea' || lp_input.type == 'hidden' || lp_input.type == 'select-one') {" +
							"      var change = true;" +
							"      if (lp_input.type == 'select-one' && lp_input.value == value_raw) {" +
							"        change = false;" +
							"      }" +
							"      lp_input.value = value_raw;" +
							"      if (change) {" +
							"        var evt = lp_input.ownerDocument.createEvent('Events');" +
							"        evt.initEvent('change', true, true);" +
							"        lp_input.dispatchEvent(evt);" +
							"        evt = lp_input.ownerDocument.createEvent('Events');" +
							"        evt.initEvent('input', true, true);" +
							"        lp_input.dispatchEvent(evt);" +
							"      }" +
							"      if (is_shared && type == 'password') {" +
							"        if (typeof(lpsharedpasswordfills) == 'undefined') {" +
							"          lpsharedpasswordfills = new Array();" +
							"        }" +
							"        lpsharedpasswordfills[lpsharedpasswordfills.length] = lp_input;" +
							"      }" +
							"    }" +
							"    else if (lp_input.type == 'radio') {" +
							"      if (lp_input.value == value_raw) {" +
							"        lp_input.checked = checked ? true : false;" +
							"      }" +
							"    }" +
							"    else if (lp_input.type == 'checkbox') {" +
							"      lp_input.checked = checked ? true : false;" +
							"    }" +
							"  }" +
							"}" +
							"};";
		return sData_part1.replaceAll("\\s+", " ");
	}

  	/**
  	 * Quotes the value and delegates to the raw form.
  	 */
  	String getSetValueJS(String name, String type, String value, boolean checked, boolean is_shared)
	{
		return getSetValueJS_raw(name, type, getEscapedAndQuoted(value), checked, is_shared);
	}

	/**
	 * Inline, self-contained setter for one field. It looks for the element by id first and only
	 * then by name, in the top document and in each same-origin frame. A text field also accepts
	 * email and tel inputs. Unlike lp_setvalue, the element type must match the requested type.
	 * value_escaped_and_quoted is inserted as an expression.
	 */
	String getSetValueJS_raw(String name, String type, String value_escaped_and_quoted, boolean checked, boolean is_shared)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("var lp_win, lp_doc, lp_inputs, elem, escn = '" + escape(name) + "'; ");
		buf.append("try { lp_win = window.top; lp_doc = lp_win.document; } ");
		buf.append("catch (lp_e) { lp_win = window; lp_doc = document; }");
		buf.append("for(var lp_k = -1; lp_k < lp_win.frames.length; lp_k++){");
		buf.append("  if(lp_k==-1){");
		buf.append("    elem = lp_doc.getElementById(escn);");
		buf.append("    if (elem != null) { lp_inputs = []; lp_inputs.push(elem); }");
		buf.append("    else { lp_inputs = lp_doc.getElementsByName(escn); }");
		buf.append("  }else{");
		buf.append("    try{ lp_win[lp_k].document.domain }catch(e){continue;}");
		buf.append("    elem = lp_win[lp_k].document.getElementById(escn);");
		buf.append("    if (elem != null) { lp_inputs = []; lp_inputs.push(elem); }");
		buf.append("    else { lp_inputs = lp_win[lp_k].document.getElementsByName(escn); }");
		buf.append("  }");
		// Logs a name that matched nothing; the loop then moves on to the next frame.
		buf.append("  if (lp_inputs.length == 0) { console.log('\\'' + escn + '\\' not found'); }");
		buf.append("  for (var lp_i = 0; lp_i < lp_inputs.length; lp_i++) {");
		buf.append("    var lp_input = lp_inputs[lp_i];");
		if (type.equals("password"))
		{
			buf.append("    if (lp_inputs.length == 1 && (lp_input.type == 'text' || lp_input.type == 'email' || lp_input.type == 'tel')) {");
			buf.append("      lp_input.focus();");
			buf.append("    }");
		}
		String more = (type.equals("text") ? " || lp_input.type == 'email' || lp_input.type == 'tel'" : "");
		buf.append("    if (lp_input.type == '" + escape(type) + "'" + more + ") {");
		if (type.equals("radio"))
		{
			buf.append("      if (lp_input.value == " + value_escaped_and_quoted + ") {" +
												"        lp_input.checked = " + (checked ? "true" : "false") + ";" +
												"      }");
		}
		else if (type.equals("checkbox"))
		{
			buf.append("      lp_input.checked = " + (checked ? "true" : "false") + ";");
		}
		else
		{
			buf.append("      var change = true;" +
					"      if (lp_input.type == 'select-one' && lp_input.value == " + value_escaped_and_quoted + ") {" +
					"        change = false;" +
					"      }" +
					"      lp_input.value = " + value_escaped_and_quoted + ";" +
					"      if (change) {" +
					"        var evt = lp_input.ownerDocument.createEvent('Events');" +
					"        evt.initEvent('change', true, true);" +
					"        lp_input.dispatchEvent(evt);" +
					"        evt = lp_input.ownerDocument.createEvent('Events');" +
					"        evt.initEvent('input', true, true);" +
					"        lp_input.dispatchEvent(evt);" +
					"      }");
			if (is_shared && type.equals("password"))
			{
				buf.append("      if (typeof(lpsharedpasswordfills) == 'undefined') {" +
				"        lpsharedpasswordfills = new Array();" +
				"      }" +
				"      lpsharedpasswordfills[lpsharedpasswordfills.length] = lp_input;");
			}
		}
		buf.append("    }");
		buf.append("  }");
		buf.append("}");
		return buf.toString();
	}

	/**
	 * Runs after a fill, with lp_bestform and lp_bestpasselt from the best-form script. It clicks
	 * the first submit input after a filled password, then an image input, then the last
	 * qualifying button. Only when none is found does it call form.submit(). The bridge's notify
	 * is then sent the key of the logging-in message.
	 */
	String getSubmitFormJS()
	{

		String script = "if (lp_bestform && lp_bestpasselt) {" +
			"  console.log('starting form submit');" +
			getInputClickToSubmitJS() +
			"  var dc = 0;" +
			"  if (!dc) { dc = LP_InputClickToSubmit(lp_doc, lp_bestform, lp_bestpasselt, 'submit'); }" +
			"  if (!dc) { dc = LP_InputClickToSubmit(lp_doc, lp_bestform, lp_bestpasselt, 'image'); }" +
			"  if (!dc) { dc = LP_InputClickToSubmit(lp_doc, lp_bestform, lp_bestpasselt, 'button'); }" +
			"  if (!dc) { lp_bestform.submit(); }" +
			"  if (typeof(lastpass_interface) != 'undefined' && typeof(lastpass_interface.notify) == 'function') {" +
			"    lastpass_interface.notify('lastpassisloggingyouin');" +
			"  }" +
			"  console.log('finished form submit');" +
			"}";
		return script;
	}

	/**
	 * Turns hex into one char per byte, taking either letter case: "4a" or "4A" gives 'J'.
	 * Odd-length input or null gives "". Characters that are not hex digits are not rejected.
	 */
	public String hex2bin(String toDecode) {
		if (toDecode == null)
			return "";

		try {
			int size;
			byte[] bytes = toDecode.getBytes("ISO-8859-1");
			if((bytes.length & 1) != 0) return "";

			StringBuffer ret = new StringBuffer(bytes.length >> 1);
			for (int i = 0; i < bytes.length; i += 2) {
				if(bytes[i+0] >= '0' && bytes[i+0] <= '9')
					size = bytes[i+0] - '0';
				else {
					if(bytes[i+0] >= 'a' && bytes[i+0] <= 'f')
						size = bytes[i+0] - 'a';
					else
						size = bytes[i+0] - 'A';
					size += 10;
				}

				size <<= 4;
				if(bytes[i+1] >= '0' && bytes[i+1] <= '9')
					size += bytes[i+1] - '0';
				else {
					if(bytes[i+1] >= 'a' && bytes[i+1] <= 'f')
						size += bytes[i+1] - 'a';
					else
						size += bytes[i+1] - 'A';
					size += 10;
				}

				ret.append((char)size);
			}
			return ret.toString();
		}
		catch (UnsupportedEncodingException e)
		{
			//this should never happen...
			return "";
		}
	}

	/**
	 * Builds the three lookup tables from the identity's comma lists, replacing any old tables.
	 * Empty or null lists give empty tables, so such an identity admits no ids of that kind.
	 */
	public void init_ident_tables(LPIdentity ident) {
		//init some lookup tables for faster lookups...
		ident.aidtable = new Hashtable();
		if (ident.aids != null && !ident.aids.equals("")) {
			String[] aids = split(ident.aids, ",");
			for (int i = 0; i < aids.length; i++) {
				ident.aidtable.put(aids[i], "");
			}
		}

		ident.appaidtable = new Hashtable();
		if (ident.appaids != null && !ident.appaids.equals("")) {
			String[] appaids = split(ident.appaids, ",");
			for (int i = 0; i < appaids.length; i++) {
				ident.appaidtable.put(appaids[i], "");
			}
		}

		ident.ffidtable = new Hashtable();
		if (ident.ffids != null && !ident.ffids.equals("")) {
			String[] ffids = split(ident.ffids, ",");
			for (int i = 0; i < ffids.length; i++) {
				ident.ffidtable.put(ffids[i], "");
			}
		}
	}

	/**
	 * Logging is on only when the pref is exactly "1".
	 */
	public void init_logging() {
		String pref = getpref("enablelogging");
		enable_logging = pref != null && pref.equals("1");
	}

	public void init_tlds() {
		LPTLDs.init();
	}

	/**
	 * Checks a save_all account against submitted credentials. Each text, email, tel or password
	 * field is decrypted with the account's share key. When match is false, retval starts true and
	 * no username is needed; when true, a text, email or tel field must equal user. The result
	 * also requires bFoundPass to be set by the second test in the loop.
	 */
	protected boolean isMatch(LPAccount a, boolean match, String user, String password) {
		boolean retval = !match;
		boolean bFoundPass = false;

		for (int i = 0; i < a.fields.size(); i++) {
			LPField field = (LPField) a.fields.elementAt(i);
			if ( field.type.equals("text") ||
					field.type.equals("password") ||
					field.type.equals("email") ||
					field.type.equals("tel")
					) {
				String temp = lpdec(field.value, true, sharekey(a));

				if (("text".equals(field.type) || "email".equals(field.type) || "tel".equals(field.type)) && user != null && user.equals(temp)) {
					retval = true;
				}

				if (field.type.equals(password) && password != null && password.equals(temp)) {
					bFoundPass = true;
				}
			}
		}

		return retval && bFoundPass;
	}

	/**
	 * A CBC value is "!" + 16-byte IV + a whole number of 16-byte blocks. The length is therefore
	 * at least 33 and leaves remainder 1 modulo 16: 1 + 16 + 16 = 33 qualifies, while 32 or 34 do
	 * not.
	 */
	public boolean is_cbc(String data) {
		if (data == null || data.length() < 33 || data.length()%16 != 1 || data.charAt(0) != '!')
			return false;
		return true;
	}

	/**
	 * An account is shared into the vault when sharedfromaid is set and is not "", "0" or "null";
	 * parse_mobile sets "1" for items in folders the user was not given.
	 */
	public boolean is_shared(LPAccount acct) {
		if (acct != null && acct.sharedfromaid != null &&
				!acct.sharedfromaid.equals("") && !acct.sharedfromaid.equals("0") &&
				!acct.sharedfromaid.equals("null"))
			return true;
		return false;
	}

	public void load_urlprefix2() {
		String savedserver = getpref("server");
		if (savedserver != null && savedserver.length() > 0 &&
				savedserver != null && savedserver.length() > 0 &&
				(savedserver.endsWith("vault-service.example") || savedserver.endsWith("vault-service-eu.example"))
				//if this is an invalid server, just use the default one...
		) {
			URLPrefix2 = String.format("https://%1$s/", savedserver);
		}
	}

	/**
	 * Each entry is the time in milliseconds, a tab, the message and a newline. Past 20,000 chars
	 * only the last 10,000 are kept, so old entries fall off in bulk.
	 */
	public void log(String message) {
		if (enable_logging) {
			Date now = new Date(); //gets time since epoch
			log += now.getTime() + "\t" + message + "\n";
			if (log.length() > 20000)
				log = log.substring(log.length() - 10000);
		}
	}

	/**
	 * Reports use of an account to the server when the enableserverlogging pref allows it. "0"
	 * turns reporting off. Its numeric value is a bit mask: 2 adds the URL, 4 the name, 8 the
	 * username, each hex of its UTF-8 bytes. For example, "6" sends URL and name. Secure notes are
	 * never sent with a URL.
	 */
	public void log_account_access(LPAccount acct, Hashtable opts) {
		if (acct == null) {
			return;
		}

		String enablelogstr = getpref("enableserverlogging");
		if (enablelogstr.equals("0")) {
			return;
		}

		int enablelog = parse_int(enablelogstr, 0);
		boolean enablelogurl = (enablelog&2)==2;
		boolean enablelogname = (enablelog&4)==4;
		boolean enablelogusername = (enablelog&8)==8;

		if (acct.sn && !enablelogname) {
			return; // secure notes are only logged when name logging is on
		}

		if (opts == null) {
			opts = new Hashtable();
		}

		opts.put("id", acct.aid);
		opts.put("method", login_method());
		if (acct.sharedfolderid != null)
		{
			opts.put("sharedfolderid", acct.sharedfolderid);
		}
		if (enablelogurl && !acct.sn)
		{
			opts.put("u", bin2hex(utf8_encode(acct.url)));
		}
		if (enablelogname)
		{
			opts.put("n", bin2hex(utf8_encode(acct.name)));
		}

		if (enablelogusername)
		{
			opts.put("un", bin2hex(utf8_encode(getusernamefromacct(acct))));
		}

		// URLLogLoginPrefix, when set, takes precedence over the default prefix for these reports.
		String url = (URLLogLoginPrefix!=null? URLLogLoginPrefix : URLPrefix2);
		makerequest(url + "loglogin.php", opts, null);
	}

	/**
	 * Same reporting as log_account_access for application accounts, with "app" before the id and
	 * no optional fields.
	 */
	public void log_application_access(LPAppAccount acct, Hashtable opts) {
		if (acct == null) {
			return;
		}

		String enablelogstr = getpref("enableserverlogging");
		if (enablelogstr.equals("0")) {
			return;
		}

		if (opts == null) {
			opts = new Hashtable();
		}

		opts.put("id", "app" + acct.appaid);
		opts.put("method", login_method());
		if (acct.sharedfolderid != null)
		{
			opts.put("sharedfolderid", acct.sharedfolderid);
		}

		String url = (URLLogLoginPrefix!=null? URLLogLoginPrefix : URLPrefix2);
		makerequest(url + "loglogin.php", opts, null);
	}

	/**
	 * Same gate as log_account_access; here bit 2 of the mask adds un, hex-encoded from UTF-8,
	 * when it is non-empty.
	 */
	public void log_form_fill_access(LPFormFill ff, String un, Hashtable opts) {
		if (ff == null) {
			return;
		}

		String enablelogstr = getpref("enableserverlogging");
		if (enablelogstr.equals("0")) {
			return;
		}

		if (opts == null) {
			opts = new Hashtable();
		}

		opts.put("ffid", ff.ffid);
		if (ff.sharedfolderid != null)
		{
			opts.put("sharedfolderid", ff.sharedfolderid);
		}

		int enablelog = parse_int(enablelogstr, 0);
		boolean enablelogusername = (enablelog&2)==2;

		if (enablelogusername && un != null && un.length() > 0)
		{
			opts.put("u", bin2hex(utf8_encode(un)));
		}

		String url = (URLLogLoginPrefix!=null? URLLogLoginPrefix : URLPrefix2);
		makerequest(url + "logformfill.php", opts, null);
	}

	/**
	 * A key that is set and differs from local_key gives "" at once. A null key, or local_key
	 * itself, goes to the two-argument decrypt, which uses the default key.
	 */
	public String lpdec(String val, boolean b, String key) {
		if (local_key != null && key != null && !local_key.equals(key)) {
			return "";
		}
		return lpdec(val, b);
	}

	/**
	 * Same key gate as lpdec: only a null key or local_key reaches the two-argument encrypt, and
	 * any other key gives "".
	 */
	public String lpenc(String val, boolean b, String key) {
		if (local_key != null && key != null && !local_key.equals(key)) {
			return "";
		}
		return lpenc(val, b);
	}

	/**
	 * Login hash sent to the server. With one iteration it is SHA-256 hex of (SHA-256 hex of
	 * lowercase spaceless username + password) + password.
	 */
	public String make_lp_hash(String username, String password) {
		// the encryption key is a sha256 hash of the username, concatenated with the password.
		// and this one is that hash appended to the password, and then hashed again.
		if (get_key_iterations() == 1)
			return SHA256(SHA256(fix_username(username) + password) + password);
		else
			return pbkdf2(local_key, utf8_string(password), 1, 32); // one PBKDF2 round over the stored key,
		// salted with the master password.

	}

	/**
	 * With one iteration the key is the SHA-256 hex of the fixed username plus the password.
	 * Otherwise it is PBKDF2 of the password, salted with the fixed username, over
	 * get_key_iterations() rounds, 32 bytes long. compare_local_key hex2bin's the result, so both
	 * forms are hex.
	 */
	public String make_lp_key(String username, String password) {
		if (get_key_iterations() == 1)
			return SHA256(fix_username(username) + password);
		else
			return pbkdf2(utf8_string(password), utf8_string(fix_username(username)),
					get_key_iterations(), 32); // 32 bytes

	}

	/**
	 * Answers some update requests locally, without a server, by building the XML reply the real
	 * endpoint would send and passing it to rh.Success. Adds and form fills get new ids from
	 * get_new_id, while updates echo the posted id. Unrecognised endpoints return without calling
	 * the handler. Every reply carries accts_version plus one.
	 */
	public void makerequestloc(String server, Hashtable post, RequestHandler rh) {
		if (server != null && post != null && rh != null) {
			String response = "";
			if (server.indexOf("deliver_and_add.php") != -1 ||
					(server.indexOf("show.php") != -1 &&
							!(post.containsKey("delete") && post.get("delete").equals("1")))) {
				String msg, id;
				if (post.containsKey("aid") && !post.get("aid").equals("0")) {
					msg = "accountupdated";
					id = (String)post.get("aid");
				}
				else {
					msg = "accountadded";
					id = get_new_id();
				}
				response = "<xmlresponse>" +
						"<result msg=\"" + msg + "\" aid=\"" + id + "\"";
				String urid = "0";
				// The account's urid is looked up under LPLock so the reply matches the stored
				// record; an unknown id gives urid "0".
				synchronized (LPLock) {
					Vector accts = get_lpaccounts();
					if (accts != null) {
						for(int i = 0; i < accts.size(); i++) {
							LPAccount acct = (LPAccount)accts.elementAt(i);
							if (acct != null && acct.aid.equals(id)) {
								urid = acct.urid;
								break;
							}
						}
					}
				}

				response += " urid=\"" + urid + "\" submit_id=\"\" captcha_id=\"\" custom_js=\"\"";
			}
			else if (server.indexOf("fields.php") != -1) {
				response = "<xmlresponse>" +
						"<result ";
			}
			else if (server.indexOf("formfill.php") != -1 && server.indexOf("logformfill.php") == -1) {
				String msg, id;
				if (post.containsKey("deleteext") &&
						post.get("deleteext").equals("1")) {
					msg = "ffdeleted";
					id = post.containsKey("ffid")?(String)post.get("ffid"):"0";
				}
				else if (post.containsKey("ffid") && !post.get("ffid").equals("0")) {
					msg = "ffupdated";
					id = (String)post.get("ffid");
				}
				else {
					msg = "ffadded";
					id = get_new_id();
				}
				response = "<xmlresponse>" +
						"<result msg=\"" + msg + "\" ffid=\"" + id + "\"";
				String cfids = "";
				String prepend = "";
				// One new id is issued for each custom field posted with cfid "0", scanning
				// customfield1cfid, customfield2cfid, and so on until one is missing.
				for (int i = 1; post.containsKey("customfield" + i + "cfid"); i++) {
					if (post.get("customfield" + i + "cfid").equals("0")) {
						cfids += prepend + get_new_id();
						prepend = ",";
					}
				}
				response += " cfids=\"" + cfids + "\"";
			}
			else if (server.indexOf("save_gen_pw.php") != -1) {
				response = "<xmlresponse>" +
						"<ok url=\"" + post.get("url") + "\" password=\"" +
						post.get("password") + "\" nofill=\"" +
						(post.containsKey("nofill")?post.get("nofill"):"0") +
						"\" aid=\"" + get_new_id() + "\"";
			}
			else if (server.indexOf("show.php") != -1 &&
					post.containsKey("delete") && post.get("delete").equals("1")) {
				response = "<xmlresponse>" +
						"<result action=\"delete\" aid=\"" + post.get("aid") + "\"";
			}
			else
				return;
			response += " accts_version=\"" + (instance.accts_version+1) + "\"/></xmlresponse>";
			rh.Success(response);
		}
	}

	/**
	 * Re-encrypts an account from the default key to its new folder's key and uploads it as a new
	 * folder record. Each params.put also stores the new ciphertext back on the account, so
	 * afterwards acc holds folder-key ciphertext. Unless the account was individually shared, the
	 * old aid is queued in todelete and the local copy is removed. A group that names no shared
	 * folder does nothing.
	 */
	public void moveIntoSharedFolder(LPAccount acc) {
		LPShare share = getshare(acc.group);
		if (share == null)
			return;

		String sharekey = share.key;
		Hashtable params = new Hashtable();
		params.put("cmd", "uploadaccounts");
		params.put("username", username);
		String delete = "";

		String group = lpdec(acc.encgroup, true);

		params.put("url0", bin2hex(acc.url));
		params.put("username0",
				crypto_base64_encode(acc.username = lpenc(lpdec(acc.username, true), true, sharekey)));
		params.put("password0",
				crypto_base64_encode(acc.password = lpenc(lpdec(acc.password, true), true, sharekey)));
		params.put("name0",
				crypto_base64_encode(acc.encname = lpenc(acc.name, true, sharekey)));
		params.put("type0", login_method());
		params.put("grouping0",
				crypto_base64_encode(acc.encgroup = lpenc(group, true, sharekey)));
		params.put("extra0",
				crypto_base64_encode(acc.extra = lpenc(lpdec(acc.extra, true), true, sharekey)));
		params.put("realm0",
				crypto_base64_encode(acc.realm = lpenc(lpdec(acc.realm, true), true, sharekey)));
		if (acc.save_all)
			params.put("save_all0", "1");
		if (acc.attachkey != null && acc.attachkey.length() > 0)
			params.put("attachkey0", acc.attachkey = lpenc(lpdec(acc.attachkey, false), false, sharekey));

		params.put("origaid0", acc.aid);
		Vector fields = acc.fields;
		for(int j = 0; j < fields.size(); j++) {
			LPField field = (LPField) fields.elementAt(j);
			String fieldval = field.value;
			String fieldtype = field.type;
			if (fieldtype.equals("text") ||
					fieldtype.equals("email") ||
					fieldtype.equals("tel") ||
					fieldtype.equals("password") ||
					fieldtype.equals("textarea") ||
					fieldtype.equals("hidden")) {
				fieldval = crypto_base64_encode(field.value = lpenc(lpdec(fieldval, true), true, sharekey));
			}
			else if (fieldtype.equals("checkbox") ||
					fieldtype.equals("radio")) {
				// Checkbox and radio values carry a "-1" or "-0" suffix for their checked state,
				// the form that updateAndEncryptData reads back.
				fieldval += field.checked ? "-1" : "-0";
			}
			params.put("fields0name" + j, field.name);
			params.put("fields0type" + j, field.type);
			params.put("fields0value" + j, fieldval);
			params.put("fields0formname" + j, field.formname);
		}

		if (!acc.individualshare) {
			delete += acc.aid + ",";

			synchronized (LPLock) {
				int size = instance.LPAccounts.size();
				for (int i = 0; i < size; i++) {
					if (((LPAccount) instance.LPAccounts.elementAt(i)).aid.equals(acc.aid)) {
						instance.LPAccounts.removeElementAt(i);
						break;
					}
				}
			}
		}

		// aid "0" marks the account as new for the server's reply; sharedfromaid "1" is set when
		// the folder was not given to the user.
		acc.aid = "0";
		String id = share.id;
		acc.sharedfolderid = id;
		acc.individualshare = false;
		acc.sharedfromaid = !share.give ? "1" : "";
		params.put("sharedfolderid", id);
		params.put("todelete", delete);
		make_update_request(instance.URLPrefix2 + "lastpass/api.php", params, acc);
	}

	/**
	 * Reverse of moveIntoSharedFolder: values are decrypted with the folder's key and re-encrypted
	 * with the default key. The account leaves the folder (sharedfolderid null) and the source
	 * folder goes in origsharedfolderid. folderid is looked up as a folder name through
	 * getshare(String).
	 */
	public void moveIntoVault(LPAccount acc, String folderid) {
		LPShare share = getshare(folderid);
		if (share == null)
			return;

		Hashtable params = new Hashtable();
		params.put("cmd", "uploadaccounts");
		params.put("username", username);
		String delete = "";

		String group = lpdec(acc.encgroup, true);

		params.put("url0", bin2hex(acc.url));
		params.put("username0",
				crypto_base64_encode(acc.username = lpenc(lpdec(acc.username, true, share.key), true)));
		params.put("password0",
				crypto_base64_encode(acc.password = lpenc(lpdec(acc.password, true, share.key), true)));
		params.put("name0",
				crypto_base64_encode(acc.encname = lpenc(acc.name, true)));
		params.put("type0", login_method());
		params.put("grouping0",
				crypto_base64_encode(acc.encgroup = lpenc(group, true)));
		params.put("extra0",
				crypto_base64_encode(acc.extra = lpenc(lpdec(acc.extra, true, share.key), true)));
		params.put("realm0",
				crypto_base64_encode(acc.realm = lpenc(lpdec(acc.realm, true, share.key), true)));
		if (acc.save_all)
			params.put("save_all0", "1");
		if (acc.attachkey != null && acc.attachkey.length() > 0)
			params.put("attachkey0", acc.attachkey =
					lpenc(lpdec(acc.attachkey, false, share.key), false));

		params.put("origaid0", acc.aid);
		Vector fields = acc.fields;
		for(int j = 0; j < fields.size(); j++) {
			LPField field = (LPField) fields.elementAt(j);
			String fieldval = field.value;
			String fieldtype = field.type;
			if (fieldtype.equals("text") ||
					fieldtype.equals("email") ||
					fieldtype.equals("tel") ||
					fieldtype.equals("password") ||
					fieldtype.equals("textarea") ||
					fieldtype.equals("hidden")) {
				fieldval = crypto_base64_encode(field.value = lpenc(lpdec(fieldval, true, share.key), true));
			}
			else if (fieldtype.equals("checkbox") ||
					fieldtype.equals("radio")) {
				fieldval += field.checked ? "-1" : "-0";
			}
			params.put("fields0name" + j, field.name);
			params.put("fields0type" + j, field.type);
			params.put("fields0value" + j, fieldval);
			params.put("fields0formname" + j, field.formname);
		}

		if (!acc.individualshare) {
			delete += acc.aid + ",";

			synchronized (LPLock) {
				int size = instance.LPAccounts.size();
				for (int i = 0; i < size; i++) {
					if (((LPAccount) instance.LPAccounts.elementAt(i)).aid.equals(acc.aid)) {
						instance.LPAccounts.removeElementAt(i);
						break;
					}
				}
			}
		}

		acc.aid = "0";
		acc.sharedfolderid = null;
		acc.individualshare = false;
		acc.sharedfromaid = "";
		params.put("origsharedfolderid", share.id);
		params.put("todelete", delete);
		make_update_request(instance.URLPrefix2 + "lastpass/api.php", params, acc);
	}

	public boolean multifactor_reprompt(String url, Hashtable params, boolean no_callback) {
		return multifactor_reprompt( url, params, no_callback, null );
	}

	/**
	 * mon is zero-based, so 1 is February, with the Gregorian leap rule: 2000 gives 29, 1900 gives
	 * 28, 2024 gives 29. 3, 5, 8 and 10 (April, June, September, November) give 30, and every
	 * other value gives 31.
	 */
	public int num_days(int year, int mon) {
		if (mon == 1) {
			return
					year % 4 == 0 && (
							year % 100 != 0 ||
									year % 400 == 0) ?
							29 : 28;
		}
		else if (mon == 3 ||
				mon == 5 ||
				mon == 8 ||
				mon == 10)
			return 30;
		else
			return 31;
	}

	/**
	 * Copies the key/value map of a SHAP record into the push. id, aid and sharekeyhexenc go to
	 * their own fields, and every other listed key goes into account. numf and numof expand into
	 * fields and otherfields maps read from f<j>... and of<j>.... A missing id or sharekeyhexenc
	 * ends the scan, leaving keys not yet reached unset.
	 */
	void parseAutoPushMobile(HashMap<String, String> results, LPShareeAutoPush pushObj) {
		String[] keys = {
				"id", "aid", "sharekeyhexenc", "name", "group", "username", "password", "extra", "url", "rurl",
				"fav", "never_autofill", "pwprotect", "basic_auth",
				"autologin", "last_touch", "last_modified", "urid", "last_pw_change", "numf", "numof", "favico", "nexturid"
				, "method", "is_http", "manual"

		};

		for ( int i = 0; i < keys.length; i++ ) {
			String key = keys[i];
			boolean bContains = results.containsKey( key );
			if ( !bContains ) {
				if ( key.equals("id") || key.equals("sharekeyhexenc") )
					break;
			}
			if ( bContains ) {
				String temp = results.get( key );
				if ( key.equals( "id" ) ) {
					pushObj.id = temp;
					continue;
				}
				else if ( key.equals( "aid" ) ) {
					pushObj.aid = temp;
					continue;
				}
				else if ( key.equals( "sharekeyhexenc" ) ) {
					pushObj.sharekeyhexenc = temp;
					continue;
				}

				pushObj.account.put( key, temp );

				if ( key.equals("numf") ) {
					// A non-numeric count throws NumberFormatException, which propagates to
					// parse_mobile and fails the whole parse.
					long numFields = Long.parseLong(temp);
					for ( long j = 0; j < numFields; j++ ) {
						HashMap<String, String> field = new HashMap<String, String>();
						field.put("urid", results.get("f"+j+"urid" ) );
						field.put("name", results.get("f"+j+"name" ) );
						field.put("value", results.get("f"+j+"value" ) );
						field.put("type", results.get("f"+j+"type" ) );
						pushObj.fields.add( field );
					}
				}

				if ( key.equals("numof") ) {
					long numFields = Long.parseLong(temp);
					for ( long j = 0; j < numFields; j++ ) {
						HashMap<String, String> field = new HashMap<String, String>();
						field.put("urid", results.get("of"+j+"urid" ) );
						field.put("name", results.get("of"+j+"name" ) );
						field.put("value", results.get("of"+j+"value" ) );
						field.put("type", results.get("of"+j+"type" ) );
						field.put("formname", results.get("of"+j+"formname" ) );
						pushObj.otherfields.add( field );
					}
				}
			}
		}

	}

	/**
	 * Reads the format write_attach produces: "LPAT", a four-byte version length, the version
	 * digits, then records. Each record is a four-byte record length, a four-byte name length, the
	 * name, a four-byte data length and the data. For name "a" and data "xy" the record body is
	 * 4+1+4+2 = 11 and the record takes 15 bytes. Other input gives an empty table.
	 */
	Hashtable parse_attach_data(String data) {
		Hashtable ret = new Hashtable();
		if (data != null && data.length() > 0 && data.indexOf("LPAT") == 0) {
			int dataLength = data.length();
			int fileRecordLength = unserialize_num(data.substring(4, 8));
			int dataStart = fileRecordLength + 8;
			while (dataStart < dataLength) {
				int recordStart = dataStart;
				int recordLength = unserialize_num(data.substring(dataStart, dataStart += 4));
				int fieldNameLength = unserialize_num(data.substring(dataStart, dataStart += 4));
				String field = data.substring(dataStart, dataStart + fieldNameLength);
				dataStart += fieldNameLength;
				int fieldDataLength = unserialize_num(data.substring(dataStart, dataStart += 4));
				String value = data.substring(dataStart, dataStart + fieldDataLength);
				ret.put(field, value);
				// the next record starts after this record's length prefix and body
				dataStart = recordStart + recordLength + 4;
			}
		}
		return ret;
	}

    /**
     * Parses the mobile account data into parsevals and the lists of this object.
     * Returns false on malformed data, an expired trial or a failed user or device check.
     */
    public boolean parse_mobile(String parsestring, parse_mobile_values parsevals) {
        try {
            // ISO-8859-1 maps each char to one byte, so byte offsets into ret and char offsets
            // into parsestring agree. Lengths are read from ret by unserialize_num and values cut
            // from the string by response_substring.
            byte ret[] = parsestring.getBytes("ISO-8859-1");

            // Data that does not start with the LPAV tag is rejected before any field of this
            // object is touched.
            if (!response_substring(parsestring, 0, 4).equals("LPAV")) {
                return false;
            }

            // The LPAV record's length sits at 4..8 and its digits follow. For body "123" that
            // length is 3, and the version is read from offsets 8..11. The loop below starts again
            // at 0 and treats LPAV as an ordinary record that no branch handles.
            parsevals.accts_version = Integer.parseInt(response_substring(parsestring, 8, (unserialize_num(ret, 4, 8) + 8)));

            // expiry values of the trial and premium tags
            parsevals.trialexp = null;
            parsevals.premiumexp = null;
            String trialtag = trialtag();

            // All ten never/only lists are replaced, so every parse starts them empty, even if it
            // later fails.
            neveraccounts = new Vector();
            nevergenerates = new Vector();
            neverformfills = new Vector();
            neverautologins = new Vector();
            nevershowicons = new Vector();
            onlyaccounts = new Vector();
            onlygenerates = new Vector();
            onlyformfills = new Vector();
            onlyautologins = new Vector();
            onlyshowicons = new Vector();

            int tagsize;
            String tag;

            int length = ret.length;
            int tagpos = 0;
            int pos;
            LPAccount currAccount = null;
            LPAppAccount currAppAccount = null;
            LPFormFill currFormFill = null;
            LPShare currShare = null;

            // -1 stands for "no trial record seen" unless the trial branch below sets a count.
            parsevals.trial_daysleft = -1;

            String modelstring;
            // Raised by a SHAR record that is unusable or unwanted and lowered by the next SHAR
            // that succeeds. While it is up, the ACCT, AACT, LPFF and FFCF records of that folder
            // are dropped.
            boolean skipping_tag = false;
            boolean in_appassoc = false;
            // equiv_domains, useriscbc and maxid belong to this object and are reset here, not in
            // parsevals, so EQDN, CBCU and id records rebuild them.
            equiv_domains = new Hashtable();
            useriscbc = false;
            maxid = 0;

            // Each record is a four-char tag, a four-byte big-endian body length and the body;
            // tagend is where the next record starts. A record at 100 with body length 20 has
            // tagend 128. tagpos jumps there after every record, however much of the body a branch
            // read, so unknown tags and unread trailing fields are skipped.
            while (tagpos < length) {
                pos = tagpos;
                tag = response_substring(parsestring, pos, (pos + 4));
                tagsize = unserialize_num(ret, (pos + 4), (pos + 8));
                int tagend = tagpos + tagsize + 8;

                // Inside a record each value is a four-byte length plus data; pos + 8 steps over
                // the tag and the record length. The first ten fields are always present.
                if (tag.equals("ACCT") && !skipping_tag) {
                    currAccount = new LPAccount();
                    pos = pos + 8;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currAccount.aid = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    // Ids also raise maxid so that get_new_id never hands out an id already in
                    // use.
                    update_maxid_if(currAccount.aid);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currAccount.encname = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currAccount.encgroup = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currAccount.hexurl = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    currAccount.url = hex2bin(currAccount.hexurl);
                    pos = pos + tagsize + 4;
                    currAccount.sn = currAccount.url.equals("http://sn");
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currAccount.extra = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currAccount.fav = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize).equals("1");

                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currAccount.sharedfromaid = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currAccount.username = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currAccount.password = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currAccount.pwprotect = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize).equals("1");
                    // Every later field is optional. Each is read only while pos is still before
                    // tagend, and a missing one takes the default in its else branch, so shorter
                    // records still parse and the skipped fields keep the positions aligned.
                    pos = pos + tagsize + 4;
                    // genpw tag; default to never generated
                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.genpw = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize).equals("1");
                        pos = pos + tagsize + 4;
                    } else {
                        currAccount.genpw = false;
                    }

                    // skipped field
                    if (pos < tagend) {
                        // The value skipped here is the sn flag that rewritelocalfile writes at
                        // this position; sn is taken from the URL instead.
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        pos = pos + tagsize + 4;
                    }

                    // last_touch tag; default to 0
                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.last_touch = response_substring(parsestring, (pos + 4), (pos
                                + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                    } else {
                        currAccount.last_touch = "0";
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.autologin = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize).equals("1");
                        pos = pos + tagsize + 4;
                    } else {
                        currAccount.autologin = false;
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.never_autofill = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize).equals("1");
                        pos = pos + tagsize + 4;
                    } else {
                        currAccount.never_autofill = false;
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.realm = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize);
                        pos = pos + tagsize + 4;
                    } else {
                        currAccount.realm = "";
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.fiid = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize);
                        pos = pos + tagsize + 4;
                    } else {
                        currAccount.fiid = "0";
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.custom_js = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize);
                        pos = pos + tagsize + 4;
                    } else {
                        currAccount.custom_js = "";
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.submit_id = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize);
                        pos = pos + tagsize + 4;
                    } else {
                        currAccount.submit_id = "";
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.captcha_id = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize);
                        pos = pos + tagsize + 4;
                    } else {
                        currAccount.captcha_id = "";
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.urid = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize);
                        // urid values share the id space and also raise maxid.
                        update_maxid_if(currAccount.urid);
                        pos = pos + tagsize + 4;
                    } else {
                        currAccount.urid = "";
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.basic_auth = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize).equals("1");
                        pos = pos + tagsize + 4;
                    } else {
                        currAccount.basic_auth = false;
                    }

                    // Four positions with no field of their own; rewritelocalfile writes four
                    // empty strings here so the later fields keep their places.
                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        pos = pos + tagsize + 4;
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        pos = pos + tagsize + 4;
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        pos = pos + tagsize + 4;
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        pos = pos + tagsize + 4;
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        // attachkey and attachpresent are always written together, so both are
                        // read once the first is present.
                        currAccount.attachkey = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.attachpresent = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize).equals("1");
                        pos = pos + tagsize + 4;
                    } else {
                        currAccount.attachkey = "";
                        currAccount.attachpresent = false;
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.individualshare = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize).equals("1");
                        pos = pos + tagsize + 4;
                    } else {
                        currAccount.individualshare = false;
                    }

                    // skipped fields
                    if (pos < tagend) {
                        // Two more placeholder positions, matched by two empty strings in
                        // rewritelocalfile.
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        pos = pos + tagsize + 4;
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        pos = pos + tagsize + 4;
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.last_modified = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize);
                        pos = pos + tagsize + 4;
                    }

                    // One placeholder between last_modified and last_pwchange.
                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        pos = pos + tagsize + 4;
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.last_pwchange = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize);
                        pos = pos + tagsize + 4;
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.created = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize);
                        pos = pos + tagsize + 4;
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.vulnerable = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize);
                        pos = pos + tagsize + 4;
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.pwch = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize);
                        pos = pos + tagsize + 4;
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAccount.breached = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize);
                        pos = pos + tagsize + 4;
                    }

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        // sntemplate is the last field, so pos is not advanced after it.
                        currAccount.sntemplate = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize);
                    }

                    currAccount.fields = new Vector();

                    // Records after a SHAR belong to that folder until the next SHAR. When the
                    // folder was not given to the user, sharedfromaid "1" marks the account as
                    // shared in. rewritelocalfile writes every personal record before the first
                    // SHAR for this reason.
                    if (currShare != null) {
                        currAccount.sharedfolderid = currShare.id;
                        if (!currShare.give) {
                            currAccount.sharedfromaid = "1";
                        }
                    }

                    parsevals.LPAccounts.addElement(currAccount);
                } else if (tag.equals("ACFL") || tag.equals("ACOF")) {
                    // ACFL and ACOF attach to the latest ACCT; before any ACCT, or while a folder
                    // is skipped, currAccount is null and the field is dropped.
                    if (currAccount != null) {
                        LPField currField = new LPField();
                        pos = pos + 8;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currField.name = utf8_decode(response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize));
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currField.type = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currField.value = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        // select-one values are stored in UTF-8 form and decoded here;
                        // rewritelocalfile encodes them again. Other values stay encrypted.
                        if (currField.type.equals("select-one")) {
                            currField.value = utf8_decode(currField.value);
                        }
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currField.checked = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize).equals("1");
                        pos = pos + tagsize + 4;
                        currField.otherfield = tag.equals("ACOF");
                        if (pos < tagend) {
                            tagsize = unserialize_num(ret, pos, (pos + 4));
                            currField.formname = utf8_decode(response_substring(parsestring, (pos + 4), (pos + 4)
                                    + tagsize));
                        } else {
                            currField.formname = "";
                        }
                        if (tag.equals("ACOF")) {
                            // An ACOF on an account whose username and password are both empty
                            // switches it to save_all, so getusernamefromacct and
                            // getpasswordfromacct read its fields instead.
                            if (!currAccount.save_all && currAccount.username.equals("") && currAccount.password.equals("")) {
                                currAccount.save_all = true;
                            }
                        }
                        currAccount.fields.addElement(currField);
                    }
                } else if (tag.equals("URUL")) {
                    // URUL body: hex-encoded URL, exact-host flag, then optional exact-port and
                    // case-insensitive flags, each "1" for true.
                    pos += 8;
                    tagsize = unserialize_num(ret, pos, pos + 4);
                    String url = hex2bin(response_substring(parsestring, pos + 4, pos + tagsize + 4));

                    pos += tagsize + 4;
                    tagsize = unserialize_num(ret, pos, pos + 4);
                    boolean host = true;
                    if ("1".equals(response_substring(parsestring, pos + 4, pos + tagsize + 4))) {
                        host = true;
                    } else {
                        host = false;
                    }
                    pos += tagsize + 4;

                    boolean port = false;
                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        if ("1".equals(response_substring(parsestring, pos + 4, pos + tagsize + 4))) {
                            port = true;
                        }
                        pos += tagsize + 4;
                    }

                    boolean insensitive = false;
                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        if ("1".equals(response_substring(parsestring, pos + 4, pos + tagsize + 4))) {
                            insensitive = true;
                        }
                    }


                    LPURLRule r = new LPURLRule();
                    r.setCaseInsensitive(insensitive);
                    r.setExactPort(port);
                    r.setExactHost(host);

                    if (insensitive) {
                        // Case-insensitive rules are lowercased once here; pathMatches and
                        // hostMatches lowercase the page side.
                        url = url.toLowerCase();
                    }
                    r.setUrl(url);

                    // Added to this object's urlRules, which must already exist;
                    // reset_account_data creates it.
                    urlRules.add(r);
                    
                } else if (tag.equals("TMPL")) {
                    // pos + 4 points at the record's own length, so the whole body is one JSON
                    // array of templates.
                    pos = pos + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    String snt = response_substring(parsestring, pos + 4, pos + 4 + tagsize);
                    // Each TMPL record replaces the template list. Entries that parse_sntemplate
                    // rejects are left out, and a JSON error keeps the templates added before it.
                    secureNoteTemplates = new Vector<SecureNoteTemplate>();
                    try {
                        JSONArray a = new JSONArray(snt);
                        for (int i = 0; i < a.length(); i++) {
                            SecureNoteTemplate template = parse_sntemplate(a.getJSONObject(i));
                            if (template != null) {
                                secureNoteTemplates.add(template);
                            }
                        }
                    } catch (JSONException e) {
                        log("template not parsed: " + e.toString());
                    }

                    
                } else if (tag.equals("AACT") && !skipping_tag) {
                    // Application accounts are only read when this object's LPAppAccounts exists;
                    // parsevals still receives them.
                    if (LPAppAccounts != null) {
                        currAppAccount = new LPAppAccount();
                        pos = pos + 8;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAppAccount.appaid = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        update_maxid_if(currAppAccount.appaid);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAppAccount.hexappname = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        // The app name is hex-encoded like account URLs.
                        currAppAccount.appname = hex2bin(currAppAccount.hexappname);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAppAccount.extra = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAppAccount.encname = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAppAccount.encgroup = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAppAccount.last_touch = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAppAccount.fiid = response_substring(parsestring, pos + 4, pos + 4 + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAppAccount.pwprotect = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize).equals("1");
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));

                        currAppAccount.fav = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize).equals("1");

                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAppAccount.script = response_substring(parsestring, pos + 4, pos + 4 + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAppAccount.wintitle = response_substring(parsestring, pos + 4, pos + 4 + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAppAccount.wininfo = response_substring(parsestring, pos + 4, pos + 4 + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAppAccount.exeversion = response_substring(parsestring, pos + 4, pos + 4 + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAppAccount.autologin = response_substring(parsestring, pos + 4, pos + 4 + tagsize).equals("1");
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAppAccount.warnversion = response_substring(parsestring, pos + 4, pos + 4 + tagsize).equals("1");
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAppAccount.exehash = response_substring(parsestring, pos + 4, pos + 4 + tagsize);

                        currAppAccount.fields = new Vector();

                        // Same folder rule as ACCT records.
                        if (currShare != null) {
                            currAppAccount.sharedfolderid = currShare.id;
                            if (!currShare.give) {
                                currAppAccount.sharedfromaid = "1";
                            }
                        }

                        parsevals.LPAppAccounts.addElement(currAppAccount);
                    }
                } else if (tag.equals("AACF")) {
                    // AACF fields attach to the latest AACT, or are dropped when it is null.
                    if (currAppAccount != null) {
                        LPAppField currAppField = new LPAppField();
                        pos = pos + 8;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAppField.id = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAppField.value = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAppField.type = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                        currAppAccount.fields.addElement(currAppField);
                    }
                } else if (tag.equals(trialtag)) {
                    // The trial value is the whole body, in seconds since 1970. It is ignored when
                    // any of the three flags tested here is set. A trial that has already expired
                    // makes the whole parse return false.
                    if (!LPISLOC && !IS_MCAFEE && !IS_AOL) {
                        parsevals.trialexp = response_substring(parsestring, pos + 8, pos + 8 + tagsize);
                        long trialtime = Long.parseLong(parsevals.trialexp) * 1000;
                        long currenttime = new Date().getTime();
                        if (currenttime > trialtime) {
                            return false;
                        }
                        double td = (double) (trialtime - currenttime);
                        // Rounded up: 36 hours left gives 2 days.
                        parsevals.trial_daysleft = (int) Math.ceil(td / (24.0 * 60.0 * 60.0 * 1000.0));
                    }
                } else if (tag.equals(premiumtag())) {
                    // The premium value is the whole body, kept as text in parsevals.
                    pos = pos + 4;
                    tagsize = unserialize_num(ret, pos, pos + 4);
                    parsevals.premiumexp = response_substring(parsestring, pos + 4, pos + 4 + tagsize);
                } else if (tag.equals("MODL")) {
                    // A non-numeric model leaves premium_model unset in parsevals.
                    pos = pos + 4;
                    tagsize = unserialize_num(ret, pos, pos + 4);
                    modelstring = response_substring(parsestring, pos + 4, pos + 4 + tagsize);
                    try {
                        parsevals.premium_model = Integer.parseInt(modelstring);
                    } catch (Exception ex) {
                        // a model that is not a number is ignored
                    }
                } else if (tag.equals("SUBS")) {
                    // Set directly on this object; "1" means an active subscription.
                    pos = pos + 4;
                    tagsize = unserialize_num(ret, pos, pos + 4);
                    this.hasactivesubscription = response_substring(parsestring, pos + 4, pos + 4 + tagsize).equals("1");
                } else if (tag.equals("SPMT")) {
                    // The first four prompt flags are required and the rest optional, in the order
                    // rewritelocalfile writes them.
                    pos = pos + 8;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    parsevals.login_site_prompt = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize).equals("1");
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    parsevals.edit_site_prompt = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize).equals("1");
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    parsevals.edit_sn_prompt = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize).equals("1");
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    parsevals.view_pw_prompt = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize).equals("1");
                    pos = pos + tagsize + 4;
                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        parsevals.view_ff_prompt = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize).equals("1");
                        pos = pos + tagsize + 4;
                    }
                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        parsevals.improve = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize).equals("1");
                        pos = pos + tagsize + 4;
                    }
                    if (pos < tagend) {
                        // switch identity tag
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        parsevals.switch_identity_prompt = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize).equals("1");
                        pos = pos + tagsize + 4;
                    }
                    if (pos < tagend) {
                        // switch formfill tag
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        parsevals.switch_f_prompt = response_substring(parsestring, (pos + 4), (pos + 4) + tagsize).equals("1");
                        pos = pos + tagsize + 4;
                    }
                    if (pos < tagend) {
                        // multifactor reprompt tag
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        parsevals.multifactor_reprompt = response_substring(parsestring, (pos + 4), (pos + 4) + tagsize).equals("1");
                        pos = pos + tagsize + 4;
                    }
                    // company prompts
                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        parsevals.company_login_site_prompt = response_substring(parsestring, (pos + 4), (pos + 4) + tagsize).equals("1");
                        pos = pos + tagsize + 4;
                    }
                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        parsevals.company_copyview_site_prompt = response_substring(parsestring, (pos + 4), (pos + 4) + tagsize).equals("1");
                    }

                } else if (tag.equals("PREF")) {
                    // The first three preferences are required and the others optional, in the
                    // order rewritelocalfile writes them; these go straight onto this object.
                    pos = pos + 8;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    allowmasterpasswordsave = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    logoffclosebrowser = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    logoffidle = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        noexport = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                    }
                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        logofflock =
                                response_substring(parsestring, (pos + 4), (pos + 4) + tagsize);
                        pos = pos + tagsize + 4;
                    }
                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        logoffscreen =
                                response_substring(parsestring, (pos + 4), (pos + 4) + tagsize);
                        pos = pos + tagsize + 4;
                    }
                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        logoffshutdown =
                                response_substring(parsestring, (pos + 4), (pos + 4) + tagsize);
                        pos = pos + tagsize + 4;
                    }
                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        sitepwlen =
                                response_substring(parsestring, (pos + 4), (pos + 4) + tagsize);
                        pos = pos + tagsize + 4;
                    }
                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        hideidentities = response_substring(parsestring, (pos + 4), (pos + 4) + tagsize).equals("1");
                        pos = pos + tagsize + 4;
                    }
                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        savesitestopersonal =
                                response_substring(parsestring, (pos + 4), (pos + 4) + tagsize);
                    } else {
                        savesitestopersonal = "";
                    }
                    // Re-split on every PREF, so an empty list leaves savesitestopersonalobj null
                    // and get_default_group then returns "".
                    savesitestopersonalobj = null;
                    if (savesitestopersonal.length() > 0) {
                        savesitestopersonalobj = split(savesitestopersonal, ",");
                    }

                } else if (tag.equals("LPFF") && parsevals.LPFormFills != null && !skipping_tag) {
                    // Fields up to notes are required, in a fixed order shared with
                    // rewritelocalfile. lastname2, a block of four, and creditmon follow as
                    // optional fields.
                    currFormFill = new LPFormFill();
                    pos = pos + 8;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.ffid = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    // Form-fill ids share the id space with accounts.
                    update_maxid_if(currFormFill.ffid);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.profiletype = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.encprofilename = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.profilelanguage = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.firstname = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.middlename = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.lastname = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.email = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.company = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.ssn = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.birthday = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.address1 = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.address2 = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.city = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.state = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.state_name = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.zip = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.country = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.country_cc3l = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.country_name = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.mobilephone = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.mobilephone3lcc = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.mobileext = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.evephone = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.evephone3lcc = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.eveext = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.phone = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.phone3lcc = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.phoneext = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.fax = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.fax3lcc = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.faxext = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.ccnum = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.ccexp = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.cccsc = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.username = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.address3 = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.title = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.gender = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.driverlicensenum = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.taxid = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.pwprotect = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize).equals("1");
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.bankname = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.bankacctnum = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.bankroutingnum = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.timezone = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.county = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.ccstart = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.ccname = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.ccissuenum = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.notes = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);

                    pos = pos + tagsize + 4;

                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currFormFill.lastname2 = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                    }
                    if (pos < tagend) {
                        // mobileemail, firstname2, firstname3 and lastname3 always appear
                        // together, so one check guards all four.
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currFormFill.mobileemail = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currFormFill.firstname2 = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currFormFill.firstname3 = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currFormFill.lastname3 = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                    }
                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currFormFill.creditmon = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize).equals("1");
                        pos = pos + tagsize + 4;
                    }

                    currFormFill.custom_fields = new Vector();

                    // Form fills in a folder take the folder's decrypted name as their group;
                    // personal ones get "".
                    if (currShare != null) {
                        currFormFill.group = currShare.decsharename;
                        currFormFill.sharedfolderid = currShare.id;
                    } else {
                        currFormFill.group = "";
                        currFormFill.sharedfolderid = null;
                    }

                    parsevals.LPFormFills.addElement(currFormFill);
                } else if (tag.equals("FFCF")) {
                    // Custom fields attach to the latest LPFF and are dropped while a folder is
                    // skipped.
                    if (currFormFill != null && !skipping_tag) {
                        LPCustomField currCustomField = new LPCustomField();
                        pos = pos + 8;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currCustomField.cfid = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        update_maxid_if(currCustomField.cfid);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currCustomField.text = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currCustomField.value = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currCustomField.alttext = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                        currFormFill.custom_fields.addElement(currCustomField);
                    }
                } else if (tag.equals("EQDN")) {
                    // Records a domain as equivalent to a group id. For domain1 "7" and hex of
                    // "example.com", "example.com" maps to "7" and, if "7" is not yet a key, "7"
                    // maps back to "example.com". Domains with the same group id are then treated
                    // as one site.
                    pos = pos + 8;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    String domain1 = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    String domain2 = hex2bin(response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize));
                    pos = pos + tagsize + 4;
                    equiv_domains.put(domain2, domain1);
                    if (!equiv_domains.containsKey(domain1)) {
                        equiv_domains.put(domain1, domain2);
                    }
                } else if (tag.equals("IDNT")) {
                    // Identity: id, encrypted name, aid list, ffid list, protection flag, then
                    // optional appaid list.
                    LPIdentity currIdentity = new LPIdentity();
                    pos = pos + 8;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    String id = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    currIdentity.iid = id;
                    // The identity whose id equals curriid is handed back as curr_lpi.
                    if (curriid != null && curriid.equals(id)) {
                        parsevals.curr_lpi = currIdentity;
                    }
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currIdentity.enciname = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    currIdentity.needsdeciname = true;
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currIdentity.aids = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currIdentity.ffids = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currIdentity.pwprotect = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize).equals("1");
                    pos = pos + tagsize + 4;
                    if (pos < tagend) {
                        // appaids tag
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currIdentity.appaids = response_substring(parsestring, (pos + 4), (pos + 4) + tagsize);
                    } else {
                        currIdentity.appaids = "";
                    }
                    parsevals.LPIdentities.addElement(currIdentity);
                } else if (tag.equals("NEVR")) {
                    // op selects the list: 0 accounts, 1 generates, 2 form fills, 3 autologins, 6
                    // show icons, and 10000 plus the same numbers for the only-lists. Other values
                    // are ignored. The domain is stored hex-encoded.
                    pos = pos + 8;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    String op = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    String domain = hex2bin(response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize));
                    pos = pos + tagsize + 4;
                    if (op.equals("0")) {
                        neveraccounts.addElement(domain);
                    } else if (op.equals("1")) {
                        nevergenerates.addElement(domain);
                    } else if (op.equals("2")) {
                        neverformfills.addElement(domain);
                    } else if (op.equals("3")) {
                        neverautologins.addElement(domain);
                    } else if (op.equals("6")) {
                        nevershowicons.addElement(domain);
                    } else if (op.equals("10000")) {
                        onlyaccounts.addElement(domain);
                    } else if (op.equals("10001")) {
                        onlygenerates.addElement(domain);
                    } else if (op.equals("10002")) {
                        onlyformfills.addElement(domain);
                    } else if (op.equals("10003")) {
                        onlyautologins.addElement(domain);
                    } else if (op.equals("10006")) {
                        onlyshowicons.addElement(domain);
                    }
                } else if (tag.equals("ENCU")) {
                    // The body is the username encrypted with the default key. When it is
                    // non-empty and does not decode to this.username, the parse fails with the
                    // "invalidpassword" message. An empty body, or adminoverride(), skips the
                    // check.
                    if (!adminoverride()) {
                        pos = pos + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        String encryptedUsername = response_substring(parsestring, (pos + 4), (pos + 4) + tagsize);
                        if (encryptedUsername.length() > 0) {
                            String decryptedUsername = lpdec(encryptedUsername, false);
                            String decryptedUsername2 = utf8_decode(decryptedUsername);
                            if (!decryptedUsername2.equals(username)) {
                                if (decryptedUsername.length() == 0) {
                                    log("decrypted username is blank");
                                } else {
                                    log("decrypted username does not match");
                                }
                                parsevals.failure_message = gs("invalidpassword");
                                return false;
                            }
                        }
                    }
                } else if (tag.equals("CBCU")) {
                    // CBCU, ENTU and MXID bodies are single raw values read through the record's
                    // own length.
                    pos = pos + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    String iscbc = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    useriscbc = iscbc.equals("1");
                } else if (tag.equals("ENTU")) {
                    pos = pos + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    String isepa = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    isenterpriseaccount = isepa.equals("1");
                } else if (tag.equals("MXID")) {
                    pos = pos + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    String mx = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    update_maxid_if(mx);
                } else if (tag.equals("DVID")) {
                    // The body is the device id encrypted with the default key. When it is present
                    // and differs from get_imei(), the account lists of this object are emptied
                    // and the parse fails.
                    pos = pos + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    String dvid = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    if (dvid != null && dvid.length() > 0) {
                        dvid = utf8_decode(lpdec(dvid, false));
                        if (!dvid.equals(get_imei())) {
                            LPAccounts = new Vector();
                            LPAppAccounts = new Vector();
                            LPFormFills = new Vector();
                            return false;
                        }
                    }
                } else if (tag.equals("ATVR")) {
                    // A non-numeric attachment version leaves attachversion unchanged.
                    pos = pos + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    String version = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    try {
                        attachversion = Integer.parseInt(version);
                    } catch (NumberFormatException ex) {
                    }
                } else if (tag.equals("ATTA")) {
                    // Id, parent and lowercase MIME type are required; storage key, size and
                    // encrypted file name are optional and default to "".
                    if (parsevals.LPAttaches != null) {
                        LPAttach currAttach = new LPAttach();
                        pos = pos + 8;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAttach.id = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAttach.parent = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize);
                        pos = pos + tagsize + 4;
                        tagsize = unserialize_num(ret, pos, (pos + 4));
                        currAttach.mimetype = response_substring(parsestring, (pos + 4), (pos + 4)
                                + tagsize).toLowerCase();
                        pos = pos + tagsize + 4;
                        if (pos < tagend) {
                            tagsize = unserialize_num(ret, pos, (pos + 4));
                            currAttach.storagekey = response_substring(parsestring, (pos + 4), (pos + 4)
                                    + tagsize);
                            pos = pos + tagsize + 4;
                        } else {
                            currAttach.storagekey = "";
                        }
                        if (pos < tagend) {
                            tagsize = unserialize_num(ret, pos, (pos + 4));
                            currAttach.storagesize = response_substring(parsestring, (pos + 4), (pos + 4)
                                    + tagsize);
                            pos = pos + tagsize + 4;
                        } else {
                            currAttach.storagesize = "";
                        }
                        if (pos < tagend) {
                            tagsize = unserialize_num(ret, pos, (pos + 4));
                            currAttach.encfilename = response_substring(parsestring, (pos + 4), (pos + 4)
                                    + tagsize);
                        } else {
                            currAttach.encfilename = "";
                        }
                        parsevals.LPAttaches.addElement(currAttach);
                    }
                } else if (tag.equals("AASN") || tag.equals("AASA")) {
                    // Title, id and optional URL; a URL makes the entry an app action, otherwise
                    // the title and id go into the app map.
                    pos += 8;
                    tagsize = unserialize_num(ret, pos, pos + 4);
                    String title = response_substring(parsestring, pos + 4, pos + 4 + tagsize);
                    pos += 4 + tagsize;
                    tagsize = unserialize_num(ret, pos, pos + 4);
                    String id = response_substring(parsestring, pos + 4, pos + 4 + tagsize);
                    pos += 4 + tagsize;

                    String url = "";
                    if (pos < tagend) {
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        url = response_substring(parsestring, pos + 4, pos + 4 + tagsize);
                    }

                    // beginAppAssoc runs before the first such record, and endAppAssoc runs once
                    // after the loop.
                    if (!in_appassoc) {
                        beginAppAssoc();
                        in_appassoc = true;
                    }
                    if (url.length() > 0) {
                        addAppAction(title, url);
                    } else {
                        addToAppMap(title, id);
                    }
                } else if (tag.equals("SHAR")) {
                    // A null LPShares in parsevals means folders are not wanted, so this folder
                    // and its items are skipped.
                    if (parsevals.LPShares == null) {
                        skipping_tag = true;
                    } else {
                        LPShare currentShare = new LPShare();
                        pos += 8;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentShare.id = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                        pos += tagsize + 4;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentShare.sharekey = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                        pos += tagsize + 4;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentShare.sharename = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                        pos += tagsize + 4;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentShare.readonly = response_substring(parsestring, pos + 4, pos + tagsize + 4).equals("1");
                        pos += tagsize + 4;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentShare.give = response_substring(parsestring, pos + 4, pos + tagsize + 4).equals("1");
                        pos += tagsize + 4;
                        if (pos < tagend) {
                            tagsize = unserialize_num(ret, pos, pos + 4);
                            currentShare.sharekeyaes = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                            pos += tagsize + 4;
                        } else {
                            currentShare.sharekeyaes = "";
                        }
                        if (pos < tagend) {
                            tagsize = unserialize_num(ret, pos, pos + 4);
                            currentShare.associative = response_substring(parsestring, pos + 4, pos + tagsize + 4).equals("1");
                        } else {
                            currentShare.associative = false;
                        }
                        // The folder key comes from sharekeyaes decrypted with the default key.
                        // Failing that, and when an encrypted private key exists, it comes from
                        // rsa_decrypt of sharekey.
                        if (currentShare.sharekeyaes != null && currentShare.sharekeyaes.length() > 0) {
                            currentShare.key = lpdec(currentShare.sharekeyaes, true);
                        }
                        if ((currentShare.key == null || currentShare.key.length() == 0) && privatekeyenc != null) {
                            currentShare.key = rsa_decrypt(currentShare.sharekey);
                        }
                        // Without a key the folder cannot be read, so it and every item up to the
                        // next SHAR are skipped.
                        if (currentShare.key == null || currentShare.key.length() == 0) {
                            skipping_tag = true;
                        } else {
                            // The key is stored as hex and turned into bytes before it decrypts
                            // the folder name.
                            currentShare.key = hex2bin(currentShare.key);
                            String decsharename = lpdec(currentShare.sharename, false, currentShare.key);
                            currentShare.decsharename = utf8_decode(decsharename);
                            LPAccount groupAccount = new LPAccount();
                            groupAccount.aid = currentShare.id;
                            groupAccount.encname = "";
                            groupAccount.encgroup = "";
                            groupAccount.url = "http://group";
                            groupAccount.hexurl = bin2hex("http://group");
                            groupAccount.extra = "";
                            groupAccount.sharedfromaid = "";
                            groupAccount.attachkey = "";
                            groupAccount.attachpresent = false;
                            groupAccount.username = "";
                            groupAccount.password = "";
                            groupAccount.last_touch = "0";
                            groupAccount.realm = "";
                            groupAccount.fiid = "0";
                            groupAccount.custom_js = "";
                            groupAccount.submit_id = "";
                            groupAccount.captcha_id = "";
                            groupAccount.urid = "";
                            groupAccount.sharedfolderid = currentShare.id;
                            groupAccount.fields = new Vector();
                            parsevals.LPAccounts.addElement(groupAccount);
                            parsevals.LPShares.addElement(currentShare);
                            // Later items attach to this folder through currShare.
                            currShare = currentShare;
                            skipping_tag = false;
                        }
                    }
                } else if (tag.equals("PNDG")) {
                    // Pending shares need both target lists; the fields follow the order
                    // rewritelocalfile uses for PNDG.
                    if (parsevals.LPPendingShares != null && parsevals.LPAccounts != null) {
                        LPPendingShare currentPendingShare = new LPPendingShare();
                        pos += 8;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentPendingShare.id = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                        pos += tagsize + 4;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentPendingShare.fiid = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                        pos += tagsize + 4;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentPendingShare.sharerusername = fix_username(response_substring(parsestring, pos + 4, pos + tagsize + 4));
                        pos += tagsize + 4;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentPendingShare.sharedfromaid = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                        pos += tagsize + 4;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentPendingShare.sharemessage = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                        pos += tagsize + 4;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentPendingShare.sharekeyenchex = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                        pos += tagsize + 4;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentPendingShare.sharekeyenchexsig = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                        pos += tagsize + 4;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentPendingShare.sharename = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                        pos += tagsize + 4;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentPendingShare.sharegroup = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                        pos += tagsize + 4;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentPendingShare.username = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                        pos += tagsize + 4;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentPendingShare.password = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                        pos += tagsize + 4;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentPendingShare.extra = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                        pos += tagsize + 4;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentPendingShare.shareautoaccept = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                        pos += tagsize + 4;
                        // shareafids
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        // The count is followed by that many domain/afid pairs; a non-numeric
                        // count leaves shareafids empty.
                        String afcountstr = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                        pos += tagsize + 4;
                        currentPendingShare.shareafids = new Hashtable();
                        try {
                            int afcount = Integer.parseInt(afcountstr);
                            for (int i = 0; i < afcount; i++) {
                                tagsize = unserialize_num(ret, pos, pos + 4);
                                String domain = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                                pos += tagsize + 4;
                                tagsize = unserialize_num(ret, pos, pos + 4);
                                String afid = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                                currentPendingShare.shareafids.put(domain, afid);
                                pos += tagsize + 4;
                            }
                        } catch (NumberFormatException nfe) {
                            // the afid count is not a number; the afids read so far are kept
                        }
                        parsevals.LPPendingShares.add(currentPendingShare);
                    }
                } else if (tag.equals("SHAP")) {
                    // aid first, then key/value pairs until the record ends; parseAutoPushMobile
                    // turns the map into the push.
                    if (parsevals.LPShareeAutoPushes != null) {
                        LPShareeAutoPush currentSAP = new LPShareeAutoPush();
                        HashMap<String, String> mobilemap = new HashMap<String, String>();
                        pos += 8;
                        tagsize = unserialize_num(ret, pos, pos + 4);
                        currentSAP.aid = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                        pos += tagsize + 4;
                        while (pos < tagend) {
                            tagsize = unserialize_num(ret, pos, pos + 4);
                            String key = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                            pos += tagsize + 4;
                            tagsize = unserialize_num(ret, pos, pos + 4);
                            String val = response_substring(parsestring, pos + 4, pos + tagsize + 4);
                            pos += tagsize + 4;
                            mobilemap.put(key, val);
                        }
                        parseAutoPushMobile(mobilemap, currentSAP);
                        parsevals.LPShareeAutoPushes.add(currentSAP);
                    }
                } else if (tag.equals("EMER") || tag.equals("EMEE")) {
                    // Email, accepted, confirmed, hours to override, override date and allowed
                    // access; EMER records go to the sharers list and EMEE records to the sharees
                    // list.
                    LPEmergencyContact currentepc = new LPEmergencyContact();
                    pos = pos + 8;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currentepc.email = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currentepc.accepted = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currentepc.confirmed = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currentepc.hours_to_override = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currentepc.override_date = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currentepc.allowed_access = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    pos = pos + tagsize + 4;

                    if (tag.equals("EMER")) {
                        parsevals.LPEmergencySharers.add(currentepc);
                    } else {
                        parsevals.LPEmergencySharees.add(currentepc);
                    }
                }

                // while a shared folder is skipped, following fields attach to no account
                if (skipping_tag) {
                    // Nulling the current items stops ACFL, ACOF and AACF records of a skipped
                    // folder from attaching to an earlier account.
                    currAccount = null;
                    currAppAccount = null;
                }
                tagpos = tagend;
            }
            // We may have ended the parsing with an open appassoc, need to close it
            if (in_appassoc) {
                endAppAssoc();
            }
            // Runs once the whole vault is read, so folders that arrived without sharekeyaes get
            // one uploaded.
            processSharedFolderKeys(parsevals.LPShares);
            return true;
        } catch (StringIndexOutOfBoundsException e) {
            return false;
        } catch (UnsupportedEncodingException e) {
            return false;
        } catch (NumberFormatException e) {
            return false;
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

	/**
	 * A null argument leaves the current preferences in place.
	 */
	public void setDefaultPreferences(DefaultPreferences prefs) {
		if (prefs != null)
			defaultPreferences = prefs;
	}

	public boolean showpref(String name) {
		return getDefaultPreferences().showpref(name);
	}

	/**
	 * Builds a template from an object with id, title and fields. fields may be a JSON array or a
	 * string holding one; "options" is optional per field. Any missing required key gives null and
	 * a log entry.
	 */
	public SecureNoteTemplate parse_sntemplate(JSONObject jsonTemplate) {

		if (jsonTemplate == null) {
			return null;
		}

		try {
			SecureNoteTemplate sntemplate = new SecureNoteTemplate();
			sntemplate.setId(jsonTemplate.getString("id"));
			sntemplate.setTitle(jsonTemplate.getString("title"));

			JSONArray jsonFields = null;

			Object fieldsObj = jsonTemplate.get("fields");
			// A fields value of any other type leaves the template without a field list.
			if (fieldsObj instanceof String) {
				jsonFields = new JSONArray((String) fieldsObj);
			} else if (fieldsObj instanceof JSONArray) {
				jsonFields = (JSONArray) fieldsObj;
			}

			if (jsonFields != null) {
				ArrayList<SecureNoteTemplate.SecureNoteTemplateField> fields =
						new ArrayList<SecureNoteTemplate.SecureNoteTemplateField>();

				for (int i = 0; i < jsonFields.length(); i++) {
					JSONObject jsonField = jsonFields.getJSONObject(i);


					SecureNoteTemplate.SecureNoteTemplateField field = new SecureNoteTemplate.SecureNoteTemplateField();
					field.setType(jsonField.getString("type"));
					field.setText(jsonField.getString("text"));

					if (jsonField.has("options")) {
						field.setOptions(jsonField.getString("options"));
					}

					fields.add(field);
				}

				sntemplate.setFields(fields);
			}

			return sntemplate;
		} catch (JSONException e) {
			log("unable to parse secure note template");
			return null;
		}
	}

	/**
	 * Inverse of parse_sntemplate; fields are always written as a JSON array, never as a string.
	 */
	public JSONObject serialize_sntemplate(SecureNoteTemplate template) {
		try {
			JSONObject tmpl = new JSONObject();
			tmpl.put("id", template.getId());
			tmpl.put("title", template.getTitle());
			tmpl.put("fields", serialize_sntemplate_fields(template));
			return tmpl;
		} catch (JSONException e) {
			log("unable to serialize secure note template");
			return null;
		}
	}

	JSONArray serialize_sntemplate_fields(SecureNoteTemplate template) {
		JSONArray fields = new JSONArray();

		for (SecureNoteTemplate.SecureNoteTemplateField field : template.getFields()) {
			JSONObject f = new JSONObject();
			try {
				f.put("type", field.getType());
				f.put("text", field.getText());
				f.put("options", field.getOptions());
			} catch (JSONException e) {
				log("failed to serialize secure note template " + template.getTitle());
			}
			fields.put(f);
		}

		return fields;
	}

	public LPURL parse_url(String url)
	{
		LPURL common = new LPURL();
		if(url != null){
			common.host = url;

			int protocol_end = common.host.indexOf("://");
			if (protocol_end != -1){
				common.protocol = common.host.substring(0, protocol_end).toLowerCase();
				common.host = common.host.substring(protocol_end + 3);
			}

			int script = common.host.indexOf("?");
			if (script != -1)
				common.host = common.host.substring(0, script);

			int path_start = common.host.indexOf("/");
			if (path_start != -1){
				common.path = common.host.substring(path_start);
				common.host = common.host.substring(0, path_start);
			}

			int uend = common.host.indexOf("@");
			if (uend != -1)
				common.host = common.host.substring(uend + 1);

			int port_start = common.host.indexOf(":");
			if (port_start != -1){
				common.port = common.host.substring(port_start + 1);
				common.host = common.host.substring(0, port_start);
			}

			if (common.host.endsWith("."))
				common.host = common.host.substring(0, common.host.length() - 1);

			common.host = common.host.toLowerCase();
		}
		return common;
	}

	/**
	 * Binary form of the single-iteration key: the SHA-256 of the fixed username plus the
	 * password, as 32 bytes.
	 */
	public String return_lp_key(String username, String password)
	{
		String shakey = SHA256(fix_username(username) + password);
		return hex2bin(shakey);
	}

	/**
	 * Single-iteration login hash: the key is hex-encoded and used in the username slot of a
	 * second round with the same password, and that result is returned in hex.
	 */
	public String return_lp_hash(String username, String password)
	{
		return bin2hex(return_lp_key(bin2hex(return_lp_key(username,password)), password));
	}

	public String pbkdf2(String password, String salt, int iters, int keylen)
	{
		return sha256.pbkdf2(password, salt, iters, keylen);
	}

	/**
	 * Stores both the field, which get_key_iterations checks first, and the per-user "iter" pref
	 * for later sessions.
	 */
	public void set_key_iterations(int i)
	{
		//Remember the iterations count:
		iterations = i;
		setpref("iter", Integer.toString(i), true);
	}

	/**
	 * Per-user names get the hex SHA-256 of the username appended, the same way getpref(key, true)
	 * reads them; with no username nothing is written.
	 */
	public void setpref(String name, String val, boolean peruser)
	{
		// Per-user prefs are keyed with a hash of the username
		if (peruser) {
			if (username == null)
				return;
			name = name + SHA256(username);
		}
		setpref(name, val);
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	/**
	 * Shortens generated scripts by plain text replacement over the whole script, string literals
	 * included. Longer names are replaced before names they begin with, for example lp_inputs
	 * before lp_input. The final step turns every remaining "lp_" into "l_", so a shrunk script
	 * must only call helpers shrunk the same way.
	 */
	public String shrinkJS(String script)
	{
		script = script.replace("lp_setvalue","lp_sv");
		script = script.replace("lp_setfieldvalue","lp_sfv");
		script = script.replace("lp_win","lp_w");
		script = script.replace("lp_doc","lp_d");
		script = script.replace("escaped_name","escn");
		script = script.replace("value_raw","vra");
		script = script.replace("is_shared","iss");
		script = script.replace("stop_form","sf");
		script = script.replace("lp_inputs","lp_ins");
		script = script.replace("lp_input","lp_in");
		script = script.replace("lp_forms","lp_fs");
		script = script.replace("lp_bestform","lp_bf");
		script = script.replace("lp_bestnuminputs","lp_bni");
		script = script.replace("lp_bestnumpass","lp_bnp");
		script = script.replace("lp_besttextelt","lp_bte");
		script = script.replace("lp_bestpasselt","lp_bpe");
		script = script.replace("lp_isvisible","lp_iv");
		script = script.replace("lp_currpasswordpat","lp_cpp");
		script = script.replace("lp_newpasswordpat","lp_npp");
		script = script.replace("lp_confirmpasswordpat","lp_cfpp");
		script = script.replace("lp_formElements","lp_fe");
		script = script.replace("lp_numinputs","lp_ni");
		script = script.replace("lp_numpass","lp_np");
		script = script.replace("lp_textelt","lp_te");
		script = script.replace("lp_passelt","lp_pe");
		script = script.replace("lp_currpasselt","lp_cpe");
		script = script.replace("lp_newpasselt","lp_nwpe");
		script = script.replace("lp_confirmpasselt","lp_cfpe");
		script = script.replace(") {","){");
		script = script.replace("; }",";}");
		script = script.replace(" == ","==");
		script = script.replace(" = ","=");
		script = script.replace(" + ","+");
		script = script.replace(" += ","+=");
		script = script.replace(" != ","!=");
		script = script.replace("; var",";var");
		script = script.replace(" || ","||");
		script = script.replace(" ^ ","^");
		script = script.replace(" < ","<");
		script = script.replace(" <= ","<=");
		script = script.replace(" ? ","?");
		script = script.replace(" : ",":");
		script = script.replace(" && ","&&");
		script = script.replace("){ ","){");
		script = script.replace("]; ","];");
		script = script.replace(" } ","}");
		script = script.replace("lp_","l_");
		return script;
	}

	public void poll_server() { poll_server(false); }

	/**
	 * Removes every occurrence, including ones formed by an earlier removal: removing "ab" from
	 * "aabb" gives "ab" and then "".
	 */
	public String remove_substring(String hs, String needle)
	{
		while(hs.indexOf(needle) != -1)
			hs = hs.substring(0, hs.indexOf(needle)) +
				hs.substring(hs.indexOf(needle) + needle.length());
		return hs;
	}

	/**
	 * Quotes the credentials as literals and delegates to the raw form.
	 */
	String prepareCustomJS(String script, String base_id, String passwd, String url, boolean is_only_prof_fields) {
		return prepareCustomJS_raw(script, getEscapedAndQuoted(base_id),
				getEscapedAndQuoted(passwd), url, is_only_prof_fields);
	}

	/**
	 * Wraps a site's custom script in a function that sets lpcurruser, lpcurrpass, lploc and
	 * lponlyfill, then clears the credentials. The url argument is the phase ("1", "2" or "3").
	 * Real credentials are only passed in phase 3, and only when the script mentions lpcurruser or
	 * lpcurrpass; otherwise they are ''. The lpcurrpage. and lpframeN. prefixes are stripped.
	 */
	String prepareCustomJS_raw(String script, String base_id, String passwd, String url, boolean is_only_prof_fields) {
		if(!url.equals("3"))
			passwd = "''";
		if(!url.equals("3"))
			base_id = "''";
		if(script.indexOf("lpcurruser") == -1)
			base_id = "''";
		if(script.indexOf("lpcurrpass") == -1)
			passwd = "''";
		String onlyprof = (is_only_prof_fields ? "1" : "null");

		script = "(function(){"+
			"lpcurruser=" + base_id + ";"+
			"lpcurrpass=" + passwd + ";"+
			"var lploc='" + escape(url) + "';"+
			"var lponlyfill=" + onlyprof + ";" +
			script + ";";
		script += "lpcurruser='';lpcurrpass='';})();";

		script = remove_substring(script, "lpcurrpage.");
		script = remove_substring(script, "lpframe1.");
		script = remove_substring(script, "lpframe2.");
		script = remove_substring(script, "lpframe3.");
		return script;
	}


	public String sharedfolderid(String name)
	{
		LPShare sh = getshare(name);
		return (sh != null) ? sh.id : null;
	}

	public Vector reorderOnURL(Vector items, String url)
	{
		return reorderOnURL(items, url, null);
	}

	/**
	 * Note the argument order: the five-argument form takes form fills before identities and app
	 * accounts, and this overload passes an empty identity list.
	 */
	public boolean rewritelocalfile(String filename, Vector accounts, Vector appAccounts, Vector formFills)
	{
		return rewritelocalfile(filename, accounts, formFills, new Vector(), appAccounts);
	}

	public void rewritelocalfile_background()
	{
		rewritelocalfile_background(null);
	}

	/**
	 * Runs the task on the calling thread; a platform subclass can override this to switch
	 * threads.
	 */
	public void run_on_main_thread(Runnable runnable)
	{
		runnable.run();
	}

	/**
	 * Lists that parse_mobile fills are recreated empty and the optional ones set to null, under
	 * LPLock. Prompt flags go back to off, improve to on, and accts_version to -1.
	 */
	public void reset_account_data()
	{
		synchronized (LPLock)
		{
			LPAccounts = new Vector();
			LPAppAccounts = new Vector();
			LPFormFills = new Vector();
			LPShares = null;
			LPPendingShares = null;
			LPShareeAutoPushes = null;
			LPAttaches = null;
			LPIdentities = null;

			LPEmergencySharees = null;
			LPEmergencySharers = null;
			currlpi = null;
			urlRules = new Vector<LPURLRule>();
			secureNoteTemplates = new Vector<SecureNoteTemplate>();
		}

		accts_version = -1;
		login_site_prompt = false;
		edit_site_prompt = false;
		edit_sn_prompt = false;
		view_pw_prompt = false;
		view_ff_prompt = false;

		improve = true;

		switch_identity_prompt = false;
		switch_f_prompt = false;
		multifactor_reprompt = false;
		company_login_site_prompt = false;
		company_copyview_site_prompt = false;
	}

	public String sharekey(LPAccount acc)
	{
		return sharekey(acc, LPShares);
	}

	/**
	 * Gives every folder missing an AES-wrapped key one, made by encrypting the hex of its key
	 * with the default key. Each new value is sent as shareid<i>, sharekey<i> and sharekeyaes<i>
	 * for the folder's index i, so the indices can have gaps. No request is made when nothing was
	 * wrapped. Failed encryptions are logged and skipped.
	 */
	public  void processSharedFolderKeys(Vector sharedFolders)
	{
		Hashtable table = new Hashtable();

		LPShare folder;
		String sharekeyaes;
		for (int i = 0; i < sharedFolders.size(); i++)
		{
			//Generate the sharekeyaes if necessary:
			folder = (LPShare)sharedFolders.elementAt(i);

			sharekeyaes = folder.sharekeyaes;
			if (sharekeyaes == null || sharekeyaes.length() == 0) {
				sharekeyaes = lpenc(bin2hex(folder.key), true);
				folder.sharekeyaes = sharekeyaes;

				if (folder.sharekeyaes == null || folder.sharekeyaes.length() <= 0)
				{
					log("re-encryption failed for " + folder.decsharename);
					continue;
				}

				table.put("shareid" + i, folder.id);
				table.put("sharekey" + i, folder.sharekey);
				table.put("sharekeyaes" + i, crypto_base64_encode(folder.sharekeyaes));
			}
		}

		if (table.size() > 0)
		{
			// Each folder adds three entries, so table.size() / 3 is the folder count.
			log("re-encrypted " + table.size() / 3 + " shared folder keys");
			makerequest(URLPrefix2 + "shared_folder_keys_upload.php",
				table, null);
		}
	}

	/**
	 * Accepts pending pushes. For each push the sharing key is RSA-decrypted, and name, group,
	 * username, password and extra are moved from that key to the default key. The same is done to
	 * field and other-field values, and the result is collected per aid. All collected pushes go
	 * in one request to showacceptshare.php. A push whose values fail to convert is skipped. A
	 * sharing key that fails to decrypt stops the whole method before any request is sent.
	 */
	public void processAutoPushes()
	{
		String [] fields = {"name", "group", "username", "password", "extra"};

		LPShareeAutoPush push;
		String sharekey;
		HashMap shareeautopushes = new HashMap();
		for (int i = 0; i < LPShareeAutoPushes.size(); i++)
		{
			push = (LPShareeAutoPush)LPShareeAutoPushes.elementAt(i);
			sharekey = rsa_decrypt(push.sharekeyhexenc);

			if (sharekey == null || sharekey.length() == 0)
			{
				log("could not process shareeautopush; unable to decrypt sharing key");
				return;
			}

			HashMap fdata = push.account;
			HashMap newfdata = new HashMap();
			String f, val, valplain;
			boolean processPush = true;
			for (int j = 0; j < fields.length; j++)
			{
				f = fields[j];
				if (!fdata.containsKey(f))
					continue;

				val = (String)fdata.get(f);
				valplain = lpdec(val, false, sharekey);

				if (val != null &&
					val.length() > 0 &&
					(valplain == null || valplain.length() == 0))
				{
					log("could not process shareeautopush for aid=" + push.aid + "; unable to decrypt " + f);
					processPush = false;
					break;
				}

				val = lpenc(valplain, false);

				if (valplain != null &&
					valplain.length() > 0 &&
					(val == null || val.length() == 0))
				{
					log("could not process shareeautopush for aid=" + push.aid + "; unable to reencrypt " + f);
					processPush = false;
					break;
				}

				newfdata.put(f, val);
			}

			if(!processPush)
				continue;
			if(!processAutoPushFields(push, push.fields, sharekey))
				continue;
			if(!processAutoPushFields(push, push.otherfields, sharekey))
				continue;

			HashMap postparams = new HashMap();
			postparams.put("id", push.id);
			postparams.put("aid", push.aid);
			postparams.put("numf", String.valueOf(push.fields.size()));
			postparams.put("numof", String.valueOf(push.otherfields.size()));
			for (int ii = 0; ii < push.fields.size(); ii++)
			{
				fdata = (HashMap)push.fields.get(ii);
				postparams.put("f" + ii + "urid", fdata.get("urid"));
				postparams.put("f" + ii + "name", fdata.get("name"));
				postparams.put("f" + ii + "value", fdata.get("value"));
				postparams.put("f" + ii + "type", fdata.get("type"));
			}
			for (int ii = 0; ii < push.otherfields.size(); ii++)
			{
				fdata = (HashMap)push.otherfields.get(ii);
				postparams.put("of" + ii + "urid", fdata.get("urid"));
				postparams.put("of" + ii + "name", fdata.get("name"));
				postparams.put("of" + ii + "value", fdata.get("value"));
				postparams.put("of" + ii + "type", fdata.get("type"));
				postparams.put("of" + ii + "formname", fdata.get("formname"));
			}
			// Converted values replace their encrypted originals; other account keys go through
			// unchanged.
			for (String k : push.account.keySet()) {
				postparams.put(k,
					(newfdata.containsKey(k)) ?
						newfdata.get(k) :
						push.account.get(k));
			}

			String aid = push.aid;
			if (!shareeautopushes.containsKey(aid))
				shareeautopushes.put(aid, new Vector());
			((Vector)shareeautopushes.get(aid)).add(postparams);
		}

		Hashtable postparams = new Hashtable();
		postparams.put("cmd", "updateautoshareepushes");
		postparams.put("from", "android");

		long n = 0;

		// Entries are prefixed share<n>, and n advances once per aid; numupdates reports the
		// number of aids.
		for (String aid : (Set<String>)shareeautopushes.keySet())
		{
			Vector updates = (Vector)shareeautopushes.get(aid);
			HashMap updateFields;

			for (int i = 0; i < updates.size(); i++)
			{
				updateFields = (HashMap)updates.get(i);

				for (Map.Entry entry : (Set<Map.Entry>)updateFields.entrySet())
					postparams.put("share" + n + (String)entry.getKey(), entry.getValue());
			}

			n++;
		}

		postparams.put("numupdates", String.valueOf(n));

		if(n > 0) {
			log("send request to autoaccept " + n + " shareeautopushes");
			RequestHandler acceptshareeautopushes_req = new AcceptShareeAutopushesHandler();
			makerequest(instance.URLPrefix2 + "showacceptshare.php",
				postparams, acceptshareeautopushes_req);
		} else {
			log("no shareeautopushes to autoaccept");
		}
	}

	/**
	 * Icons load on a background thread. A local "<username>_icons" file whose first line
	 * "iconsversion=N" has N at least iconsversion is used directly. Otherwise the icons are
	 * requested from the server. Nothing happens when doicons() is false.
	 */
	public  void process_icons()
	{
		if (!doicons())
			return;


		new Thread(new Runnable() {
			public void run() {
				boolean gotlocal = false;
				String fdata = readlocalfile(username + "_icons");
				try
				{
					if (fdata != null &&
						fdata.substring(0, "iconsversion=".length()).equals("iconsversion=") &&
						Integer.parseInt(fdata.substring("iconsversion=".length(), fdata.indexOf('\n'))) >= iconsversion)
					{
						(new IconsHandler()).Success(fdata, true);
						gotlocal = true;
					}
				}
				catch (StringIndexOutOfBoundsException e)
				{
				}

				if (!gotlocal)
				{
					makerequest(instance.URLPrefix2 + "geticon.php?versionsafari=0",
						null, new IconsHandler());
				}
			}
		}).start();
	}

	/**
	 * Sets the static key that every instance shares; the argument is the key itself despite its
	 * name.
	 */
	public void set_local_key(String password) {
		LPCommon.local_key = password;
	}

	public void remove_first_login_message() {
		if(has_login_message()) {
			loginMessages.removeElementAt(0);
			update_tree(true);
		}
	}

	// saving/reading attachments go here

	public void save_attach(String contents) {
		// Merges an attachment update into the stored set. The new version is read from its "LPAT"
		// header, and its records are applied as diffs to what read_attach returns. Both are then
		// written back.
		int new_version = get_version(contents, "LPAT");
		Hashtable table = read_attach();

		apply_attach_diffs(table, parse_attach_data(contents));

		write_attach(new_version, table);
	}

	public Hashtable read_attach() {
		String contents = readlocalfile(username + "_attach");
		if(contents == null) return new Hashtable();
		return parse_attach_data(contents);
	}

	// misc helper methods

	// Packs the int into four chars, most significant byte first
	public String serialize_num(int num) {
		char[] bytes = {(char) (num >> 24 & 0xff), (char) (num >> 16 & 0xff), (char) (num >> 8 & 0xff), (char) (num & 0xff)};
		return new String(bytes);
	}

	// Length-prefixed string; null is written as empty
	public String serialize_str(String str) {
		// For example, "abc" gives four bytes 0, 0, 0, 3 followed by "abc". parse_mobile and
		// parse_attach_data read the length with unserialize_num.
		if(str == null)
			str = "";
		return serialize_num(str.length()) + str;
	}

	/**
	 * Insertion sort into a new Vector. By default it sorts by lowercase name; with groupasym it
	 * sorts by compare_accounts. Because an element moves past equal ones, elements that compare
	 * equal keep their input order. The cost grows with the square of the list size.
	 */
	public Vector sort_accounts(Vector accts, boolean groupasym) {
		Vector output = new Vector();
		int len = accts.size();
		for(int i=0;i<len;i++) {
			LPAccount acc = (LPAccount)accts.elementAt(i);
			int len2 = output.size();
			int j = 0;
			if(!groupasym)	{
				String lcname = acc.name.toLowerCase();
				while(j < len2 && lcname.compareTo(((LPAccount)output.elementAt(j)).name.toLowerCase()) >= 0)
					j++;
			} else {
				while(j < len2 && compare_accounts(acc, ((LPAccount)output.elementAt(j))) >= 0)
					j++;
			}
			output.insertElementAt(acc, j);
		}
		return output;
	}

	/**
	 * Insertion sort of application accounts by lowercase name into a new Vector; equal names keep
	 * their input order.
	 */
	public Vector sort_applications(Vector apps)
	{
		Vector output = new Vector();
		int len = apps.size();
		String lcname;
		for (int i = 0; i < len; i++)
		{
			LPAppAccount acc = (LPAppAccount)apps.elementAt(i);
			int len2 = output.size();
			int j = 0;
			lcname = acc.name.toLowerCase();
			while (j < len2 && lcname.compareTo(((LPAppAccount)output.elementAt(j)).name.toLowerCase()) >= 0)
			{
				j++;
			}
			output.insertElementAt(acc, j);
		}

		return output;
	}

	/**
	 * Insertion sort of form fills by lowercase profile name, stopping at the first greater name,
	 * so equal names keep their input order.
	 */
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

	/**
	 * Literal-delimiter split that keeps empty pieces, trailing ones included: "a,,b," gives "a",
	 * "", "b", "". This differs from String.split, which takes a regex and drops trailing empties.
	 * Any exception, such as null input, gives an empty array.
	 */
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

	/**
	 * Builds the nag from three localized strings around the count, choosing "day" for exactly
	 * one.
	 */
	public void trial_nag(int days_left) {
		String s1 = instance.gs("trialnag1") + " " + days_left + " ";

		s1 += instance.gs(days_left == 1 ? "day" : "days") + " "
				+ instance.gs("trialnag2");

		instance.alert(s1, true);
	}

	/**
	 * Reads a big-endian number from a string whose chars are bytes.
	 */
	public int unserialize_num(String in) {
		byte[] b;
		try {
			b = in.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return -1;
		}

		return unserialize_num(b, 0, b.length);
	}

	/**
	 * Rebuilds tab-separated form data for upload and records fields on the account. Each line is
	 * formname, name, value and type, URL-encoded. Text-like values are encrypted with the
	 * account's share key and Base64-encoded; action and method lines are kept as they are. Lines
	 * without exactly four parts are dropped, and the first column is always written as "0".
	 */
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

					// Hidden inputs are uploaded but not stored as fields of the account.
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
							// Checkbox and radio values carry a "-1" or "-0" suffix, as written by
							// the form-capture script: "yes-1" gives value "yes", checked.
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

	/**
	 * Only numeric ids move maxid; non-numeric ones are ignored.
	 */
	public void update_maxid_if(String num) {
		try {
			int n2 = Integer.parseInt(num);
			if (n2 > maxid)
				maxid = n2;
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * True for URLs under URLPrefix2 or one fixed site prefix; the bridge's lpformsubmit ignores
	 * submissions from such pages.
	 */
	protected boolean url_is_lastpass(String url) {
		return ((url.indexOf(URLPrefix2) == 0) || (url
				.indexOf("https://dranenix.com/") == 0));
	}

	/**
	 * PBKDF2 inputs are UTF-8 encoded unless the old behaviour is switched on, which is the only
	 * difference compare_local_key retries.
	 */
	String utf8_string(String in) {
		if (g_fixpbkdf2 && !g_oldpbkdf2) {
			return utf8_encode(in);
		} else {
			return in;
		}
	}

	/**
	 * Reads each char as a byte and decodes the bytes as UTF-8: the two chars 0xC3 0xA9 give "é".
	 * Null gives "".
	 */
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

	/**
	 * Inverse of utf8_decode: "é" becomes the two chars 0xC3 0xA9, one per UTF-8 byte, so the
	 * result survives ISO-8859-1 byte handling.
	 */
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

	/**
	 * Writes the format parse_attach_data reads: "LPAT", the length-prefixed version, then one
	 * record per entry holding the length-prefixed name and data. The version also goes into a
	 * separate file that get_local_attach_version reads.
	 */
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

	/**
	 * The check runs on a new thread only when do_attachments() is true. It requests getattach.php
	 * when forced, when there is no positive local version, or when the local version is older
	 * than attachversion.
	 */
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

	/**
	 * Builds a password from a list of slot kinds. Required lowercase, uppercase and symbol slots,
	 * plus numnum digit slots, go in at random positions, and 'A' slots fill up to len. Each slot
	 * then draws from its own set, with 'A' drawing from all enabled sets. noambig removes i, l,
	 * o, I, L, O, 1 and 0. Example: len 8 with lowercase, uppercase, digits, numnum 2 and require
	 * gives one L, one U, two D and four A. Only the first len slots are used.
	 */
	public String generate_password(int len, boolean uc, boolean lc,
			boolean num, boolean symbols, int numnum, boolean noambig,
			boolean require, boolean pronounce) {
		if (pronounce) {
			return Gpw.pronounceable(len);
		}

		// With no character set enabled the result is empty, even when a length is asked for.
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

	/**
	 * Non-encoded fill: custom phase 1, then the best-form fill with quoted literals, then each
	 * stored field. ismanualfill becomes nodomaincheck, so manual fills skip the form-action
	 * domain check. The access is logged when the script is built.
	 */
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

	/**
	 * Builds a script that loads the form-fill library and English translations, plus the
	 * profile's language when it is not en-US. It then sets every profile value on LP_to_formfill
	 * and calls LP_form_fill(). Each value is decrypted with the form fill's share key, UTF-8
	 * decoded and escaped. The location is logged as the form fill's access.
	 */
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

		// Custom fields become indexed entries holding cfid, text, value and alttext, in the order
		// stored on the form fill.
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

	public String getFillSiteJS(Vector accounts, String url, String aid, boolean force) {
		String fillscript = "";
		int accountsize = 0;
		boolean matchedaid = false;
		String tld = gettld_url(url);
		accounts = getMatchingSites(accounts, tld, aid, false);
		accountsize = accounts.size();
		if (aid != null) {
			synchronized (LPLock) {
				int i;
				LPAccount acct;
				for (i = 0; i < accountsize; i++) {
					acct = (LPAccount)accounts.elementAt(i);
					if (acct.aid.equals(aid)) {
						fillscript += getFillAccountJS(acct, force);
						if (acct.autologin) {
							fillscript += getSubmitFormJS();
						}
						matchedaid = true;
						break;
					}
				}
			}
		}

		if (!matchedaid && accountsize > 0) {
			accounts = reorderOnURL(accounts, url);
			int i;
			LPAccount acct;
			for (i = 0, accountsize = accounts.size(); i < accountsize; i++) {
				acct = (LPAccount)accounts.elementAt(i);
				if ((acct.url.indexOf("https://") != 0) ||
				    ((url.indexOf("https://") == 0) ||
				     (url.indexOf("tls://") == 0))) {
					fillscript += getFillAccountJS(acct, force);
					break;
				}
			}
		}

		return fillscript;
	}

	/**
	 * Generates the page script that sets lp_bestform, lp_besttextelt, lp_bestpasselt and
	 * lp_currpasselt for the fill and submit scripts. Forms are read in the top document and
	 * same-origin frames, and a later qualifying form replaces an earlier one. With
	 * allownewpassword, forms with several password fields also qualify through a field named like
	 * new or confirm password.
	 */
	String getFindBestFormJS(boolean allownewpassword) {
		StringBuilder js = new StringBuilder();

		/*
		 * Set up lp_win, lp_doc. If we
		 * are unable to access lp_win.document, lp_win = window,
		 * and lp_doc = document.
		 */

		// Then loop through the top document and every accessible frame.
		// A form with exactly one visible password field is preferred; a form
		// with several password fields is only taken if one of them looks like
		// the current password (or, when allowed, a new/confirm password).
		// Without any forms, the visible inputs of the document are checked.

		js.append("var lp_forms, lp_bestform = null;");
		js.append("var lp_bestnuminputs = 0, lp_bestnumpass = 0;");
		js.append("var lp_besttextelt = null, lp_bestpasselt = null, lp_currpasselt = null;");
		js.append("var lp_win; var lp_doc; try { lp_win = window.top; lp_doc = lp_win.document; } catch (lp_e) { lp_win = window; lp_doc = document; }");
		js.append("var lp_isvisible = function(el, stop_form) { " + /* Recursively find the parents of the element until we hit the form */
				" while (el && (!stop_form || el.tagName != 'FORM')) {" +
				"    if (el instanceof HTMLElement && window.getComputedStyle(el).display == 'none' || el.hasOwnProperty('style') && el.style['visibility'] == 'hidden') " +
				"     return false;" +
				"    else " +
				"      el = el.parentNode;" +
				"  }" + 
				"  return true;" + 
				"};");
		js.append("var lp_currpasswordpat = /(?:existing|old|curr).*pass/i;");
		if (allownewpassword) {
			js.append("var lp_newpasselt = null, lp_confirmpasselt = null;");
			js.append("var lp_newpasswordpat = /new.*pass/i;");
			js.append("var lp_confirmpasswordpat = /conf.*pass/i;");
		}

		// count the visible text and password fields
		js.append("var lp_findElements = function(elems) {");
		js.append("  var lp_numinputs = 0, lp_numpass = 0;");
		js.append("  var lp_textelt = null, lp_passelt = null;");
		js.append("  for (var lp_j = 0; lp_j < elems.length; lp_j++) {");
		js.append("    var lp_e = elems[lp_j];");
		js.append("    if ((lp_e.type == 'text' || lp_e.type == 'email' || lp_e.type == 'tel') && lp_isvisible(lp_e, true)) {");
		js.append("      if (lp_numinputs == 0) {");
		js.append("        lp_textelt = lp_e;");
		js.append("      }");
		js.append("      lp_numinputs++;");
		js.append("    }");
		js.append("    if (lp_e.type == 'password' && lp_isvisible(lp_e, true)) {");
		js.append("      if (lp_numpass == 0) {");
		js.append("        lp_passelt = lp_e;");
		js.append("      }");
		js.append("      lp_numpass++;");
		js.append("      if (lp_currpasswordpat.test(lp_e.name) || lp_currpasswordpat.test(lp_e.id)) {");
		js.append("        lp_currpasselt = lp_e;");
		js.append("      }");
		if (allownewpassword) {
			js.append("    if (lp_newpasswordpat.test(lp_e.name) || lp_newpasswordpat.test(lp_e.id)) {");
			js.append("      lp_newpasselt = lp_e;");
			js.append("    }");
			js.append("    if (lp_confirmpasswordpat.test(lp_e.name) || lp_confirmpasswordpat.test(lp_e.id)) {");
			js.append("      lp_confirmpasselt = lp_e;");
			js.append("    }");
		}
		js.append("    }");
		js.append("  }");
		// this current form has exactly one password field, but does it have more
		// inputs than the previous best form?
		js.append("  if (lp_numpass == 1) {");
		// A one-password form wins when there is no best form yet, or when it has exactly one text
		// input and the current best does not, which favours plain username-plus-password forms.
		js.append("    if (!lp_bestform || (lp_numinputs == 1 && lp_bestnuminputs != 1)) {");
		js.append("      lp_bestnuminputs = lp_numinputs;");
		js.append("      lp_bestnumpass = lp_numpass;");
		js.append("      lp_besttextelt = lp_textelt;");
		js.append("      lp_bestpasselt = lp_passelt;");
		js.append("      return true;");
		js.append("    }");
		js.append("  }");
		js.append("  else if (lp_numpass > 1 && lp_currpasselt) {");
		js.append("      lp_bestpasselt = lp_currpasselt;");
		js.append("      return true;");
		js.append("  }");
		if (allownewpassword) {
			js.append("    else if (lp_numpass > 1 && (lp_newpasselt || lp_confirmpasselt)) {");
			js.append("      return true;");
			js.append("    }");
		}
		js.append("  return false;");
		js.append("};");

		js.append("for(var lp_k = -1; lp_k < lp_win.frames.length; lp_k++){");
		js.append("  if(lp_k==-1){");
		js.append("    lp_forms = lp_doc.getElementsByTagName('form');");
		js.append("  }else{");
		js.append("    try{ lp_win[lp_k].document.domain } catch(e){continue;}");
		js.append("    lp_forms = lp_win[lp_k].document.getElementsByTagName('form');");
		js.append("  }");
		js.append("  if (lp_forms.length) {");
		js.append("    for (var lp_i = 0; lp_i < lp_forms.length; lp_i++) {");
		js.append("      if (!lp_isvisible(lp_forms[lp_i])) continue;");
		js.append("      var lp_formElements = lp_forms[lp_i].elements;");
		js.append("      if (lp_findElements(lp_formElements)) {");
		js.append("        lp_bestform = lp_forms[lp_i];");
		js.append("      }");
		js.append("    }");
		js.append("  } else {");
		// With no forms, the loose inputs of the top document are checked, and the document itself
		// stands in for lp_bestform.
		js.append("    lp_inputs = lp_doc.getElementsByTagName('input');");
		js.append("    if (lp_inputs.length && lp_findElements(lp_inputs)) {");
		js.append("      lp_bestform = lp_doc;");
		js.append("    }");
		js.append("  }");
		js.append("}");
		return js.toString();
	}

	/**
	 * Forwards with match type -10, domain matching.
	 */
	public Vector getMatchingSites(Vector accounts, String url, String aid, boolean uselesskeys, boolean exact) {
		return getMatchingSites(accounts, url, aid, uselesskeys, exact, -10);
	}

	// Returns the value of a "Name:value" line of a note; with toend the value
	// runs to the end of the note. NoteType must be the first line.
	public String getNoteValue(String name, String note, boolean toend) {
		// Finds the value of a "Name:" line in a note, trimmed. For example, note
		// "NoteType:Server\nHostname:a\nPassword:p" gives "p" for Password. With toend, everything
		// after the colon to the end of the note is returned. NoteType only counts when it opens
		// the note. A missing name or an empty note gives "".
		String key = "\n" + name + ":";
		if (note.length() == 0) {
			return "";
		}
		String text = "\n" + note;
		int pos = text.indexOf(key);
		if (key.equals("\nNoteType:")) {
			if (pos != 0) {
				return "";
			}
		} else if (pos == -1) {
			return "";
		}
		// pos moves past the newline that was prepended, so pos + key.length() - 1 lands just
		// after the colon.
		pos++;
		int end;
		if (toend) {
			end = -1;
		} else {
			end = text.indexOf("\n", pos);
		}
		int stop = end == -1 ? text.length() : end;
		return text.substring(pos + key.length() - 1, stop).trim();
	}

	/**
	 * Despite the parameter names, these are the username, the password, the shared flag, the
	 * skip-domain-check flag and the aid, passed on in that order after quoting the first two.
	 */
	String getSetValueBestMatchJS(String name, String value, boolean formMatch,
		boolean nameMatch, String typeMatch) {
		return getSetValueBestMatchJS_raw(getEscapedAndQuoted(name), getEscapedAndQuoted(value),
			formMatch, nameMatch, typeMatch);
	}

	public AcctsHandler get_accts_handler(boolean refresh) {
		return new AcctsHandler(refresh);
	}

	/**
	 * Returns the registered default only when one exists, since getpref on DefaultPreferences
	 * gives "" for unknown names.
	 */
	public String getdefaultpref(String name, String def) {
		if (getDefaultPreferences().haspref(name)) {
			return getDefaultPreferences().getpref(name);
		}
		return def;
	}

	/**
	 * Same rule as the account form: set and not "", "0" or "null".
	 */
	public boolean is_shared(LPAppAccount account) {
		if (account != null) {
			String sharedfromaid = account.sharedfromaid;
			if (sharedfromaid != null && !sharedfromaid.equals("") && !account.sharedfromaid.equals("0")
					&& !account.sharedfromaid.equals("null")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Polls at most once every 10,000 ms unless forced; last_poll is updated before the request,
	 * so a failed request still starts the quiet period.
	 */
	public void poll_server(boolean force){
		long now = (new Date()).getTime();

		if(!force && (now - last_poll) < 10000){
			//assume something else already polled
			log("just polled "+(now - last_poll)+"ms ago, not polling");
			return;
		}
		
		last_poll = now;
		
		makerequest((URLPollServerPrefix == null ? URLPrefix2 : URLPollServerPrefix) + "poll_server.php", null, new PollServerHandler());
	}

	// Orders accounts by how well they match the url (and the realm, if
	// given): each account gets match stats for realm, host, port, full url
	// and the number of matching path levels, then the list is sorted and
	// the url rules are applied. Account urls are parsed only once and cached.
	public Vector reorderOnURL(Vector accounts, String url, String realm){
		String currenthost;
		int accountcount, x;		

		// Fewer than two accounts are returned as they are, without match stats or URL rules.
		accountcount = accounts.size();

		if(accountcount < 2){
			return accounts;
		}
		
		LPURL currurl = parse_url(url);

		currenthost = currurl.host;

		// Paths are split on "/" and "#", so a fragment counts as one more segment.
		String[] currentpathparts = currurl.path.split("/|#");

		for(x = 0; x < accountcount; x++){
			LPAccount acct = (LPAccount)accounts.elementAt(x);
			if(acct.parsed_url == null)
				acct.parsed_url = parse_url(acct.url);

			// realmmatch needs a realm argument equal to the decrypted realm; without one it is
			// false for every account.
			acct.realmmatch = realm != null && utf8_decode(lpdec(acct.realm, true, sharekey(acct))).equals(realm);
			acct.servermatch = acct.parsed_url.host.equals(currenthost);
			acct.portmatch = compare_ports(acct.parsed_url, currurl);
			acct.serverportmatch = acct.servermatch && acct.portmatch;
			acct.urlmatch = acct.serverportmatch && 
				acct.parsed_url.path.equals(currurl.path);
			acct.pathlevelmatch = 0;

			String[] acctpathparts = acct.parsed_url.path.split("/|#");
			// Index 0 is the empty piece before the leading slash. The count stops at the first
			// empty or differing segment: page "/a/b" and account "/a/c" give 1.
			for(int pathz = 1; 
					pathz < currentpathparts.length && 
					pathz < acctpathparts.length &&
					acctpathparts.length > pathz &&
					currentpathparts[pathz].length() != 0 &&
					acctpathparts[pathz].length() != 0 && 
					acctpathparts[pathz].equals(currentpathparts[pathz]); pathz++){
				acct.pathlevelmatch++;
			}
		}

		// Ranked with compare_accounts, then narrowed by the URL rules, which read the stats set
		// above.
		return checkUrlRules(sort_accounts(accounts, true), url);
	}

    /**
     * Serialises the whole vault in the record format parse_mobile reads, and writes it under the
     * given name. Personal items go first; items of each shared folder are buffered and written
     * right after that folder's SHAR record, since the parser assigns every item to the most
     * recent SHAR. The never/only lists, equiv_domains and the other non-null-checked members must
     * exist. A missing one throws, and the exception is logged and reported as false.
     */
    public boolean rewritelocalfile(String username, Vector accts, Vector formfills, Vector identities, Vector appaccts) {
        try {
            StringBuffer vault = new StringBuffer();
            // LPAV must come first, because parse_mobile rejects anything else. ENCU stores the
            // username encrypted with the default key, for the check on the next parse.
            vault.append("LPAV" + LPCommon.instance.serialize_str(Integer.toString(LPCommon.instance.accts_version)));
            vault.append("ENCU" + LPCommon.instance.serialize_str(LPCommon.instance.lpenc(utf8_encode(username), false)));
            vault.append("CBCU" + LPCommon.instance.serialize_str(useriscbc ? "1" : "0"));
            vault.append("ENTU" + LPCommon.instance.serialize_str(isenterpriseaccount ? "1" : "0"));
            if (LPCommon.instance.trialexp != null) {
                vault.append(trialtag() + LPCommon.instance.serialize_str(LPCommon.instance.trialexp));
            }
            if (LPCommon.instance.premiumts != null) {
                vault.append(premiumtag() + LPCommon.instance.serialize_str(LPCommon.instance.premiumts));
            }
            if (LPCommon.instance.premium_model != null) {
                vault.append("MODL" + LPCommon.instance.serialize_str(String.valueOf(LPCommon.instance.premium_model)));
            }
            vault.append("SUBS" + LPCommon.instance.serialize_str(hasactivesubscription ? "1" : "0"));
            // Entries of shared folders are buffered per folder id and written after their SHAR record
            Hashtable mapFolderBuf = new Hashtable();
            int accptsize = accts.size();
            for (int acct_no = 0; acct_no < accptsize; acct_no++) {
                LPAccount acct = (LPAccount) accts.elementAt(acct_no);
                // Accounts marked pendingshare are not written.
                if (!acct.pendingshare) {
                    StringBuffer outbuf = null;
                    if (acct.sharedfolderid != null) {
                        if (mapFolderBuf.containsKey(acct.sharedfolderid)) {
                            outbuf = (StringBuffer) mapFolderBuf.get(acct.sharedfolderid);
                        } else {
                            outbuf = new StringBuffer();
                            mapFolderBuf.put(acct.sharedfolderid, outbuf);
                        }
                    } else {
                        outbuf = vault;
                    }
                    StringBuffer acctbuf = new StringBuffer();
                    // Field order must match the ACCT reader: the sn flag sits where the reader
                    // skips a value, and the empty strings fill the positions the reader also
                    // skips.
                    acctbuf.append(LPCommon.instance.serialize_str(acct.aid)).append(LPCommon.instance.serialize_str(acct.encname)).append(LPCommon.instance.serialize_str(acct.encgroup)).append(LPCommon.instance.serialize_str(acct.hexurl)).append(LPCommon.instance.serialize_str(acct.extra)).append(LPCommon.instance.serialize_str(acct.fav ? "1" : "0")).append(LPCommon.instance.serialize_str(acct.sharedfromaid)).append(LPCommon.instance.serialize_str(acct.username)).append(LPCommon.instance.serialize_str(acct.password)).append(LPCommon.instance.serialize_str(acct.pwprotect ? "1" : "0")).append(LPCommon.instance.serialize_str(acct.genpw ? "1" : "0")).append(LPCommon.instance.serialize_str(acct.sn ? "1" : "0")).append(LPCommon.instance.serialize_str(acct.last_touch)).append(LPCommon.instance.serialize_str(acct.autologin ? "1" : "0")).append(LPCommon.instance.serialize_str(acct.never_autofill ? "1" : "0")).append(LPCommon.instance.serialize_str(acct.realm)).append(LPCommon.instance.serialize_str(acct.fiid != null ? acct.fiid : "0")).append(LPCommon.instance.serialize_str(acct.custom_js)).append(LPCommon.instance.serialize_str(acct.submit_id)).append(LPCommon.instance.serialize_str(acct.captcha_id)).append(LPCommon.instance.serialize_str(acct.urid)).append(LPCommon.instance.serialize_str(acct.basic_auth ? "1" : "0")).append(LPCommon.instance.serialize_str("")).append(LPCommon.instance.serialize_str("")).append(LPCommon.instance.serialize_str("")).append(LPCommon.instance.serialize_str("")).append(LPCommon.instance.serialize_str(acct.attachkey != null ? acct.attachkey : "")).append(LPCommon.instance.serialize_str(acct.attachpresent ? "1" : "0")).append(LPCommon.instance.serialize_str(acct.individualshare ? "1" : "0")).append(LPCommon.instance.serialize_str("")).append(LPCommon.instance.serialize_str("")).append(LPCommon.instance.serialize_str(acct.last_modified)).append(LPCommon.instance.serialize_str("")).append(LPCommon.instance.serialize_str(acct.last_pwchange)).append(LPCommon.instance.serialize_str(acct.created)).append(LPCommon.instance.serialize_str(acct.vulnerable)).append(LPCommon.instance.serialize_str(acct.pwch)).append(LPCommon.instance.serialize_str(acct.breached)).append(LPCommon.instance.serialize_str(acct.sntemplate));
                    outbuf.append("ACCT" + LPCommon.instance.serialize_str(acctbuf.toString()));
                    int fldsize = acct.fields.size();
                    for (int fld_no = 0; fld_no < fldsize; fld_no++) {
                        LPField fld = (LPField) acct.fields.elementAt(fld_no);
                        StringBuffer fldbuf = new StringBuffer();
                        // Names and form names are UTF-8 encoded here and decoded by the reader;
                        // select-one values get the same treatment.
                        fldbuf.append(LPCommon.instance.serialize_str(utf8_encode(fld.name))).append(LPCommon.instance.serialize_str(fld.type));
                        String encvalue = fld.value;
                        if (fld.type.equals("select-one")) {
                            encvalue = utf8_encode(encvalue);
                        }
                        fldbuf.append(LPCommon.instance.serialize_str(encvalue)).append(LPCommon.instance.serialize_str(fld.checked ? "1" : "0")).append(LPCommon.instance.serialize_str(utf8_encode(fld.formname)));
                        outbuf.append((fld.otherfield ? "ACOF" : "ACFL") + LPCommon.instance.serialize_str(fldbuf.toString()));
                    }
                }
            }
            Hashtable mapAppacctFolderBuf = new Hashtable();
            if (appaccts != null) {
                int acctsize = appaccts.size();
                for (int appacct_no = 0; appacct_no < acctsize; appacct_no++) {
                    LPAppAccount appacct = (LPAppAccount) appaccts.elementAt(appacct_no);
                    StringBuffer outbuf2 = null;
                    if (appacct.sharedfolderid != null) {
                        if (mapAppacctFolderBuf.containsKey(appacct.sharedfolderid)) {
                            outbuf2 = (StringBuffer) mapAppacctFolderBuf.get(appacct.sharedfolderid);
                        } else {
                            outbuf2 = new StringBuffer();
                            mapAppacctFolderBuf.put(appacct.sharedfolderid, outbuf2);
                        }
                    } else {
                        outbuf2 = vault;
                    }
                    StringBuffer appacctbuf = new StringBuffer();
                    appacctbuf.append(LPCommon.instance.serialize_str(appacct.appaid)).append(LPCommon.instance.serialize_str(appacct.hexappname)).append(LPCommon.instance.serialize_str(appacct.extra)).append(LPCommon.instance.serialize_str(appacct.encname)).append(LPCommon.instance.serialize_str(appacct.encgroup)).append(LPCommon.instance.serialize_str(appacct.last_touch)).append(LPCommon.instance.serialize_str(appacct.fiid != null ? appacct.fiid : "0")).append(LPCommon.instance.serialize_str(appacct.pwprotect ? "1" : "0")).append(LPCommon.instance.serialize_str(appacct.fav ? "1" : "0")).append(LPCommon.instance.serialize_str(appacct.script)).append(LPCommon.instance.serialize_str(appacct.wintitle)).append(LPCommon.instance.serialize_str(appacct.wininfo)).append(LPCommon.instance.serialize_str(appacct.exeversion)).append(LPCommon.instance.serialize_str(appacct.autologin ? "1" : "0")).append(LPCommon.instance.serialize_str(appacct.warnversion ? "1" : "0")).append(LPCommon.instance.serialize_str(appacct.exehash));
                    outbuf2.append("AACT" + LPCommon.instance.serialize_str(appacctbuf.toString()));
                    int fldsize2 = appacct.fields.size();
                    for (int fld_no2 = 0; fld_no2 < fldsize2; fld_no2++) {
                        LPAppField fld2 = (LPAppField) appacct.fields.elementAt(fld_no2);
                        StringBuffer fldbuf2 = new StringBuffer();
                        fldbuf2.append(LPCommon.instance.serialize_str(fld2.id)).append(LPCommon.instance.serialize_str(fld2.value)).append(LPCommon.instance.serialize_str(fld2.type));
                        outbuf2.append("AACF" + LPCommon.instance.serialize_str(fldbuf2.toString()));
                    }
                }
            }
            StringBuffer prefbuf = new StringBuffer();
            // Eleven prompt flags in the order the SPMT reader expects.
            prefbuf.append(LPCommon.instance.serialize_str(LPCommon.instance.login_site_prompt ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.edit_site_prompt ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.edit_sn_prompt ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.view_pw_prompt ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.view_ff_prompt ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.improve ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.switch_identity_prompt ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.switch_f_prompt ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.multifactor_reprompt ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.company_login_site_prompt ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.company_copyview_site_prompt ? "1" : "0"));
            vault.append("SPMT" + LPCommon.instance.serialize_str(prefbuf.toString()));
            StringBuffer prefbuf2 = new StringBuffer();
            // Ten preferences in the order the PREF reader expects.
            prefbuf2.append(LPCommon.instance.serialize_str(this.allowmasterpasswordsave)).append(LPCommon.instance.serialize_str(this.logoffclosebrowser)).append(LPCommon.instance.serialize_str(this.logoffidle)).append(LPCommon.instance.serialize_str(this.noexport)).append(LPCommon.instance.serialize_str(this.logofflock)).append(LPCommon.instance.serialize_str(this.logoffscreen)).append(LPCommon.instance.serialize_str(this.logoffshutdown)).append(LPCommon.instance.serialize_str(this.sitepwlen)).append(LPCommon.instance.serialize_str(this.hideidentities ? "1" : "0")).append(LPCommon.instance.serialize_str(this.savesitestopersonal));
            vault.append("PREF" + LPCommon.instance.serialize_str(prefbuf2.toString()));
            Hashtable mapFormfillFolderBuf = new Hashtable();
            if (formfills != null) {
                int formfillsize = formfills.size();
                for (int formfill_no = 0; formfill_no < formfillsize; formfill_no++) {
                    LPFormFill formfill = (LPFormFill) formfills.elementAt(formfill_no);
                    StringBuffer outbuf3 = null;
                    if (formfill.sharedfolderid != null) {
                        if (mapFormfillFolderBuf.containsKey(formfill.sharedfolderid)) {
                            outbuf3 = (StringBuffer) mapFormfillFolderBuf.get(formfill.sharedfolderid);
                        } else {
                            outbuf3 = new StringBuffer();
                            mapFormfillFolderBuf.put(formfill.sharedfolderid, outbuf3);
                        }
                    } else {
                        outbuf3 = vault;
                    }
                    StringBuffer formfillbuf = new StringBuffer();
                    formfillbuf.append(LPCommon.instance.serialize_str(formfill.ffid)).append(LPCommon.instance.serialize_str(formfill.profiletype)).append(LPCommon.instance.serialize_str(formfill.encprofilename)).append(LPCommon.instance.serialize_str(formfill.profilelanguage)).append(LPCommon.instance.serialize_str(formfill.firstname)).append(LPCommon.instance.serialize_str(formfill.middlename)).append(LPCommon.instance.serialize_str(formfill.lastname)).append(LPCommon.instance.serialize_str(formfill.email)).append(LPCommon.instance.serialize_str(formfill.company)).append(LPCommon.instance.serialize_str(formfill.ssn)).append(LPCommon.instance.serialize_str(formfill.birthday)).append(LPCommon.instance.serialize_str(formfill.address1)).append(LPCommon.instance.serialize_str(formfill.address2)).append(LPCommon.instance.serialize_str(formfill.city)).append(LPCommon.instance.serialize_str(formfill.state)).append(LPCommon.instance.serialize_str(formfill.state_name)).append(LPCommon.instance.serialize_str(formfill.zip)).append(LPCommon.instance.serialize_str(formfill.country)).append(LPCommon.instance.serialize_str(formfill.country_cc3l)).append(LPCommon.instance.serialize_str(formfill.country_name)).append(LPCommon.instance.serialize_str(formfill.mobilephone)).append(LPCommon.instance.serialize_str(formfill.mobilephone3lcc)).append(LPCommon.instance.serialize_str(formfill.mobileext)).append(LPCommon.instance.serialize_str(formfill.evephone)).append(LPCommon.instance.serialize_str(formfill.evephone3lcc)).append(LPCommon.instance.serialize_str(formfill.eveext)).append(LPCommon.instance.serialize_str(formfill.phone)).append(LPCommon.instance.serialize_str(formfill.phone3lcc)).append(LPCommon.instance.serialize_str(formfill.phoneext)).append(LPCommon.instance.serialize_str(formfill.fax)).append(LPCommon.instance.serialize_str(formfill.fax3lcc)).append(LPCommon.instance.serialize_str(formfill.faxext)).append(LPCommon.instance.serialize_str(formfill.ccnum)).append(LPCommon.instance.serialize_str(formfill.ccexp)).append(LPCommon.instance.serialize_str(formfill.cccsc)).append(LPCommon.instance.serialize_str(formfill.username)).append(LPCommon.instance.serialize_str(formfill.address3)).append(LPCommon.instance.serialize_str(formfill.title)).append(LPCommon.instance.serialize_str(formfill.gender)).append(LPCommon.instance.serialize_str(formfill.driverlicensenum)).append(LPCommon.instance.serialize_str(formfill.taxid)).append(LPCommon.instance.serialize_str(formfill.pwprotect ? "1" : "0")).append(LPCommon.instance.serialize_str(formfill.bankname)).append(LPCommon.instance.serialize_str(formfill.bankacctnum)).append(LPCommon.instance.serialize_str(formfill.bankroutingnum)).append(LPCommon.instance.serialize_str(formfill.timezone)).append(LPCommon.instance.serialize_str(formfill.county)).append(LPCommon.instance.serialize_str(formfill.ccstart)).append(LPCommon.instance.serialize_str(formfill.ccname)).append(LPCommon.instance.serialize_str(formfill.ccissuenum)).append(LPCommon.instance.serialize_str(formfill.notes)).append(LPCommon.instance.serialize_str(formfill.lastname2)).append(LPCommon.instance.serialize_str(formfill.mobileemail)).append(LPCommon.instance.serialize_str(formfill.firstname2)).append(LPCommon.instance.serialize_str(formfill.firstname3)).append(LPCommon.instance.serialize_str(formfill.lastname3)).append(LPCommon.instance.serialize_str(formfill.creditmon ? "1" : "0"));
                    outbuf3.append("LPFF" + LPCommon.instance.serialize_str(formfillbuf.toString()));
                    int size = formfill.custom_fields != null ? formfill.custom_fields.size() : 0;
                    for (int cfld_no = 0; cfld_no < size; cfld_no++) {
                        LPCustomField fld3 = (LPCustomField) formfill.custom_fields.elementAt(cfld_no);
                        StringBuffer fldbuf3 = new StringBuffer();
                        fldbuf3.append(LPCommon.instance.serialize_str(fld3.cfid)).append(LPCommon.instance.serialize_str(fld3.text)).append(LPCommon.instance.serialize_str(fld3.value)).append(LPCommon.instance.serialize_str(fld3.alttext));
                        outbuf3.append("FFCF" + LPCommon.instance.serialize_str(fldbuf3.toString()));
                    }
                }
            }
            // Each key is written as the hex field and its value as the id field. The reader maps
            // hex-decoded key to value, so every stored pair comes back.
            Enumeration keys = this.equiv_domains.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = (String) this.equiv_domains.get(key);
                StringBuffer eqbuf = new StringBuffer();
                eqbuf.append(serialize_str(value)).append(serialize_str(bin2hex(key)));
                vault.append("EQDN" + serialize_str(eqbuf.toString()));
            }
            int idsize = identities.size();
            for (int id_no = 0; id_no < idsize; id_no++) {
                LPIdentity id = (LPIdentity) identities.elementAt(id_no);
                StringBuffer idbuf = new StringBuffer();
                idbuf.append(serialize_str(id.iid)).append(serialize_str(id.enciname)).append(serialize_str(id.aids)).append(serialize_str(id.ffids)).append(serialize_str(id.pwprotect ? "1" : "0")).append(serialize_str(id.appaids));
                vault.append("IDNT" + serialize_str(idbuf.toString()));
            }
            // Each list is written with its op code; the reader files each domain back into the
            // list with the same code.
            int idsize2 = this.neveraccounts.size();
            for (int id_no2 = 0; id_no2 < idsize2; id_no2++) {
                StringBuffer neverbuf = new StringBuffer();
                neverbuf.append(serialize_str("0")).append(serialize_str(bin2hex((String) this.neveraccounts.elementAt(id_no2))));
                vault.append("NEVR" + serialize_str(neverbuf.toString()));
            }
            int idsize3 = this.nevergenerates.size();
            for (int id_no3 = 0; id_no3 < idsize3; id_no3++) {
                StringBuffer neverbuf2 = new StringBuffer();
                neverbuf2.append(serialize_str("1")).append(serialize_str(bin2hex((String) this.nevergenerates.elementAt(id_no3))));
                vault.append("NEVR" + serialize_str(neverbuf2.toString()));
            }
            int idsize4 = this.neverformfills.size();
            for (int id_no4 = 0; id_no4 < idsize4; id_no4++) {
                StringBuffer neverbuf3 = new StringBuffer();
                neverbuf3.append(serialize_str("2")).append(serialize_str(bin2hex((String) this.neverformfills.elementAt(id_no4))));
                vault.append("NEVR" + serialize_str(neverbuf3.toString()));
            }
            int idsize5 = this.neverautologins.size();
            for (int id_no5 = 0; id_no5 < idsize5; id_no5++) {
                StringBuffer neverbuf4 = new StringBuffer();
                neverbuf4.append(serialize_str("3")).append(serialize_str(bin2hex((String) this.neverautologins.elementAt(id_no5))));
                vault.append("NEVR" + serialize_str(neverbuf4.toString()));
            }
            int idsize6 = this.nevershowicons.size();
            for (int id_no6 = 0; id_no6 < idsize6; id_no6++) {
                StringBuffer neverbuf5 = new StringBuffer();
                neverbuf5.append(serialize_str("6")).append(serialize_str(bin2hex((String) this.nevershowicons.elementAt(id_no6))));
                vault.append("NEVR" + serialize_str(neverbuf5.toString()));
            }
            int idsize7 = this.onlyaccounts.size();
            for (int id_no7 = 0; id_no7 < idsize7; id_no7++) {
                StringBuffer onlybuf = new StringBuffer();
                onlybuf.append(serialize_str("10000")).append(serialize_str(bin2hex((String) this.onlyaccounts.elementAt(id_no7))));
                vault.append("NEVR" + serialize_str(onlybuf.toString()));
            }
            int idsize8 = this.onlygenerates.size();
            for (int id_no8 = 0; id_no8 < idsize8; id_no8++) {
                StringBuffer onlybuf2 = new StringBuffer();
                onlybuf2.append(serialize_str("10001")).append(serialize_str(bin2hex((String) this.onlygenerates.elementAt(id_no8))));
                vault.append("NEVR" + serialize_str(onlybuf2.toString()));
            }
            int idsize9 = this.onlyformfills.size();
            for (int id_no9 = 0; id_no9 < idsize9; id_no9++) {
                StringBuffer onlybuf3 = new StringBuffer();
                onlybuf3.append(serialize_str("10002")).append(serialize_str(bin2hex((String) this.onlyformfills.elementAt(id_no9))));
                vault.append("NEVR" + serialize_str(onlybuf3.toString()));
            }
            int idsize10 = this.onlyautologins.size();
            for (int id_no10 = 0; id_no10 < idsize10; id_no10++) {
                StringBuffer onlybuf4 = new StringBuffer();
                onlybuf4.append(serialize_str("10003")).append(serialize_str(bin2hex((String) this.onlyautologins.elementAt(id_no10))));
                vault.append("NEVR" + serialize_str(onlybuf4.toString()));
            }
            int idsize11 = this.onlyshowicons.size();
            for (int id_no11 = 0; id_no11 < idsize11; id_no11++) {
                StringBuffer onlybuf5 = new StringBuffer();
                onlybuf5.append(serialize_str("10006")).append(serialize_str(bin2hex((String) this.onlyshowicons.elementAt(id_no11))));
                vault.append("NEVR" + serialize_str(onlybuf5.toString()));
            }
            if (this.LPAttaches != null) {
                int attsize = this.LPAttaches.size();
                for (int att_no = 0; att_no < attsize; att_no++) {
                    LPAttach attach = (LPAttach) this.LPAttaches.elementAt(att_no);
                    StringBuffer attbuf = new StringBuffer();
                    attbuf.append(serialize_str(attach.id)).append(serialize_str(attach.parent)).append(serialize_str(attach.mimetype)).append(serialize_str(attach.storagekey)).append(serialize_str(attach.storagesize)).append(serialize_str(attach.encfilename));
                    vault.append("ATTA" + serialize_str(attbuf.toString()));
                }
            }
            // Each folder's own record comes first, then its buffered accounts, application
            // accounts and form fills. Buffers of folders no longer in LPShares are not written.
            if (this.LPShares != null) {
                int sharesize = this.LPShares.size();
                for (int share_no = 0; share_no < sharesize; share_no++) {
                    LPShare share = (LPShare) this.LPShares.elementAt(share_no);
                    StringBuffer sharebuf = new StringBuffer();
                    sharebuf.append(serialize_str(share.id)).append(serialize_str(share.sharekey)).append(serialize_str(share.sharename)).append(serialize_str(share.readonly ? "1" : "0")).append(serialize_str(share.give ? "1" : "0")).append(serialize_str(share.sharekeyaes)).append(serialize_str(share.associative ? "1" : "0"));
                    vault.append("SHAR" + serialize_str(sharebuf.toString()));
                    if (mapFolderBuf.containsKey(share.id)) {
                        vault.append((StringBuffer) mapFolderBuf.get(share.id));
                    }
                    if (mapAppacctFolderBuf.containsKey(share.id)) {
                        vault.append((StringBuffer) mapAppacctFolderBuf.get(share.id));
                    }
                    if (mapFormfillFolderBuf.containsKey(share.id)) {
                        vault.append((StringBuffer) mapFormfillFolderBuf.get(share.id));
                    }
                }
            }
            if (this.LPPendingShares != null) {
                int pendsize = this.LPPendingShares.size();
                for (int pend_no = 0; pend_no < pendsize; pend_no++) {
                    LPPendingShare pend = (LPPendingShare) this.LPPendingShares.elementAt(pend_no);
                    StringBuffer pendbuf = new StringBuffer();
                    // The afid count is written before the pairs, as the PNDG reader expects.
                    pendbuf.append(serialize_str(pend.id)).append(serialize_str(pend.fiid)).append(serialize_str(pend.sharerusername)).append(serialize_str(pend.sharedfromaid)).append(serialize_str(pend.sharemessage)).append(serialize_str(pend.sharekeyenchex)).append(serialize_str(pend.sharekeyenchexsig)).append(serialize_str(pend.sharename)).append(serialize_str(pend.sharegroup)).append(serialize_str(pend.username)).append(serialize_str(pend.password)).append(serialize_str(pend.extra)).append(serialize_str(pend.shareautoaccept)).append(serialize_str(pend.shareafids != null ? Integer.toString(pend.shareafids.size()) : "0"));
                    if (pend.shareafids != null) {
                        Enumeration enum_afidshares = pend.shareafids.keys();
                        while (enum_afidshares.hasMoreElements()) {
                            String afid = (String) enum_afidshares.nextElement();
                            String value2 = (String) pend.shareafids.get(afid);
                            pendbuf.append(serialize_str(afid));
                            pendbuf.append(serialize_str(value2));
                        }
                    }
                    vault.append("PNDG" + serialize_str(pendbuf.toString()));
                }
            }
            if (this.LPShareeAutoPushes != null) {
                int pendsize2 = this.LPShareeAutoPushes.size();
                for (int pend_no2 = 0; pend_no2 < pendsize2; pend_no2++) {
                    LPShareeAutoPush pend2 = (LPShareeAutoPush) this.LPShareeAutoPushes.elementAt(pend_no2);
                    StringBuffer pendbuf2 = new StringBuffer();
                    // The aid, then key/value pairs; id, aid and sharekeyhexenc come first, so
                    // parseAutoPushMobile finds them before its checks stop the scan.
                    pendbuf2.append(serialize_str(pend2.aid));
                    pendbuf2.append(serialize_str("id"));
                    pendbuf2.append(serialize_str(pend2.id));
                    pendbuf2.append(serialize_str("aid"));
                    pendbuf2.append(serialize_str(pend2.aid));
                    pendbuf2.append(serialize_str("sharekeyhexenc"));
                    pendbuf2.append(serialize_str(pend2.sharekeyhexenc));
                    for (String key2 : pend2.account.keySet()) {
                        pendbuf2.append(serialize_str(key2));
                        pendbuf2.append(serialize_str(pend2.account.get(key2)));
                    }
                    for (int i = 0; i < pend2.fields.size(); i++) {
                        pendbuf2.append(serialize_str("f" + i + "urid"));
                        pendbuf2.append(serialize_str(pend2.fields.get(i).get("urid")));
                        pendbuf2.append(serialize_str("f" + i + "name"));
                        pendbuf2.append(serialize_str(pend2.fields.get(i).get("name")));
                        pendbuf2.append(serialize_str("f" + i + "value"));
                        pendbuf2.append(serialize_str(pend2.fields.get(i).get("value")));
                        pendbuf2.append(serialize_str("f" + i + "type"));
                        pendbuf2.append(serialize_str(pend2.fields.get(i).get("type")));
                    }
                    for (int i2 = 0; i2 < pend2.otherfields.size(); i2++) {
                        pendbuf2.append(serialize_str("of" + i2 + "urid"));
                        pendbuf2.append(serialize_str(pend2.otherfields.get(i2).get("urid")));
                        pendbuf2.append(serialize_str("of" + i2 + "name"));
                        pendbuf2.append(serialize_str(pend2.otherfields.get(i2).get("name")));
                        pendbuf2.append(serialize_str("of" + i2 + "value"));
                        pendbuf2.append(serialize_str(pend2.otherfields.get(i2).get("value")));
                        pendbuf2.append(serialize_str("of" + i2 + "type"));
                        pendbuf2.append(serialize_str(pend2.otherfields.get(i2).get("type")));
                        pendbuf2.append(serialize_str("of" + i2 + "formname"));
                        pendbuf2.append(serialize_str(pend2.otherfields.get(i2).get("formname")));
                    }
                    vault.append("SHAP" + serialize_str(pendbuf2.toString()));
                }
            }
            if (this.LPEmergencySharees != null) {
                int sharees_size = this.LPEmergencySharees.size();
                for (int sharee_no = 0; sharee_no < sharees_size; sharee_no++) {
                    LPEmergencyContact ec = (LPEmergencyContact) this.LPEmergencySharees.get(sharee_no);
                    vault.append("EMEE" + serialize_str(ec.serializeToString()));
                }
            }
            if (this.LPEmergencySharers != null) {
                int sharers_size = this.LPEmergencySharers.size();
                for (int sharer_no = 0; sharer_no < sharers_size; sharer_no++) {
                    LPEmergencyContact ec2 = (LPEmergencyContact) this.LPEmergencySharers.get(sharer_no);
                    vault.append("EMER" + serialize_str(ec2.serializeToString()));
                }
            }
            // MXID keeps the id counter across restarts, and DVID ties the file to this device
            // through the encrypted get_imei() value.
            vault.append("MXID" + serialize_str(Integer.toString(this.maxid)));
            vault.append("DVID" + serialize_str(LPCommon.instance.lpenc(utf8_encode(get_imei()), false)));
            Iterator<LPURLRule> it = this.urlRules.iterator();
            while (it.hasNext()) {
                LPURLRule urlr = it.next();
                vault.append("URUL" + serialize_str(urlr.serializeToString()));
            }
            JSONArray ja = new JSONArray();
            Iterator<SecureNoteTemplate> it2 = this.secureNoteTemplates.iterator();
            while (it2.hasNext()) {
                SecureNoteTemplate snt = it2.next();
                ja.put(serialize_sntemplate(snt));
            }
            // All templates go into one TMPL record as a JSON array, since the reader replaces the
            // list on every TMPL record.
            vault.append("TMPL" + serialize_str(ja.toString()));
            return writelocalfile(username, vault.toString());
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        } catch (OutOfMemoryError e2) {
            log("unable to write local vault: out of memory");
            return false;
        } catch (Exception e3) {
            log("unable to write local vault: " + e3.toString());
            return false;
        }
    }


  /**
   * Writes the vault on a new thread while holding LPLock, with null lists replaced by empty ones.
   * rewritelocalfiledone and then run_after run after the lock is released. Without a username
   * nothing is started and run_after never runs.
   */
  public void rewritelocalfile_background(final Runnable run_after) {
    if (username != null)
      new Thread(new Runnable() {
        public void run() {
          synchronized (LPCommon.this.LPLock) {
            rewritelocalfile(username,
              (LPCommon.this.LPAccounts == null) ? new Vector() : LPCommon.this.LPAccounts, 
              (LPCommon.this.LPFormFills == null) ? new Vector() : LPCommon.this.LPFormFills, 
              (LPCommon.this.LPIdentities == null) ? new Vector() : LPCommon.this.LPIdentities, 
              (LPCommon.this.LPAppAccounts == null) ? new Vector() : LPCommon.this.LPAppAccounts);
          }
          rewritelocalfiledone();
          if (run_after != null)
            run_after.run();
        }
      }).start();
   }

	/**
	 * Returns the LPShare corresponding to acct, or null if not found.
	 * 
	 * @param acct the LPAccount to match
	 * @param shares the Vector of LPShares to search
	 * @return the LPShare corresponding to acct, or null
	 */
	public LPShare getshare(LPAccount acct, Vector shares) {
		// Matches by folder id; a personal account (null sharedfolderid) or a null list gives
		// null.
		if (acct == null || acct.sharedfolderid == null || shares == null)
			return null;
		for (int i = 0, n = shares.size(); i < n; i++) {
			LPShare cand = (LPShare) shares.elementAt(i);
			if (cand.id.equals(acct.sharedfolderid)) {
				return cand;
			}
		}
		return null;
	}

	/**
	 * Takes LPLock itself, so callers that already hold it, such as the one-argument form, lock
	 * twice; Java monitors allow this.
	 */
	public LPShare getsharebyid(String id, Vector shares) {
    if (id == null || shares == null)
      return null;
    synchronized(LPLock) {
      for (int i = 0; i < shares.size(); i++) {
        LPShare s = (LPShare)shares.elementAt(i);
        if (s.id.equals(id))
          return s;
      }
    }
    return null;
  }

	public String sharekey(LPAppAccount acct) {
		return sharekey(acct, LPShares);
	}

	/**
	 * The folder key for a shared item, or null for a personal one; lpdec/lpenc treat null as the
	 * default key.
	 */
	public String sharekey(LPAppAccount acct, Vector shares) {
		LPShare share = getshare(acct, shares);
		return (share != null) ? share.key : null;
	}

	public String sharekey(LPFormFill ff) {
		return sharekey(ff, LPShares);
	}

	public String sharekey(LPAccount acct, Vector shares) {
		LPShare share = getshare(acct, shares);
		return (share != null) ? share.key : null;
	}

	public String sharekey(LPFormFill ff, Vector shares) {
		LPShare share = getshare(ff, shares);
		return (share != null) ? share.key : null;
	}

	public void log_application_access(LPAppAccount account) {
		log_application_access(account, null);
	}

	public void log_form_fill_access(LPFormFill fill, String item_token) {
		log_form_fill_access(fill, item_token, null);
	}

	public void log_account_access(LPAccount account) {
		log_account_access(account, null);
	}

	public LPShare getshare(LPAppAccount acct) {
		synchronized(LPLock) {
			return getshare(acct, LPShares);
		}
	}

	public LPShare getshare(LPAppAccount acct, Vector shares) {
		if (acct == null || acct.sharedfolderid == null || shares == null)
			return null;
		for (int i = 0, n = shares.size(); i < n; i++) {
			LPShare cand = (LPShare) shares.elementAt(i);
			if (cand.id.equals(acct.sharedfolderid)) {
				return cand;
			}
		}
		return null;
	}

	public LPShare getshare(LPFormFill ff) {
		synchronized(LPLock) {
			return getshare(ff, LPShares);
		}
	}

	public LPShare getshare(String folder_name) {
		synchronized(LPLock) {
			return getshare(folder_name, LPShares);
		}
	}

	/**
	 * Matches on the part of the name before the first backslash, so "Team\\sub" finds folder
	 * "Team". An empty leading part gives null.
	 */
	public LPShare getshare(String folder_name, Vector shares) {
		if (folder_name == null || shares == null)
			return null;
		int idx = folder_name.indexOf('\\');
		if (idx != -1)
			folder_name = folder_name.substring(0, idx);
		
		if (folder_name.length() == 0)
			return null;

		for (int i = 0, n = shares.size(); i < n; i++) {
			LPShare cand = (LPShare) shares.elementAt(i);
			if (cand.decsharename.equals(folder_name)) {
				return cand;
			}
		}
		return null;
	}

	public LPShare getshare(LPFormFill ff, Vector shares) {
		if (ff == null || ff.sharedfolderid == null || shares == null)
			return null;
		for (int i = 0, n = shares.size(); i < n; i++) {
			LPShare cand = (LPShare) shares.elementAt(i);
			if (cand.id.equals(ff.sharedfolderid)) {
				return cand;
			}
		}
		return null;
	}

	public SecureNoteTemplate parse_sntemplate(String stemplate_str) {
		try {
			JSONObject stemplate_json = new JSONObject(stemplate_str);
			return parse_sntemplate(stemplate_json);
		} catch (JSONException e) {
			log("unable to parse secure note template");
		}
		return null;
	}

	/**
	 * Converts template field types to note field types: monthYear becomes datemoyr, monthDayYear
	 * becomes date, and textWithCopy becomes text. Any other type passes through unchanged.
	 */
	public Vector<SNField> get_snfields_from_template(SecureNoteTemplate stemplate) {
		List<SecureNoteTemplate.SecureNoteTemplateField> stFields = stemplate.getFields();
		Vector<SNField> retval = new Vector();
		if (stFields != null) {
			for (SecureNoteTemplate.SecureNoteTemplateField stf : stFields) {
				String fieldType = null;
				String stfType = stf.getType();
				if (stfType.equals("monthYear")) {
					 fieldType = "datemoyr";
				} else if (stfType.equals("monthDayYear")) {
					 fieldType = "date";
				} else if (stfType.equals("textWithCopy")) {
					 fieldType = "text";
				} else {
					fieldType = stf.getType();
				}
				if (fieldType != null) {
					retval.add(new SNField(fieldType, stf.getText()));
				}
			}
		}
		return retval;
	}

	/**
	 * Decrypts the hex private key with the default key. When the result is not wrapped in the
	 * expected start and end markers, it retries as CBC, using the first 16 chars of local_key as
	 * the IV. The inner text between the markers is returned. Each marker is 19 chars, so length
	 * above 38 means a non-empty key. Failure logs and returns null.
	 */
	public String decrypt_private_key(String enc_private_key) {
		String decrypted = null;
		if (enc_private_key == null || local_key == null)	
			return null;
		String key_str = lpdec(hex2bin(enc_private_key), true);
		if (key_str == null || key_str.length() <= 38  
		  || !key_str.startsWith("LastPassPrivateKey<") || !key_str.endsWith(">LastPassPrivateKey"))
			
			key_str = lpdec("!" + local_key.substring(0, 16) + hex2bin(enc_private_key), true);
		
		if (key_str != null && key_str.length() > 38
				 && key_str.startsWith("LastPassPrivateKey<") && key_str.endsWith(">LastPassPrivateKey")) {
			decrypted = key_str.substring(19, key_str.indexOf(">LastPassPrivateKey"));
		}
		if (decrypted == null) {
			log("unable to decrypt private key");
		}
		return decrypted;
	}

	/**
	 * match_type is ignored here and -10 passed on, so this form always matches by domain.
	 */
	public Vector getMatchingSites(Vector accounts, String url, String aid,
	    boolean ignore_favorite_sites, boolean only_normal, int match_type) {
		// always matches by domain (-10), whatever match_type says
		return getMatchingSites(accounts, url, aid, ignore_favorite_sites, only_normal, -10, null);
	}

	// Reads a big-endian unsigned number from data[start] up to, but not including, data[end].
	public int unserialize_num(byte[] data, int start, int end) {
		// Bytes are read from the last to the first with growing shifts. Bytes 0, 0, 1, 44 give 44
		// + (1 << 8) = 300. Negative Java bytes are turned back into 0..255 first.
		int num = 0;
		int mpy = 0;
		for (int i = end - 1; i >= start; i--) {
			int x = (int)data[i];
			if (x < 0)
				x = 256 + x;
			num += x << mpy;
			mpy += 8;
		}
		return num;
	}

	public abstract void clear_local_cache();

	public abstract boolean deletelocalfile(String basefilename);

	public boolean deletelocalfile(String basefilename, boolean need_lock) {
		return false;
	}

	public abstract boolean doicons();

	public abstract boolean confirm(String q, boolean yes_on_enter);

	public abstract void confirm(String q, Runnable onyes, Runnable onno);

	public abstract void alert(String message, boolean display_ok);

	public abstract void force_logout();

	public abstract void clear_imei(String imei);

	public abstract void account_created(String who, String password, String tld, String aid, String sharedfolderid);

	public abstract void close_dialog();

	public abstract void dismiss_create_account_dialog();

	/**
	 * Returns a Vector of the LPAccounts in accounts that match.
	 * 
	 * @param accounts Vector list of LPAccounts to check possible matches
	 * @param url the domain to match the LPAccount sites with
	 * @param aid the aid of an account that is returned even if it is protected
	 * @param ignore_favorite_sites if true, protected accounts are returned as well
	 * @param only_normal if true, only accounts using basic auth are returned
	 * @param match_type -10 to match on equivalent domains; -11 to return one account
	 *   per folder; or -12 to return all accounts in the folder passed in match_arg
	 * @param match_arg if match_type is -12 then match_arg contains the name 
	 *   of the folder to match accounts
	 * @return the Vector of matching LPAccounts found
	 */
	public Vector getMatchingSites(Vector accounts, String url, String aid, 
	                               boolean ignore_favorite_sites, boolean only_normal, 
	                               int match_type, String match_arg) {
		// Domain matching (-10) first expands url to every domain with the same group id in
		// equiv_domains, or to url alone. Folder placeholders and accounts the current identity
		// excludes are skipped. A matched account is returned only when it is unprotected and no
		// site prompt is on, or when ignore_favorite_sites is set or it has the given aid. With
		// only_normal it must also use basic auth. -11 keeps the first returned account of each
		// group.
		Vector results = new Vector();
		if (accounts == null)
			return results;
		Vector domains = new Vector();
		Hashtable edomains = this.equiv_domains; 
		if (match_type == -10 && edomains != null && edomains.containsKey(url)) {
			String tld = (String) edomains.get(url);
			Enumeration keys = edomains.keys();
			if (tld != null) {
				while (keys.hasMoreElements()) {
					String oneurl = (String) keys.nextElement();
				  if (tld.equals(edomains.get(oneurl))) {
					  domains.addElement(oneurl);
			  	}
				}
			}
		} else {
			domains.addElement(url);
		}
		int num_domains = domains.size();
		int num_accounts = accounts.size();
		Vector seen_groups = new Vector();
		for (int i = 0; i < num_accounts; i++) {
			LPAccount acct = (LPAccount) accounts.elementAt(i);
			// The identity filter reads LPCommon.instance, not this, like the prompt flags below.
			if (acct.url.equals("http://group") || !LPCommon.instance.check_ident_aid(acct.aid))
				continue;
			boolean matched = false;
			switch (match_type) {
				case -12: // accounts in one folder
					matched = !acct.sn 
						         && match_arg != null
					           && acct.group != null 
										 && match_arg.equals(acct.group);
					break;

				case -11: // one account per folder
					matched = !acct.sn 
            		     && acct.group != null 
            		     && !seen_groups.contains(acct.group);
					break;

				case -10: // accounts on the domain or an equivalent one
					if (acct.tld == null)
						acct.tld = gettld_url(acct.url);
					for (int j = 0; j < num_domains; j++) {
					  if (match_type == -10) {
						   String cand = (String) domains.elementAt(j);
						   if (acct.tld.equals(cand)) {
							  matched = true;
							  break;
						   }
					  }
				  }
				  break;
			}
			if (matched) {
				LPCommon lpc = LPCommon.instance;
				// Protected accounts are only returned when asked for or when they are the given aid.
				if ((!lpc.company_login_site_prompt && !lpc.login_site_prompt && !acct.pwprotect && !acct.never_autofill
				       || ignore_favorite_sites || acct.aid.equals(aid))
				    && (!only_normal || acct.basic_auth)) {
				  results.addElement(acct);
				  if (match_type == -11)
					  seen_groups.addElement(acct.group);
			  }
  		}
  	}
		return results;
  }

	public boolean copylocalfile(String oldfilename, String newfilename) {
		return false;
	}

	/**
	 * Uniform double in [0, 1) from the same lazily created SecureRandom.
	 */
	public double get_random() {
		if (random == null)
			random = new SecureRandom();
		return random.nextDouble();
	}

  /**
   * Application-account form of moveIntoSharedFolder: name, group, extra and each field value are
   * re-encrypted with the folder's key and stored back on the account. The old local copy is
   * removed, and the upload carries "app" + old id in todelete. A group that names no shared
   * folder does nothing.
   */
  public void moveIntoSharedFolder(LPAppAccount acct) {
    LPShare share = getshare(acct.group);
    if (share == null)
      return;
    final String sharekey = share.key;

    Hashtable encData = new Hashtable();
		encData.put("cmd", "uploadaccounts");
		encData.put("username", username);

    // Decrypt the data and re-encrypt it with the share key
    String groupname = lpdec(acct.encgroup, true);
    encData.put("appname" + 0, acct.appname);
    encData.put("name" + 0, crypto_base64_encode(acct.encname = lpenc(acct.name, true, sharekey)));
		encData.put("type" + 0, this.login_method());
		encData.put("group" + 0, crypto_base64_encode(acct.encgroup = lpenc(groupname, true, sharekey)));
		encData.put("extra" + 0, crypto_base64_encode(acct.extra = lpenc(lpdec(acct.extra, true), true, sharekey)));
	  encData.put("script" + 0, acct.script);
		encData.put("wininfo" + 0, acct.wininfo);
		encData.put("wintitle" + 0, acct.wintitle);
		encData.put("exeversion" + 0, acct.exeversion);
		encData.put("exehash" + 0, acct.exehash);
	  encData.put("fiid" + 0, acct.fiid);
	  encData.put("origaid" + 0, "app" + acct.appaid);

		Vector v = acct.fields;
		String tmp;
		for (int i = 0; i < v.size(); i++) {
			LPAppField aa = (LPAppField)(v.elementAt(i));
			aa.value = lpenc(lpdec(aa.value, true), true, sharekey);
			tmp = crypto_base64_encode(aa.value);
			encData.put("fields" + 0 + "id" + i, aa.id);
			encData.put("fields" + 0 + "type" + i, aa.type);
			encData.put("fields" + 0 + "value" + i, tmp);
		}		
	  String to_del_id = "app" + acct.appaid + ",";
	 	synchronized(LPLock) {
		 // Delete from local array
	 	 for (int i = 0, n = instance.LPAppAccounts.size(); i < n; i++) {
		   LPAppAccount acct_tmp = (LPAppAccount) instance.LPAppAccounts.elementAt(i);
		   if (acct_tmp.appaid.equals(acct.appaid)) {
			  instance.LPAppAccounts.removeElementAt(i);
			  break;
		   }
	  	}
	  }
		// appaid "0" marks the upload as a new record; sharedfromaid "1" is set when the folder
		// was not given to the user.
		acct.appaid = "0";
		acct.sharedfolderid = share.id;
		encData.put("sharedfolderid", acct.sharedfolderid);
		acct.sharedfromaid = (share.give) ? "" : "1";
		encData.put("todelete", to_del_id);
		String url = instance.URLPrefix2 + "lastpass/api.php";
    make_update_request(url, encData, acct);
  }

  public void addAppAction(String id, String app) {
  }

	public void add_sites_to_unified_search() {
  }

  public void beginAppAssoc() {
  }

  public boolean do_attachments() {
  	return false;
  }

  public boolean do_show_pending_shares_in_vault() {
    return false;
  }

  public int dp_to_px(int dp) {
    return dp; 
  }

   public void endAppAssoc() {
   }

  /**
   * Defines LP_InputClickToSubmit(doc, form, pwfield, type), which walks the inputs of form in
   * document order. After the first filled password field, it clicks the first input of the
   * requested type. For 'button' it instead checks <button> elements after a filled password and
   * clicks the last qualifying one. Returns 1 after a click, otherwise 0.
   */
  String getInputClickToSubmitJS() {
		return "var LP_InputClickToSubmit = function(formdoc, form, pwfield, click_type) {"+
		  "  var is=formdoc.getElementsByTagName('input');"+
		  "  var seenFilledPw=0;"+
		  "  for(var i=0; i< is.length; i++){"+
		  "    if(is[i].form==form) {"+
		  "      if('password'==is[i].type && is[i].value!='') {"+
		  "        console.log('found pw field');"+
		  "        seenFilledPw=1;"+
		  "      } else if(click_type==is[i].type){"+
		  "        if(seenFilledPw && click_type != 'button') {"+
		  "          console.log('click ' + click_type);"+ 
		  "          is[i].click();"+
		  "          return 1;"+
		  "        }"+
		  "      }"+
		  "    }"+
		  "  }"+
		  "  if ('button' == click_type) {"+
		  "    var best_button = null;"+
	    "    var is=formdoc.getElementsByTagName('button');"+
	    "    for(var i=0; i< is.length; i++){"+
	    "      if(is[i].form==form) {"+
	    "        if('button'==is[i].type || 'submit'==is[i].type || 'image'==is[i].type){"+
	    "          if(seenFilledPw) {"+
	    "            if(!best_button) {"+
	    "              best_button=is[i];"+
	    "            } else {"+
	    "              if('submit'==is[i].type)"+
	    "                console.log('click ' + click_type);"+
	    "                best_button=is[i];"+
	    "            }"+
	    "          }"+
	    "        }"+
	    "      }"+
	    "    }"+
      "    if(best_button) {"+
      "      best_button.click();"+
      "      return 1;"+	    
      "    }"+
      "  }"+
		  "  return 0;"+
		  "};";
		
  }

	public String getDecodeSupportJS() {
		return "";
	}

  public void addToAppMap(String appaid, String details) {
  }

    public abstract void refreshsites();

    public abstract void populate_icons();

    public abstract void showstatus(String status);

    public abstract void hidestatus();

    public abstract void login(String username, String password, int iterations);

    public abstract void logout(boolean silent);

    public abstract void upgrade();

    public abstract Vector get_lpaccounts();

    public abstract String lpenc(String a, boolean threaded);

    public abstract String lpdec(String a, boolean threaded);

    public abstract String readlocalfile(String filepath);

    public abstract boolean write_key_file(String pwdeckey);

    public abstract boolean read_key_file(String pwdeckey, String lpusername);

    public abstract void notify(String text);

    public abstract boolean install_bookmarklets(String token, String loginpage, String port);

    public abstract String premiumtag();

    public abstract String trialtag();

    public abstract String getapptitlekey();

    public abstract void make_update_request(String request, Hashtable params, LPAccount account);

    public void make_update_request(String request, Hashtable params, LPAppAccount account) { }

    public abstract void makerequest(String request, Hashtable params, RequestHandler handler);

    public abstract String get_imei(String a);

    public abstract String get_imei();

    public abstract void set_imei(String a, String b);

    public abstract void update_tree(boolean a);

    public abstract void show_tree(boolean a);

    public abstract void setpref(String a, String b);

    public abstract String getpref(String a);

    public abstract void showerror(Throwable a);

    public abstract boolean parsexml(String xml, DefaultHandler a);

    public abstract void refresh_failed();

    public abstract String gs(String key);

    public abstract String gs(String key, String fallback);

    public abstract String urlencode(String a);

    public abstract String urldecode(String a);

    public abstract void show_save_site_notification(String url, String formdata, String username, String password, String extra);

    public boolean has_connectivity() {

        return true;
    }

    public void set_bigicons_enabled(boolean enabled) {

    }

    public boolean is_rooted() {

        return false;
    }

    public boolean is_dolphin() {

        return false;
    }

    public void log_exception(Exception e) {

    }

    public String login_method() {

        return "java";
    }

    public void login_check_completed() {

    }

    public void login_status(boolean a, String b) {

    }

    public boolean multifactor_reprompt(String baseurl, Hashtable params, boolean trusted, Attributes logininfo) {

        return false;
    }

    public boolean handle_other_login_error(String errormessage, Attributes logininfo, Hashtable multifactor_options) {

        return false;
    }

    public String rsa_encrypt_public(String key, String exponent) {

        return "";
    }

    public String rsa_encrypt(String a) {

        return "";
    }

    public String rsa_decrypt(String a) {

        return "";
    }

    public void login_state_changed() {

    }

    public void iconClicked(String origin) {

    }

    public boolean writelocalfile(String filepath, String content, boolean append) {

        return false;
    }

    public abstract boolean writelocalfile(String filepath, String line);

    public void rewritelocalfiledone() {

    }

    public abstract boolean localfileexists(String filepath);

    public void securitywarning_tld(String a, String b, String url) {

    }

    public void show_login_if() {

    }

    public void show_save_all(String url, String formdata) {

    }

    public void sites_loaded(boolean a) {

    }

    public void handle_ffid_added(String ffid) {


    }

    public abstract void handle_lpformsubmit_before_login(String url, String formdata);

    public void handle_aid_added(String aid) {


    }

    public void handle_aid_deleted(String aid) {


    }

    public void handle_aid_updated(String aid) {


    }

    public void handle_appaid_deleted(String appaid) {


    }

    public abstract void launchsite(LPAccount acct);

    public abstract void launchurl(String url);

    /**
     * Handles the reply to the auto-push acceptance request: an "ok" element logs and refreshes
     * the sites, and an "error" element is treated like a failed request.
     */
    public static class AcceptShareeAutopushesHandler extends RequestHandler {

        @Override
        public void Failure() {

            LPCommon.instance.log("failed to autoaccept shareeautopushes");
        }

        @Override
        public void Success(String xml) {

            final DefaultHandler h = new DefaultHandler() {

                @Override
                public void startElement(String uri, String localName, String name, Attributes attributes) { // parse xml tag

                    if (localName.equalsIgnoreCase("ok") || name.equalsIgnoreCase("ok")) {

                        LPCommon.instance.log("accepted sharee autopushes; refresh sites");
                        LPCommon.instance.refreshsites();
                    }
                    else if (localName.equalsIgnoreCase("error") || name.equalsIgnoreCase("error")) {

                        Failure();
                    }
                }
            };
            LPCommon.instance.parsexml(xml, h);
        }
    }

    /**
     * Defines lp_setfieldvalue(el, v): sets the value and fires change and input events, except
     * that an unchanged select-one gets no events. Errors are swallowed, so a failing element does
     * not stop the rest of the fill script.
     */
    String getSetFieldValueJS() {

        String ret = "var lp_setfieldvalue = function(el, v) {";
        ret += "  try {";
        ret += "    var c = true;";
        ret += "    if (el.type == 'select-one' && el.value == v) {      c = false;    }";
        ret += "    el.value = v;";
        ret += "    if (c) {";
        ret += "      var evt = el.ownerDocument.createEvent('Events');";
        ret += "      evt.initEvent('change', true, true);";
        ret += "      el.dispatchEvent(evt);";
        ret += "      evt = el.ownerDocument.createEvent('Events');";
        ret += "      evt.initEvent('input', true, true);";
        ret += "      el.dispatchEvent(evt);";
        ret += "    }";
        ret += "  } catch(e) {}";
        ret += "};";

        return ret;
    }

    /**
     * Defines the page-side capture helpers. Form data is encoded as lines
     * "formname\tname\tvalue\ttype", each part URI-encoded, followed by action and method lines.
     * The bridge's lpformsubmit and updateAndEncryptData both parse that format. A form is only
     * reported when it holds a non-empty password that was not filled from a shared account. The
     * script ends by pinging the bridge so Java knows the interface works.
     */
    public String getSaveSiteJS() {

        String ret = "if (typeof(lpsavedform) == 'undefined') { lpsavedform = null; }";
        ret += "if (typeof(lpsavedformfields) == 'undefined') { lpsavedformfields = new Array(); }";
        ret += "if (typeof(lpsharedpasswordfills) == 'undefined') { lpsharedpasswordfills = new Array(); }";

        ret += "function lp_handle_form_submit(form){";
        ret += "  var form_save = LP_get_form_save(form);";
        ret += "  if (form_save == null || form_save == ''){";
        ret += "    return false;";
        ret += "  }";
        ret += "  if (typeof(lastpass_interface) != 'undefined' && typeof(lastpass_interface.lpformsubmit) == 'function') {";
        ret += "    lastpass_interface.lpformsubmit(document.location.href, form_save);";
        ret += "  }";
        ret += "}";

        ret += "function LP_get_form_save(f, save_all, bad_name_array){";
           ret += "var o = '';";
           ret += "var hasNonHidden = {};";
           ret += "hasNonHidden.value = 0;";

           ret += "var inputs = f.elements;";
           ret += "var haspassword = {};";
           ret += "haspassword.value = false;";

           //when save_all=true, check if any fielNames or eltIds are duplicated in the form
           //if so, add the names and ids that are duplicated to dupelt arrays to test for later
           ret += "var eltnamesdone = new Array();";
           ret += "var eltidsdone = new Array();";
           ret += "var dupeltnames = new Array();";
           ret += "var dupeltids = new Array();";
           ret += "if (save_all) {";
              ret += "for(var i=0;i<inputs.length;i++){";
                 ret += "if (typeof(eltnamesdone[inputs[i].name]) != 'undefined') {";
                    ret += "dupeltnames[inputs[i].name] = true;";
                 ret += "}";
                 ret += "eltnamesdone[inputs[i].name] = true;";
                 ret += "if (typeof(eltidsdone[inputs[i].id]) != 'undefined') {";
                    ret += "dupeltids[inputs[i].id] = true;";
                 ret += "}";
                 ret += "eltidsdone[inputs[i].id] = true;";
              ret += "}";
           ret += "}";

           ret += "for(var i=0;i<inputs.length;i++){";
              ret += "if (save_all) {";
                 ret += "var name = LP_getname(inputs[i]);";
                 ret += "if ((name == '' || (typeof(dupeltnames[name]) != 'undefined' && typeof(dupeltids[name]) != 'undefined'))) {";
                     //record blank or duplicated names and skip those fields
                     ret += "bad_name_array[bad_name_array.length] = name;";
                     ret += "continue;";
                 ret += "}";
              ret += "}";
              ret += "o += LP_get_field_text(LP_getname(f), inputs[i], hasNonHidden, haspassword, save_all);";
           ret += "}";
           ret += "o+='0\\taction\\t'+LP_en(f.action)+'\\taction\\n';";
           ret += "o+='0\\tmethod\\t'+LP_en(f.method)+'\\tmethod\\n';";
           ret += "if(haspassword.value) return o;";
           ret += "return '';";
        ret += "}";

        //Go through the page and its reachable frames, build a form_save for all forms
        //  and hand it to lastpass_interface.saveall
        ret += "function LP_get_form_save_all(){";
        ret += "  var o = '';";
        ret += "var lp_win; var lp_doc; try { lp_win = window.top; lp_doc = lp_win.document; } catch (lp_e) { lp_win = window; lp_doc = document; }";
        ret += "for(var lp_k = -1; lp_k < lp_win.frames.length; lp_k++){";
        ret += "if(lp_k>-1){";
        ret += "try{ lp_win[lp_k].document.domain }catch(e){continue;}";
        ret += "lp_doc = lp_win[lp_k].document";
        ret += "}";

        //Forms
           ret += "  var forms = lp_doc.getElementsByTagName('form');";
           ret += "  var bad_name_array = new Array('');";
           ret += "  for (var i = 0; i < forms.length; i++) {";
              ret += "    o += LP_get_form_save(forms[i], true, bad_name_array);";
           ret += "  }";

        //Fields NOT on a form
        ret += "  var otherinputs = '';";//no form
        ret += "  var tagnames = new Array('input', 'select', 'textarea');";
        ret += "  for (var j = 0; j < tagnames.length; j++) {";
        ret += "    var inputs = lp_doc.getElementsByTagName(tagnames[j]);";
        ret += "    for (var i = 0; i < inputs.length; i++) {";
              //Fields with no form, or whose name is in bad_name_array;
              //  the latter get the altname tagname+i
        ret += "      if(inputs[i].form == null || lp_in_array(LP_getname(inputs[i]), bad_name_array)){";
        ret += "        var hasNonHidden = {};";
        ret += "        var haspassword = {};";
        ret += "        var altname = lp_in_array(LP_getname(inputs[i]), bad_name_array) ? tagnames[j] + i : null;";
        ret += "        otherinputs += LP_get_field_text('', inputs[i], hasNonHidden, haspassword, false, altname);";
        ret += "      }";
        ret += "    }";
        ret += "  }";
        ret += "  if(otherinputs!=''){";
        ret += "    otherinputs+='0\\taction\\t\\taction\\n';";
        ret += "    otherinputs+='0\\tmethod\\t\\tmethod\\n';";
        ret += "    o += otherinputs;";
        ret += "  }";
        ret += "}";

        //Call lastpass_interface.saveall(url, form_save)
        ret += "  if (typeof(lastpass_interface) != 'undefined' && typeof(lastpass_interface.saveall) == 'function') {";
        ret += "    lastpass_interface.saveall(document.location.href, o);";
        ret += "  }";
        ret += "}";

        ret += "function LP_getname(elt, reverse){";
           ret += "if (reverse && typeof(elt.id) != 'undefined' && elt.id != '') {";
              ret += "return elt.id;";
           ret += "}";
           ret += "if (typeof(elt) != 'undefined' && elt != null) {";
              ret += "if (typeof(elt.name) == 'string' && elt.name != '') {";
                 ret += "return elt.name;";
              ret += "} else if (typeof(elt.id) != 'undefined')";
                 ret += "return elt.id;";
           ret += "}";
           ret += "return '';";
        ret += "}";

        ret += "function LP_get_field_text(formname, input, hasNonHidden, haspassword, save_all, altname){";
           ret += "var o = '';";
           ret += "var name = altname ? altname : LP_getname(input);";
           ret += "var type = input.type;";
           ret += "var el = input;";
           ret += "var val = LP_truncate_text_if(input.value);";
                    //Do not save if another element of same name contains a none blank value
           ret += "if (save_all && val == '' && input.name && input.name != '') {";
              ret += "var elts = document.getElementsByName(input.name);";
              ret += "for (var j = 0; j < elts.length; j++) {";
                 ret += "if (LP_getname(elts[j].form) == formname && LP_getname(elts[j]) == name && elts[j].type == type && elts[j].value != '') {";
                    ret += "return '';";
                 ret += "}";
              ret += "}";
           ret += "}";
           ret += "if('password'==type || 'text'==type || 'email' == type || 'tel' == type || 'textarea'==type || 'hidden'==type) {";
              ret += "if('hidden'!=type) hasNonHidden.value = 1;";

                    //restore earlier filled values when the field is blank or masked
                    //only when not saving all
              ret += "if (!save_all && lpsavedform == el.form) {";
                 ret += "for (var i = 0; i < lpsavedformfields.length; i++) {";
                    ret += "if (lpsavedformfields[i].name == LP_getname(el)) {";
                       ret += "if (lpsavedformfields[i].value != val) {";//and both values don't match
                                //reset values to the previously saved ones...
                          ret += "if (val == '' || val.match(/^\\*+$/))"; //if the form was left blank and re-submitted
                                    //fix the field so you don't save blank
                             ret += "val = lpsavedformfields[i].value;";
                          ret += "else if (val.length == lpsavedformfields[i].value.length) {";
                             ret += "var match = true;";
                             ret += "for (var j = 0; j < val.length; j++) {";
                                ret += "if (val.charAt(j) != lpsavedformfields[i].value.charAt(j) && val.charAt(j) != '*') {";
                                   ret += "match = false;";
                                   ret += "break;";
                                ret += "}";
                             ret += "}";
                             ret += "if (match)";
                                ret += "val = lpsavedformfields[i].value;";
                          ret += "}";
                       ret += "}";
                       ret += "break;";
                    ret += "}";
                 ret += "}";
              ret += "}";

              ret += "if (type == 'password') {";
                 ret += "for (var i = 0; i < lpsharedpasswordfills.length; i++) {";
                    ret += "if (lpsharedpasswordfills[i] == el) {";
                       ret += "val = '';";
                       ret += "break;";
                    ret += "}";
                 ret += "}";

                 //remember that the form holds a password
                 ret += "if (val != '') {";
                    ret += "haspassword.value = true;";
                 ret += "}";
              ret += "}";

              ret += "o+=formname+'\\t'+LP_en(name)+'\\t'+LP_en(val)+'\\t'+LP_en(type) +'\\n';";
           ret += "}else if('checkbox'==type || 'radio'==type){";
              ret += "val += input.checked ? '-1' : '-0';";
              ret += "o+=formname+'\\t'+LP_en(name)+'\\t'+LP_en(val)+'\\t'+LP_en(type) +'\\n';";
           ret += "}else if('select-one'==type || 'dropdown'==type || 'select-multiple'==type){";//dropdown menu
                    //get the current dropdown value
              ret += "if (type == 'select-multiple') {";
                 ret += "val = '';";
                 ret += "var prepend = '';";
                 ret += "for (var k = 0; k < el.options.length; k++) {";
                    ret += "if (el.options[k].selected) {";
                       ret += "val += prepend + LP_en(el.options[k].value);";
                       ret += "prepend = '|';";
                    ret += "}";
                 ret += "}";
              ret += "} else if (el.selectedIndex < 0 || el.selectedIndex >= el.options.length || typeof(el.options[el.selectedIndex])=='undefined') {";//not set
              ret += "val = ''; ";
              ret += "} else {";
                 ret += "val = el.options[el.selectedIndex].value;";
              ret += "}";

              ret += "o+=formname+'\\t'+LP_en(name)+'\\t'+LP_en(val)+'\\t'+LP_en(type) +'\\n';";
           ret += "}else if('image'==type){";
              ret += "val = el.src;";
              ret += "o+=formname+'\\t'+LP_en(name)+'\\t'+LP_en(val)+'\\t'+LP_en(type)+'\\n';";
           ret += "}";
           ret += "return o;";
        ret += "}";

        //truncate very long field values
        ret += "function LP_truncate_text_if(str){";
           ret += "if (typeof(str) == 'string' && str.length > 45000) {";
              ret += "str = str.substring(0, 45000);";
           ret += "}";
           ret += "return str;";
        ret += "}";

        ret += "function LP_en(v){ return encodeURIComponent(v); }";

        ret += "function lp_in_array(obj, arr){";
        ret += "  var len = arr.length;";
        ret += "  for(var x = 0 ; x <= len ; x++ ){";
        ret += "    if (typeof(arr[x])!='undefined' && arr[x]==obj){ lpArrayOffset = x; return true; }";
        ret += "  }";
        ret += "  return false;";
        ret += "}";

        //ping back to Java so it knows the JS interface works
        ret += "function lp_test_lastpass_interface(){";
        ret += "  try {";
        ret += "    if (typeof(lastpass_interface) != 'undefined' && typeof(lastpass_interface.lptestinterface) == 'function') {";
        ret += "      lastpass_interface.lptestinterface();";
        ret += "    }";
        ret += "  } catch (e) {";
        ret += "  }";
        ret += "}";
        ret += "lp_test_lastpass_interface();";

        return ret;
    }

    /**
     * Collects what parse_mobile reads for the caller. The constructor creates every list, so a
     * caller that sets one to null tells the parser to skip that kind of record; a null LPShares
     * skips whole folders.
     */
    public static class parse_mobile_values {

        public int accts_version;
        public Vector LPAccounts, LPFormFills, LPIdentities;
        public String failure_message;

        public String premiumexp, trialexp;
        public int trial_daysleft;

        public boolean view_pw_prompt, edit_site_prompt, edit_sn_prompt, view_ff_prompt, switch_identity_prompt, switch_f_prompt, login_site_prompt, company_login_site_prompt;
        public boolean company_copyview_site_prompt, multifactor_reprompt, improve;
        public Integer premium_model;
        public Vector LPAppAccounts, LPShares, LPPendingShares, LPShareeAutoPushes, LPAttaches, LPEmergencySharees, LPEmergencySharers;
        public LPIdentity curr_lpi;

        public parse_mobile_values() {

            LPAccounts = new Vector();
            LPAppAccounts = new Vector();
            LPFormFills = new Vector();
            LPIdentities = new Vector();
            failure_message = null;
            LPShares = new Vector();
            LPPendingShares = new Vector();
            LPShareeAutoPushes = new Vector();
            LPAttaches = new Vector();
            LPEmergencySharees = new Vector();
            LPEmergencySharers = new Vector();
        }
    }

    public static class lastpass_interface {

        static protected lastpass_interface instance;

        /**
         * Created on first use and reused afterwards.
         */
        static public lastpass_interface get_instance() {

            if (instance == null) {

                instance = new lastpass_interface();
            }
            return instance;
        }

        @JavascriptInterface
        public String dp_to_px(String a) {

            try {

                int density = Integer.parseInt(a);
                a = Integer.toString(LPCommon.instance.dp_to_px(density));
            }
            catch (Exception ex) {


            }

            return a;
        }

        @JavascriptInterface
        public void notify(String notification) {

            notification = LPCommon.instance.gs(notification);

            if (notification != null && notification.length() > 0 && notification.length() < 1024) {

                LPCommon.instance.notify(notification);
            }
        }

        @JavascriptInterface
        public String compare_tlds(String a, String b, String aid) {

            if (LPCommon.instance.compare_tlds(a, b)) {

                return "1";
            }
            LPCommon.instance.securitywarning_tld(a, b, a);
            return "0";
        }

        @JavascriptInterface
        public void lptestinterface() {

            // Called by the ping at the end of the save-site script; its only effect is setting
            // the flag.
            LPCommon.instance.lastpass_interface_works = true;
        }

        @JavascriptInterface
        public void lpformsubmit(String url, String formdata) {

            if (LPCommon.instance.url_is_lastpass(url)) {

                return;
            }

            String[] fields = LPCommon.instance.split(formdata, "\n");
            final String tab = "\t";
            String username = "", password = "";
            Vector passwords = new Vector();
            boolean found = false, hasusername = false;

            for (int i = 0; i < fields.length; i++) {

                String str = fields[i];
                String[] v = LPCommon.instance.split(str, tab);

                if (v.length != 4) {

                    continue;
                }
                String value = LPCommon.instance.urldecode(v[2]), type = v[3];

                if ((!hasusername || !found) && ("text".equals(type) || "email".equals(type) || "tel".equals(type)) && value.length() > 0) {

                    username = value;
                    hasusername = true;
                }


                if (type.equals("password")) {

                    passwords.addElement(value);

                    if (!found && value.length() > 0) {

                        password = value;
                        found = true;
                    }
                }
            }

            if (!found) { // nothing to save without a password

                return;
            }

            if (!LPCommon.instance.loggedin) {

                LPCommon.instance.handle_lpformsubmit_before_login(url, formdata);
                return;
            }

            String loginuname;
            if(!hasusername && passwords.size() > 1){

                loginuname = (String) passwords.elementAt(0);
                password = (String) passwords.elementAt(1);
            }else{

                loginuname = username;
            }

            String thisurl = LPCommon.instance.gettld_url(url);

            if (LPCommon.instance.has_never_save(url)) {

                return;
            }

            synchronized (LPCommon.instance.LPLock) { // acquire LPLock to access accounts

                // The domain's accounts are read with protected ones included, so a protected
                // account that already holds these credentials also stops the offer.
                Vector accounts = LPCommon.instance.getMatchingSites(LPCommon.instance.get_lpaccounts(), thisurl, null, true);

                for (int i = 0; i < accounts.size(); i++) {

                    LPAccount acct = (LPAccount) accounts.elementAt(i);

                    if (!LPCommon.instance.check_ident_aid(acct.aid)) {

                        continue;
                    }

                    // A stored account with the same username (or none submitted, or a masked
                    // username) and the same password means there is nothing new to save.
                    if (!hasusername || username.equals(LPCommon.instance.getusernamefromacct(acct)) || (username.indexOf("****") == 0)) {

                        if (password.equals(LPCommon.instance.lpdec(acct.password, true, LPCommon.instance.sharekey(acct)))) {

                            return; // the account already holds this password
                        }
                    }

                    if (acct.save_all && LPCommon.instance.isMatch(acct, hasusername, username, password)) {

                        return;
                    }

                    if (username.equals(LPCommon.instance.lpdec(acct.username, true, LPCommon.instance.sharekey(acct))) && password.equals("")) {

                        return;
                    }
                }
            }

            // Offered only after no stored account matched the submission.
            LPCommon.instance.show_save_site_notification(url, formdata, loginuname, password, null);
        }

        @JavascriptInterface
        public void saveall(String url, String formdata) {

            LPCommon.instance.show_save_all(url, formdata);
        }

        @JavascriptInterface
        public void iconClicked(String origin){

            LPCommon.instance.iconClicked(origin);
        }
    }
}
