/*
 * Holds, in one Java string, a JavaScript program that fills the 'en-US' slot of a script-side
 * translations table with form fill text. The script stores full and three-letter month names
 * under month1 to month12 and mon1 to mon12, and two confirmation prompts shown before card
 * details are filled. It also stores a long set of ff_..._regexp patterns for recognising fields
 * such as names, addresses, phones, card data, and login and sign-up controls. The Java side only
 * builds the text; the script must run where a translations object already exists, since its first
 * statement assigns a property on it. Patterns are carried as JavaScript string literals, so every
 * regex backslash is doubled twice: \\\\. in the Java source becomes \\. in the script and a regex
 * \. once the script runs.
 */
package com.dranenix;

/**
 * Package-private holder with one public static, non-final field, so any code in com.dranenix
 * reads ff_translations directly and nothing stops it being reassigned. The statements are joined
 * with nothing but their own semicolons, so the script is a single line. The insecure-site prompt
 * holds \\n escapes, which the script turns into real line breaks. Many keys come in pairs such as
 * ff_email_regexp and ff_text_email_regexp, giving a second pattern under the text-prefixed key.
 * ff_combineddummy_regexp repeats several other patterns (security answers, email alerts, maiden,
 * promo and invoice codes) joined by alternation, so changing one of those patterns may also need
 * a matching change there.
 */
class fftranslations_en_US {

	// JavaScript that registers the en-US form fill strings and field matching regexps
	public static String ff_translations =
		"translations['en-US'] = new Array();" +

		"translations['en-US']['month1'] = 'January';" +
		"translations['en-US']['month2'] = 'February';" +
		"translations['en-US']['month3'] = 'March';" +
		"translations['en-US']['month4'] = 'April';" +
		"translations['en-US']['month5'] = 'May';" +
		"translations['en-US']['month6'] = 'June';" +
		"translations['en-US']['month7'] = 'July';" +
		"translations['en-US']['month8'] = 'August';" +
		"translations['en-US']['month9'] = 'September';" +
		"translations['en-US']['month10'] = 'October';" +
		"translations['en-US']['month11'] = 'November';" +
		"translations['en-US']['month12'] = 'December';" +

		"translations['en-US']['mon1'] = 'Jan';" +
		"translations['en-US']['mon2'] = 'Feb';" +
		"translations['en-US']['mon3'] = 'Mar';" +
		"translations['en-US']['mon4'] = 'Apr';" +
		"translations['en-US']['mon5'] = 'May';" +
		"translations['en-US']['mon6'] = 'Jun';" +
		"translations['en-US']['mon7'] = 'Jul';" +
		"translations['en-US']['mon8'] = 'Aug';" +
		"translations['en-US']['mon9'] = 'Sep';" +
		"translations['en-US']['mon10'] = 'Oct';" +
		"translations['en-US']['mon11'] = 'Nov';" +
		"translations['en-US']['mon12'] = 'Dec';" +

		"translations['en-US']['InsecureSite'] = 'You are currently browsing an insecure website.\\n\\nAre you sure you want LastPass to fill your credit card information into this site?';" +
		"translations['en-US']['AskBeforeFillCC'] = 'Are you sure you want LastPass to fill your credit card information into this site?';" +

		"translations['en-US']['do_not_remove_the_above_blank_line'] = 'dummy';" +
		"translations['en-US']['ff_currpass_regexp'] = '(?:(?:existing|^old|[^h]old|curr|former).*pass)|(?:pass.*(?:existing|[^h]old|curr|former))';" +
		"translations['en-US']['ff_maiden_regexp'] = 'maiden';" +
		"translations['en-US']['ff_firstname_regexp'] = '(?:name.*first)|(?:first.*name)|^first$';" +

