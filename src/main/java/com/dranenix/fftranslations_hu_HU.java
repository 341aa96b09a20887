package com.dranenix;

class fftranslations_hu_HU {

	// JavaScript that registers the hu-HU form fill strings and the field regexps in the language;
	// keys it lacks fall back to en-US in LP_ff_regexp. Strings are UTF-8 bytes (fflib passes them through utf8_decode).
	public static String ff_translations =
		"translations['hu-HU'] = new Array();" +
		"translations['hu-HU']['month1'] = 'janu\u00c3\u00a1r';" +
		"translations['hu-HU']['month2'] = 'febru\u00c3\u00a1r';" +
		"translations['hu-HU']['month3'] = 'm\u00c3\u00a1rcius';" +
		"translations['hu-HU']['month4'] = '\u00c3\u00a1prilis';" +
		"translations['hu-HU']['month5'] = 'm\u00c3\u00a1jus';" +
		"translations['hu-HU']['month6'] = 'j\u00c3\u00banius';" +
		"translations['hu-HU']['month7'] = 'j\u00c3\u00balius';" +
		"translations['hu-HU']['month8'] = 'augusztus';" +
		"translations['hu-HU']['month9'] = 'szeptember';" +
		"translations['hu-HU']['month10'] = 'okt\u00c3\u00b3ber';" +
		"translations['hu-HU']['month11'] = 'november';" +
		"translations['hu-HU']['month12'] = 'december';" +
		"translations['hu-HU']['ff_firstname_regexp'] = 'keresztn\u00c3\u00a9v|ut\u00c3\u00b3n\u00c3\u00a9v';" +
		"translations['hu-HU']['ff_lastname_regexp'] = 'vezet\u00c3\u00a9kn\u00c3\u00a9v';" +
		"translations['hu-HU']['ff_name_regexp'] = 'n\u00c3\u00a9v';" +
		"translations['hu-HU']['ff_email_regexp'] = 'e.?mail';" +
		"translations['hu-HU']['ff_address1_regexp'] = 'c\u00c3\u00adm';" +
		"translations['hu-HU']['ff_city_regexp'] = 'v\u00c3\u00a1ros|telep\u00c3\u00bcl\u00c3\u00a9s';" +
		"translations['hu-HU']['ff_zip_regexp'] = 'ir\u00c3\u00a1ny\u00c3\u00adt\u00c3\u00b3sz\u00c3\u00a1m';" +
		"translations['hu-HU']['ff_phone_regexp'] = 'telefon';" +
		"translations['hu-HU']['ff_company_regexp'] = 'c\u00c3\u00a9g';" +
		"translations['hu-HU']['ff_country_regexp'] = 'orsz\u00c3\u00a1g';" +
		"translations['hu-HU']['ff_username_regexp'] = 'felhaszn\u00c3\u00a1l\u00c3\u00b3n\u00c3\u00a9v';";
}
