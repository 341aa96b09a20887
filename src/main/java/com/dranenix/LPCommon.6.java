package com.dranenix;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class LPCommon {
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
    public int attachversion = -1;
    public boolean useriscbc = false;
    public boolean LPISLOC = false;
    public int maxid = 0;
    public String privatekeyenc = null;
    public boolean IS_MCAFEE = false;
    public boolean IS_AOL = false;
    public String curriid;
    public String allowmasterpasswordsave = "1";
    public String logoffclosebrowser = "0";
    public String logoffidle = "0";
    public String logofflock = "0";
    public String logoffscreen = "0";
    public String logoffshutdown = "0";
    public String noexport = "0";
    public String sitepwlen = "";
    public boolean hideidentities = false;
    public String savesitestopersonal = "";
    public String[] savesitestopersonalobj = null;
    public String log = "";
    public Vector LPAccounts;
    public Vector<LPURLRule> urlRules;
    public Vector<SecureNoteTemplate> secureNoteTemplates;
    public Vector LPAppAccounts;
    public Vector LPFormFills;
    public String username;
    public Hashtable equiv_domains;
    public boolean isenterpriseaccount;
    public boolean hasactivesubscription;

    /**
     * Parses the mobile account data into parsevals and the lists of this object.
     * Returns false on malformed data, an expired trial or a failed user or device check.
     */
    public boolean parse_mobile(String parsestring, parse_mobile_values parsevals) {
        try {
            byte ret[] = parsestring.getBytes("ISO-8859-1");

            if (!response_substring(parsestring, 0, 4).equals("LPAV")) {
                return false;
            }

            parsevals.accts_version = Integer.parseInt(response_substring(parsestring, 8, (unserialize_num(ret, 4, 8) + 8)));

            // expiry values of the trial and premium tags
            parsevals.trialexp = null;
            parsevals.premiumexp = null;
            String trialtag = trialtag();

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

            parsevals.trial_daysleft = -1;

            String modelstring;
            boolean skipping_tag = false;
            boolean in_appassoc = false;
            equiv_domains = new Hashtable();
            useriscbc = false;
            maxid = 0;

            while (tagpos < length) {
                pos = tagpos;
                tag = response_substring(parsestring, pos, (pos + 4));
                tagsize = unserialize_num(ret, (pos + 4), (pos + 8));
                int tagend = tagpos + tagsize + 8;

                if (tag.equals("ACCT") && !skipping_tag) {
                    currAccount = new LPAccount();
                    pos = pos + 8;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currAccount.aid = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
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
                        currAccount.sntemplate = response_substring(parsestring, pos + 4, pos + 4
                                + tagsize);
                    }

                    currAccount.fields = new Vector();

                    if (currShare != null) {
                        currAccount.sharedfolderid = currShare.id;
                        if (!currShare.give) {
                            currAccount.sharedfromaid = "1";
                        }
                    }

                    parsevals.LPAccounts.addElement(currAccount);
                } else if (tag.equals("ACFL") || tag.equals("ACOF")) {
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
                            if (!currAccount.save_all && currAccount.username.equals("") && currAccount.password.equals("")) {
                                currAccount.save_all = true;
                            }
                        }
                        currAccount.fields.addElement(currField);
                    }
                } else if (tag.equals("URUL")) {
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
                        url = url.toLowerCase();
                    }
                    r.setUrl(url);

                    urlRules.add(r);
                    
                } else if (tag.equals("TMPL")) {
                    pos = pos + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    String snt = response_substring(parsestring, pos + 4, pos + 4 + tagsize);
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

                        if (currShare != null) {
                            currAppAccount.sharedfolderid = currShare.id;
                            if (!currShare.give) {
                                currAppAccount.sharedfromaid = "1";
                            }
                        }

                        parsevals.LPAppAccounts.addElement(currAppAccount);
                    }
                } else if (tag.equals("AACF")) {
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
                    if (!LPISLOC && !IS_MCAFEE && !IS_AOL) {
                        parsevals.trialexp = response_substring(parsestring, pos + 8, pos + 8 + tagsize);
                        long trialtime = Long.parseLong(parsevals.trialexp) * 1000;
                        long currenttime = new Date().getTime();
                        if (currenttime > trialtime) {
                            return false;
                        }
                        double td = (double) (trialtime - currenttime);
                        parsevals.trial_daysleft = (int) Math.ceil(td / (24.0 * 60.0 * 60.0 * 1000.0));
                    }
                } else if (tag.equals(premiumtag())) {
                    pos = pos + 4;
                    tagsize = unserialize_num(ret, pos, pos + 4);
                    parsevals.premiumexp = response_substring(parsestring, pos + 4, pos + 4 + tagsize);
                } else if (tag.equals("MODL")) {
                    pos = pos + 4;
                    tagsize = unserialize_num(ret, pos, pos + 4);
                    modelstring = response_substring(parsestring, pos + 4, pos + 4 + tagsize);
                    try {
                        parsevals.premium_model = Integer.parseInt(modelstring);
                    } catch (Exception ex) {
                        // a model that is not a number is ignored
                    }
                } else if (tag.equals("SUBS")) {
                    pos = pos + 4;
                    tagsize = unserialize_num(ret, pos, pos + 4);
                    this.hasactivesubscription = response_substring(parsestring, pos + 4, pos + 4 + tagsize).equals("1");
                } else if (tag.equals("SPMT")) {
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
                    savesitestopersonalobj = null;
                    if (savesitestopersonal.length() > 0) {
                        savesitestopersonalobj = split(savesitestopersonal, ",");
                    }

                } else if (tag.equals("LPFF") && parsevals.LPFormFills != null && !skipping_tag) {
                    currFormFill = new LPFormFill();
                    pos = pos + 8;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    currFormFill.ffid = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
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

                    if (currShare != null) {
                        currFormFill.group = currShare.decsharename;
                        currFormFill.sharedfolderid = currShare.id;
                    } else {
                        currFormFill.group = "";
                        currFormFill.sharedfolderid = null;
                    }

                    parsevals.LPFormFills.addElement(currFormFill);
                } else if (tag.equals("FFCF")) {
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
                    LPIdentity currIdentity = new LPIdentity();
                    pos = pos + 8;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    String id = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    currIdentity.iid = id;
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
                    pos = pos + 4;
                    tagsize = unserialize_num(ret, pos, (pos + 4));
                    String version = response_substring(parsestring, (pos + 4), (pos + 4)
                            + tagsize);
                    try {
                        attachversion = Integer.parseInt(version);
                    } catch (NumberFormatException ex) {
                    }
                } else if (tag.equals("ATTA")) {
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
                        if (currentShare.sharekeyaes != null && currentShare.sharekeyaes.length() > 0) {
                            currentShare.key = lpdec(currentShare.sharekeyaes, true);
                        }
                        if ((currentShare.key == null || currentShare.key.length() == 0) && privatekeyenc != null) {
                            currentShare.key = rsa_decrypt(currentShare.sharekey);
                        }
                        if (currentShare.key == null || currentShare.key.length() == 0) {
                            skipping_tag = true;
                        } else {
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
                            currShare = currentShare;
                            skipping_tag = false;
                        }
                    }
                } else if (tag.equals("PNDG")) {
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
                    currAccount = null;
                    currAppAccount = null;
                }
                tagpos = tagend;
            }
            // We may have ended the parsing with an open appassoc, need to close it
            if (in_appassoc) {
                endAppAssoc();
            }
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

}