		"translations['en-US']['ff_text_firstname_regexp'] = '(?:name.*first)|(?:first(?!.*last).*name)|^first$';" +
		"translations['en-US']['ff_middlename_regexp'] = '(?:name.*middle)|(?:middle.*name)|^middle$';" +
		"translations['en-US']['ff_middleinitial_regexp'] = '(?:init.*middle)|(?:middle.*init)|(?:name.*(?:middle|mi$))|(?:(?:middle|mi).*name)|(?:mi$)';" +
		"translations['en-US']['ff_text_middleinitial_regexp'] = '(?:init.*middle)|(?:middle.*init)|(?:name.*(?:middle|mi$))|(?:m\\\\.?i\\\\.?\\\\:?$)';" +
		"translations['en-US']['ff_lastname_regexp'] = '(?:name.*last)|surname|(?:last.*name)|^last$|lname';" +
		"translations['en-US']['ff_text_lastname_regexp'] = '(?:name.*last)|surname|^(?:(?!.*first.*).*(?:last.*name))|^last$';" +
		"translations['en-US']['ff_name_regexp'] = 'name|as it appears.*card';" +
		"translations['en-US']['ff_emailalert_regexp'] = 'e.?mail.*alert';" +
		"translations['en-US']['ff_email_regexp'] = '(?:e.?mail)|(?:confirm.*address)|^(?:receipt_address)$';" +
		"translations['en-US']['ff_text_email_regexp'] = 'e.?mail|(?:verify.*address)';" +
		"translations['en-US']['ff_company_regexp'] = 'company|(?:business.*name)|organization';" +
		"translations['en-US']['ff_ssn1_regexp'] = 'ssn.*1';" +
		"translations['en-US']['ff_ssn2_regexp'] = 'ssn.*2';" +
		"translations['en-US']['ff_ssn3_regexp'] = 'ssn.*3';" +
		"translations['en-US']['ff_ssn_regexp'] = 'ssn';" +
		"translations['en-US']['ff_text_ssn_regexp'] = '(?:^ssn)|(?:soc.*sec)';" +
		"translations['en-US']['ff_birthmonth_regexp'] = '(?:birth.*mon)|(?:dob.*mon)|(?:bmon|^mob$)|(?:mon.*birth)';" +
		"translations['en-US']['ff_birthday_regexp'] = '(?:birth.*day)|(?:dob.*day)|(?:bday)';" +
		"translations['en-US']['ff_birthyear_regexp'] = '(?:birth.*(?:year|yr))|(?:dob.*(?:year|yr))|(?:byear|yob)|(?:year.*birth)';" +
		"translations['en-US']['ff_birthdate_regexp'] = '(?:birth.*date)|(?:date.*birth)|(?:birth|dob)';" +
		"translations['en-US']['ff_text_birthdate_regexp'] = '(?:birth.*date)|(?:date.*birth)|(?:birth|dob)|(?:mm.*dd.*yy)';" +

		"translations['en-US']['ff_address1_regexp'] = '(?:first.*(?:street|addr))|(?:(?:street|addr).*1)|(?:cannot ship to PO boxes)';" +
		"translations['en-US']['ff_address2_regexp'] = '(?:second.*(?:street|addr))|(?:(?:street|addr).*2)';" +
		"translations['en-US']['ff_address3_regexp'] = '(?:third.*(?:street|addr))|(?:(?:street|addr).*3)|suite';" +
		"translations['en-US']['ff_address_regexp'] = '(?:addr)|(?:street)';" +
		"translations['en-US']['ff_city_regexp'] = 'city|town';" +
		"translations['en-US']['ff_state_regexp'] = 'state|region|prov';" +
		"translations['en-US']['ff_text_state_regexp'] = 'state|region|province';" +
		"translations['en-US']['ff_zip1_regexp'] = '(?:(?:zip)|(?:post.*code)).*1';" +
		"translations['en-US']['ff_zip2_regexp'] = '(?:(?:zip)|(?:post.*code)).*2';" +
		"translations['en-US']['ff_zip_regexp'] = '(?:zip)|(?:post.*code)';" +
		"translations['en-US']['ff_country_regexp'] = 'country';" +

		"translations['en-US']['ff_mobilephone1_regexp'] = '(?:cell|mobile|wireless).*(?:(?:(?:tel|phone|voice).*(?:1|ac|npa|area))|areacode)|(?:phone1)';" +
		"translations['en-US']['ff_mobilephone2_regexp'] = '(?:cell|mobile|wireless).*(?:tel|phone|voice).*(?:2|first3|pre|exch|nxx)|(?:phone2)';" +
		"translations['en-US']['ff_mobilephone3_regexp'] = '(?:cell|mobile|wireless).*(?:tel|phone|voice).*(?:3|last4|xxxx|ext|num)|(?:phone3)';" +
		"translations['en-US']['ff_mobilephone23_regexp'] = '(?:cell|mobile|wireless).*(?:tel|phone|voice).*(?:23|last7|xxxxxxx|ext|num)';" +
		"translations['en-US']['ff_mobilephone_regexp'] = '(?:cell|mobile|wireless).*(?:tel|phone|voice|num)|^(?:mobile)$';" +
		"translations['en-US']['ff_evephone1_regexp'] = '(?:eve|altern|night).*(?:(?:(?:tel|phone|voice).*(?:1|ac|npa|area))|areacode)';" +
		"translations['en-US']['ff_evephone2_regexp'] = '(?:eve|altern|night).*(?:tel|phone|voice).*(?:2|first3|pre|exch|nxx)';" +
		"translations['en-US']['ff_evephone3_regexp'] = '(?:eve|altern|night).*(?:tel|phone|voice).*(?:3|last4|xxxx|ext)';" +
		"translations['en-US']['ff_evephone23_regexp'] = '(?:eve|altern|night).*(?:tel|phone|voice).*(?:23|last7|xxxxxxx|ext)';" +
		"translations['en-US']['ff_evephone_regexp'] = '(?:eve|altern|night).*(?:tel|phone|voice)';" +
		"translations['en-US']['ff_phone1_regexp'] = '(?:(?:tel|phone|voice).*(?:1|ac|area|npa))|areacode';" +
		"translations['en-US']['ff_phone2_regexp'] = '(?:tel|phone|voice).*(?:2|first3|pre|exch|nxx)';" +
		"translations['en-US']['ff_phone3_regexp'] = '(?:tel|phone|voice).*(?:3|last4|xxxx|ext)';" +
		"translations['en-US']['ff_phone23_regexp'] = '(?:tel|phone|voice).*(?:23|last7|xxxxxxx|ext)';" +

