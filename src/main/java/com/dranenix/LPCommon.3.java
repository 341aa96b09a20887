package com.dranenix;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public abstract class LPCommon 
{
	public static LPCommon instance = null;
	
	public String privatekeyenc=null;

	protected String privatekey=null;
	
	public String log="";
	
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
		
		pushData.put("numencf", String.valueOf(fieldValues.size()));
		pushData.put("numenocf", String.valueOf(otherFieldValues.size()));		
		pushData.put("numvalueenc", String.valueOf(modifiedValues.size()));

		Iterator iter = modifiedValues.entrySet().iterator();

		int i = 0;
		while (iter.hasNext()) 
		{
			Map.Entry pairs = (Map.Entry)iter.next();
			valueenc = (String)pairs.getValue();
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

				sharekeyhex=generate_hex(64);
				sharekeybin=hex2bin(sharekeyhex);
				
				sharekeyhexenc=rsa_encrypt_public(rsapublickey, sharekeyhex);
				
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
				accountValues.put("password",lpdec(acct.password,true,accountsharekey));
				accountValues.put("extra",lpdec(acct.extra,true,accountsharekey));
				
				Iterator iter2 = accountValues.entrySet().iterator();
				while (iter2.hasNext())
				{
					Map.Entry pairs2 = (Map.Entry)iter2.next();
					String enc;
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
					fvalue=lpdec(fvalue,false);
					String fvalueenc = lpenc(fvalue,false,sharekeybin);
					if((fvalue != null && fvalue.length() > 0) && (fvalueenc == null || fvalueenc.length() == 0))
					{
						log("error AES encrypting field afid=" + (String)pairs3.getKey() + " aid=" + acct.aid + " for shareeuid" + shareeuid);
						return false;
					}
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
		return Base64.encode(in);
	}
	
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
	
	public void decrypt_private_key()
	{
		if(privatekey == null)
			privatekey = decrypt_private_key(privatekeyenc);
	}
		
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
	
	public String generate_hex(int len)
	{
		StringBuilder b=new StringBuilder();
		
		for(int i=0;i<len;i++)
		{
		   b.append("0123456789abcdef".charAt(get_random(0,15)));
		}
		
		return b.toString();
	}
	
	public String generate_iv()
	{
		String iv="";
		for (int i=1;i <= 16;i++)
		{
			iv+=(char)(get_random(0,255));
		}
		return iv;
	}

    public String generate_password(int length,boolean use_uppercase,boolean use_lowercase,boolean use_digits,boolean use_symbols, int min_digits, boolean no_ambiguous, boolean require_each)
    {
    	return generate_password(length,use_uppercase,use_lowercase,use_digits,use_symbols, min_digits, no_ambiguous, require_each, false);
    }
    
    String getCallSetValueJS_raw(String elementname, String type, String value, boolean checked, boolean shared)
    {
        return "lp_setvalue('" + escape(elementname) + "','" + escape(type) + "'," + value + "," + 
	        (checked ? "true" : "false") + ",".concat(shared ? "true" : "false") + ");";
    }
    
    public String getDecodeJS(String encodedData)
    {
    	return "atob('" + encodedData + "')";
    }
    
    public DefaultPreferences getDefaultPreferences()
    {
    	return defaultPreferences;
    }
    
    String getEscapedAndQuoted(String valueStr)
    {
	return "'" + escape(valueStr) + "'";
    }
    
    public String getFillAccountJS(LPAccount a)
    {
	    return getFillAccountJS(a, true);
    }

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
		log_account_access(a);
		return js;
    }
       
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
		
		if(fields > 0)
		{
			js += getSetValueFuncJS_raw();
			
			for (i=0;i< fields;i++)
			{
				LPField f = (LPField) a.fields.elementAt(i);

				if (f.type.equals("email") || f.type.equals("tel") || f.type.equals("text") || f.type.equals("password") || f.type.equals("textarea") ||
				    f.type.equals("hidden") || f.type.equals("select-one") || f.type.equals("radio") || f.type.equals("checkbox"))
				{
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

    public String getFillPasswordChangeJS(String pword)
    {
    	return getFillPasswordChangeJS_raw(getEscapedAndQuoted(pword));
    }
    
    public String getFillPasswordChangeJS_raw(String pword)
    {
		String js = getFindBestFormJS(true);
		js += getSetFieldValueJS();

		js += "if (lp_bestform) {" +
				"  console.log('setting new password');" +
				"  for (var lp_j = 0; lp_j < lp_bestform.elements.length; lp_j++) {" +
				"    var lp_e = lp_formElements[lp_j];" +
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
	
    public String getFillSiteJS(Vector notusedMatches, String keya, String keyb)
    {
    	return getFillSiteJS(notusedMatches, keya, keyb, true);
    }
    
    String getFindBestFormJS()
    {
    	return getFindBestFormJS(false);
    }
    
    public String getHookSubmitJS()
    {
        String js = getSaveSiteJS();
		
        js += "(function(){var lp_win; var lp_doc; try { lp_win = window.top; lp_doc = lp_win.document; } catch (lp_e) { lp_win = window; lp_doc = document; }for(var lp_k = -1; lp_k < lp_win.frames.length; lp_k++){if(lp_k==-1){var lp_forms = lp_doc.getElementsByTagName('form');}else{try{ lp_win[lp_k].document.domain }catch(e){continue;}var lp_forms = lp_win[lp_k].document.getElementsByTagName('form');}for(var lastpass_iter=0; lastpass_iter < lp_forms.length; lastpass_iter++){ var lastpass_f = lp_forms[lastpass_iter]; if(typeof(lastpass_f.lpsubmitorig2)=='undefined'){ lastpass_f.lpsubmitorig2 = lastpass_f.submit; lastpass_f.submit = function(){ var form=this; try { lp_handle_form_submit(form); } catch (e) { } form.lpsubmitorig2(); }}if(typeof(lastpass_f.lpsubmitorig)=='undefined'){lastpass_f.lpsubmitorig=true;lastpass_f.addEventListener('submit',function(event){lp_handle_form_submit(event.target);},false);}}}})();";

        return js;
    }
	
    public Vector getMatchingSites(Vector sites, String url, String username, boolean want_protected)
    {
        return getMatchingSites(sites, url, username, want_protected, false);
    }

    public String getNoteValue(String notename,String key)
    {
    	return getNoteValue(notename,key,false);
    }
        
    String getSetValueBestMatchJS(String username_field_value, String password_field_value, boolean is_shared) 
    {
    	return getSetValueBestMatchJS(username_field_value, password_field_value, is_shared, true, null);
    }
    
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
		
		js = js.replaceAll("\\s+"," ");
        
		return js;
    }
	
	protected DefaultPreferences defaultPreferences = new DefaultPreferences() 
	{
		@Override
		public final void populate()
		{
		}

		@Override
		public final boolean haspref(String s)
		{
			return false;
		}

		@Override
		public final String getpref(String s)
		{
			return "";
		}
		
		@Override
		public final boolean showpref(String s)
		{
			return true;
		}
	};
	
	public static abstract class DefaultPreferences 
	{
		// default preferences are stored here, populated in populate
		protected Hashtable defaultPrefs = new Hashtable();
		// any preferences here won't get displayed in the form
		protected Hashtable hiddenPrefs = new Hashtable();

		protected abstract void populate();
		public DefaultPreferences() {
			populate();
		}

		protected void addhiddenpref(String k, String v) { addpref(k, v, true); }
		protected void addpref(String k, String v) { addpref(k, v, false); }
		protected void addpref(String k, String v, boolean hide) {
			defaultPrefs.put(k, v);
			if (hide) {
				hiddenPrefs.put(k, "");
			}
		}
	
		public boolean haspref(String key) {
			return defaultPrefs.containsKey(key);
		}
		public String getpref(String key) {
			if (!haspref(key))
				return "";
			
			return (String)defaultPrefs.get(key);
		}
	
		public boolean showpref(String key) {
			return !hiddenPrefs.containsKey(key);
		}
	}
}
