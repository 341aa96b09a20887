package com.dranenix;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;

public abstract class LPCommon {
    public Hashtable equiv_domains;
    public Vector LPAttaches;
    public Vector LPShares;
    public Vector LPPendingShares;
    public Vector LPEmergencySharers;
    public Vector LPEmergencySharees;
    public Vector LPShareeAutoPushes;
    public Vector<LPURLRule> urlRules;
    public Vector<SecureNoteTemplate> secureNoteTemplates;
    public boolean edit_sn_prompt;
    public boolean edit_site_prompt;
    public boolean login_site_prompt;
    public boolean multifactor_reprompt;
    public boolean company_login_site_prompt;
    public boolean company_copyview_site_prompt;
    public boolean view_pw_prompt;
    public boolean view_ff_prompt;
    public boolean switch_identity_prompt;
    public boolean switch_f_prompt;
    public boolean improve = true;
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
    public String username;
    public String trialexp;
    public String premiumts;
    public Integer premium_model;
    public boolean hasactivesubscription;
    public boolean isenterpriseaccount;
    public int accts_version;
    public boolean useriscbc = false;
    public int maxid = 0;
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
    public String log = "";
    public static LPCommon instance;

    public boolean rewritelocalfile(String username, Vector accts, Vector formfills, Vector identities, Vector appaccts) {
        try {
            StringBuffer vault = new StringBuffer();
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
                    acctbuf.append(LPCommon.instance.serialize_str(acct.aid)).append(LPCommon.instance.serialize_str(acct.encname)).append(LPCommon.instance.serialize_str(acct.encgroup)).append(LPCommon.instance.serialize_str(acct.hexurl)).append(LPCommon.instance.serialize_str(acct.extra)).append(LPCommon.instance.serialize_str(acct.fav ? "1" : "0")).append(LPCommon.instance.serialize_str(acct.sharedfromaid)).append(LPCommon.instance.serialize_str(acct.username)).append(LPCommon.instance.serialize_str(acct.password)).append(LPCommon.instance.serialize_str(acct.pwprotect ? "1" : "0")).append(LPCommon.instance.serialize_str(acct.genpw ? "1" : "0")).append(LPCommon.instance.serialize_str(acct.sn ? "1" : "0")).append(LPCommon.instance.serialize_str(acct.last_touch)).append(LPCommon.instance.serialize_str(acct.autologin ? "1" : "0")).append(LPCommon.instance.serialize_str(acct.never_autofill ? "1" : "0")).append(LPCommon.instance.serialize_str(acct.realm)).append(LPCommon.instance.serialize_str(acct.fiid != null ? acct.fiid : "0")).append(LPCommon.instance.serialize_str(acct.custom_js)).append(LPCommon.instance.serialize_str(acct.submit_id)).append(LPCommon.instance.serialize_str(acct.captcha_id)).append(LPCommon.instance.serialize_str(acct.urid)).append(LPCommon.instance.serialize_str(acct.basic_auth ? "1" : "0")).append(LPCommon.instance.serialize_str("")).append(LPCommon.instance.serialize_str("")).append(LPCommon.instance.serialize_str("")).append(LPCommon.instance.serialize_str("")).append(LPCommon.instance.serialize_str(acct.attachkey != null ? acct.attachkey : "")).append(LPCommon.instance.serialize_str(acct.attachpresent ? "1" : "0")).append(LPCommon.instance.serialize_str(acct.individualshare ? "1" : "0")).append(LPCommon.instance.serialize_str("")).append(LPCommon.instance.serialize_str("")).append(LPCommon.instance.serialize_str(acct.last_modified)).append(LPCommon.instance.serialize_str("")).append(LPCommon.instance.serialize_str(acct.last_pwchange)).append(LPCommon.instance.serialize_str(acct.created)).append(LPCommon.instance.serialize_str(acct.vulnerable)).append(LPCommon.instance.serialize_str(acct.pwch)).append(LPCommon.instance.serialize_str(acct.breached)).append(LPCommon.instance.serialize_str(acct.sntemplate));
                    outbuf.append("ACCT" + LPCommon.instance.serialize_str(acctbuf.toString()));
                    int fldsize = acct.fields.size();
                    for (int fld_no = 0; fld_no < fldsize; fld_no++) {
                        LPField fld = (LPField) acct.fields.elementAt(fld_no);
                        StringBuffer fldbuf = new StringBuffer();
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
            prefbuf.append(LPCommon.instance.serialize_str(LPCommon.instance.login_site_prompt ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.edit_site_prompt ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.edit_sn_prompt ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.view_pw_prompt ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.view_ff_prompt ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.improve ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.switch_identity_prompt ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.switch_f_prompt ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.multifactor_reprompt ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.company_login_site_prompt ? "1" : "0")).append(LPCommon.instance.serialize_str(LPCommon.instance.company_copyview_site_prompt ? "1" : "0"));
            vault.append("SPMT" + LPCommon.instance.serialize_str(prefbuf.toString()));
            StringBuffer prefbuf2 = new StringBuffer();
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
                        pendbuf2.append(serialize_str(pend2.fields.get(i2).get("urid")));
                        pendbuf2.append(serialize_str("of" + i2 + "name"));
                        pendbuf2.append(serialize_str(pend2.fields.get(i2).get("name")));
                        pendbuf2.append(serialize_str("of" + i2 + "value"));
                        pendbuf2.append(serialize_str(pend2.fields.get(i2).get("value")));
                        pendbuf2.append(serialize_str("of" + i2 + "type"));
                        pendbuf2.append(serialize_str(pend2.fields.get(i2).get("type")));
                        pendbuf2.append(serialize_str("of" + i2 + "formname"));
                        pendbuf2.append(serialize_str(pend2.fields.get(i2).get("formname")));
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
}