		"translations['en-US']['ff_phone_regexp'] = 'tel|phone|voice';" +
		"translations['en-US']['ff_text_phone_regexp'] = '^tele|phone|voice';" +
		"translations['en-US']['ff_fax1_regexp'] = '(?:fax.*(?:1|area|ac|npa))|areacode';" +
		"translations['en-US']['ff_fax2_regexp'] = 'fax.*(?:2|first3|pre|exch|nxx)';" +
		"translations['en-US']['ff_fax3_regexp'] = 'fax.*(?:3|last4|xxxx|ext)';" +
		"translations['en-US']['ff_fax23_regexp'] = 'fax.*(?:3|last7|xxxxxxx|ext)';" +
		"translations['en-US']['ff_fax_regexp'] = 'fax';" +
		"translations['en-US']['ff_cctype_regexp'] = '(?:(?:card|cc|pay).*(?:type|method|brand|issuer))|(?:credit.?card(?:$|.[^e]))|(?:bill.*method)';" +
		"translations['en-US']['ff_ccnum1_regexp'] = '(?:card|cc|ccnumber)(?:1|a$)';" +
		"translations['en-US']['ff_ccnum2_regexp'] = '(?:card|cc|ccnumber)(?:2|b$)';" +
		"translations['en-US']['ff_ccnum3_regexp'] = '(?:card|cc|ccnumber)(?:3|c$)';" +
		"translations['en-US']['ff_ccnum4_regexp'] = '(?:card|cc|ccnumber)(?:4|d$)';" +

		"translations['en-US']['ff_ccnum_regexp'] = '(?:card|cc)(?!(?:.*ident|ess|ount)).*(?:num|no)|card.*account';" +

		"translations['en-US']['ff_text_ccnum_regexp'] = '(?:card|cc)(?!(?:.*ident|ess|ount)).*(?:num|#|no)|card.*account';" +
		"translations['en-US']['ff_ccexpmonth_regexp'] = '(?:exp|card|cc).*(?:mon|mth)';" +
		"translations['en-US']['ff_ccexpyear_regexp'] = '(?:exp|card|cc).*(?:year|yr)';" +
		"translations['en-US']['ff_ccexp_regexp'] = '(?:(?:card|cc).*exp)|(?:exp.*date)';" +

		"translations['en-US']['ff_text_ccexp_regexp'] = '(?:(?:card|cc).*exp|expiration|expires)|(?:exp.*date)';" +
		"translations['en-US']['ff_cccsc_regexp'] = '(?:cvv)|(?:csc)|(?:card.*(?:ver|code|cid))|(?:security.*code)|(?:cid$)|(?:cvc2?$)|(?:ccvnc$)|(?:cv2)|(?:cvnum)|(?:cvn)|(?:card.*security.*number)|(?:credit.*card.*id)|(?:^verificationnumber2$)';" +

		"translations['en-US']['ff_text_cccsc_regexp'] = '(?:cvv|csc)|(?:(?:card|cc ).*(?:ident|ver|code|cid))|(?:security.*code)|(?:cid$)|(?:cvc#?$)|(?:validation.*code)|(?:credit.*card.*id)|(?:card.*security.*number)|(?:^verification number.?$)|(?:^ccv$)';" +

