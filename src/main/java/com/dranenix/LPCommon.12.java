package com.dranenix;
import java.util.Hashtable;
import java.util.Vector;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

abstract public class LPCommon {
    public boolean loggedin;
    public String log = "", username;
    public boolean multifactor_reprompt;
    public Object LPLock = new Object(); // synchronization lock for the account lists
    public static LPCommon instance;
    protected boolean lastpass_interface_works = false; // set once the page script has answered through lastpass_interface
    static public class LoginMessage {

        public String title, text;
        public String url;

        public LoginMessage(String t, String i, String u) {

            title = t != null? t : "";
            text = i != null? i : "";
            url = u != null? u : "";

        }
    }
    static public class SNField {

        public String name, type;

        public SNField(String t, String n) {

            name = n;
            type = t;
        }
    }
    static public abstract class DefaultPreferences {

        protected Hashtable defaultPrefs = new Hashtable();
        protected Hashtable hiddenPrefs = new Hashtable();

        public DefaultPreferences() {

            populate();
        }

        protected void addhiddenpref(String key, String value) {

            addpref(key, value, true);
        }

        protected void addpref(String key, String value) {

            addpref(key, value, false);
        }

        public boolean showpref(String a) {

            return !hiddenPrefs.containsKey(a);
        }

        public String getpref(String a) {

            return haspref(a) ? (String)defaultPrefs.get(a) : "";
        }

        public boolean haspref(String a) {

            return defaultPrefs.containsKey(a);
        }

        protected void addpref(String a, String b, boolean hidden) {

            defaultPrefs.put(a, b);

            if (hidden) {

                hiddenPrefs.put(a, "");
            }
        }

        protected abstract void populate();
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
    public abstract boolean write_key_file(String filepath);
    public abstract boolean read_key_file(String filepath, String password);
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

        static public lastpass_interface get_instance() {

            if (instance == null) {

                instance = new lastpass_interface();
            }
            return instance;
        }

        public String dp_to_px(String a) {

            try {

                int density = Integer.parseInt(a);
                a = Integer.toString(LPCommon.instance.dp_to_px(density));
            }
            catch (Exception ex) {


            }

            return a;
        }

        public void notify(String notification) {

            notification = LPCommon.instance.gs(notification);

            if (notification != null && notification.length() > 0 && notification.length() < 1024) {

                LPCommon.instance.notify(notification);
            }
        }

        public String compare_tlds(String a, String b, String url) {

            if (LPCommon.instance.compare_tlds(a, b)) {

                return "1";
            }
            LPCommon.instance.securitywarning_tld(a, b, url);
            return "0";
        }

        public void lptestinterface() {

            LPCommon.instance.lastpass_interface_works = true;
        }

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

                Vector accounts = LPCommon.instance.getMatchingSites(LPCommon.instance.get_lpaccounts(), thisurl, null, true);

                for (int i = 0; i < accounts.size(); i++) {

                    LPAccount acct = (LPAccount) accounts.elementAt(i);

                    if (!LPCommon.instance.check_ident_aid(acct.aid)) {

                        continue;
                    }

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

            LPCommon.instance.show_save_site_notification(url, formdata, loginuname, password, null);
        }

        public void saveall(String url, String formdata) {

            LPCommon.instance.show_save_all(url, formdata);
        }

        public void iconClicked(String origin){

            LPCommon.instance.iconClicked(origin);
        }
    }
}