		"translations['en-US']['ff_username_regexp'] = '(?:(?:login)|(?:logon.*id)|(?:user)|(?:uname))(?!.*pass)';" +
		"translations['en-US']['ff_loginform_regexp'] = '(?:(?:sign)|(?:logon.*id)|(?:login))';" +
		"translations['en-US']['ff_gender_regexp'] = 'gender|sex';" +
		"translations['en-US']['ff_text_gender_regexp'] = 'gender|sex|(?:^(?:fe)?male$)';" +
		"translations['en-US']['ff_phoneext_regexp'] = '(?:phone.*ext)|(?:ext.*phone)|(?:^Ext\\\\.?[0-9]?\\\\:?\\\\s*$)';" +
		"translations['en-US']['ff_securityanswer_regexp'] = '(?:answer.*(?:security|hint|secret|challenge))|(?:(?:security|hint|secret|challenge).*answer)';" +
		"translations['en-US']['ff_promocode_regexp'] = '(?:gift|promo|coupon|voucher)|discount.*code|promo.*code|campaign.*code|(?:^|[^i])pcode';" +
		"translations['en-US']['ff_invoice_regexp'] = '(?:ordercode|invoice)|(?:PO\\\\s*#)|(?:purchase.*order)|(?:customer\\\\s*po)';" +
		"translations['en-US']['ff_bankname_regexp'] = '(?:issuing.*bank)|(?:bank.*name)';" +
		"translations['en-US']['ff_addrbookname_regexp'] = 'address.*book.*name|^ReDisplayName$';" +
		"translations['en-US']['ff_comments_regexp'] = 'comment|message';" +
		"translations['en-US']['ff_title_regexp'] = 'title|prefix|salutation';" +
		"translations['en-US']['ff_age_regexp'] = '(?:^|\\\\W)age';" +
		"translations['en-US']['ff_bankacctnum_regexp'] = '(?:account|acct).*num';" +
		"translations['en-US']['ff_bankroutingnum_regexp'] = 'routing.*num';" +
		"translations['en-US']['ff_timezone_regexp'] = 'time.*zone';" +


		"translations['en-US']['ff_combineddummy_regexp'] = '(?:answer.*(?:security|hint|secret|challenge))|(?:(?:security|hint|secret|challenge).*answer)|(?:e.?mail.*alert)|gift|promo|coupon|maiden|comment|message|ordercode|invoice|(?:PO\\\\s*#)|(?:purchase.*order)|(?:customer\\\\s*po)|(?:referrer)|(?:redress)|(?:member.*number)|voucher|discount.*code|promo.*code|campaign.*code|(?:^|[^i])pcode|amount';" +
		"translations['en-US']['ff_housenumbername_regexp'] = '(?:house.*number.*name)';" +
		"translations['en-US']['ff_housenumber_regexp'] = 'house.*number';" +
		"translations['en-US']['ff_housename_regexp'] = 'house.*name';" +

		"translations['en-US']['ff_county_regexp'] = 'county|(?:fourth.*(?:street|addr))|(?:(?:street|addr).*4)';" +
		"translations['en-US']['ff_ccstartmonth_regexp'] = '(?:start).*mon';" +
		"translations['en-US']['ff_ccstartyear_regexp'] = '(?:start).*(?:year|yr)';" +
		"translations['en-US']['ff_ccstart_regexp'] = '(?:(?:card|cc).*start)|(?:start.*date)';" +
		"translations['en-US']['ff_ccname_regexp'] = '(?:name.*on.*card)|(?:card.*holder)|(?:(?:card|cc).*name)|(?:embossed.*name)';" +
		"translations['en-US']['ff_ccissuenum_regexp'] = 'issue.*num';" +
		"translations['en-US']['ff_search_regexp'] = 'q|search|keyword|(?:job.*title)|(?:referrer)';" +

		// many captcha methods
		"translations['en-US']['ff_captcha_regexp'] = 'captcha|imageword|txtspamcheck|turing|anti_spam_code';" +
		"translations['en-US']['ff_ccphone_regexp'] = 'ccphone|bankphone';" +
		"translations['en-US']['ff_text_ccphone_regexp'] = '(?:issuer.*phone)';" +

		"translations['en-US']['ff_question_answer_regexp'] = 'question|answer';" +
		"translations['en-US']['ff_password_regexp'] = '(?:password|passwd|pswd)';" +
		"translations['en-US']['ff_remember_regexp'] = '(?:remember)';" +
		"translations['en-US']['ff_forgot_regexp'] = '(?:Forg[oe]t)';" +
		"translations['en-US']['ff_canceltxt_regexp'] = 'cancel';" +
		"translations['en-US']['ff_signuptxt_regexp'] = 'sign\\\\s?up|register';" +
		"translations['en-US']['ff_helptxt_regexp'] = 'help';" +
		"translations['en-US']['ff_signintxt_regexp'] = 'sign\\\\s?[io]n|login|access';";
}
