package com.dranenix;

class fftranslations_sk_SK {

	// JavaScript that registers the sk-SK form fill strings and the field regexps in the language;
	// keys it lacks fall back to en-US in LP_ff_regexp. Strings are UTF-8 bytes (fflib passes them through utf8_decode).
	public static String ff_translations =
		"translations['sk-SK'] = new Array();" +
		"translations['sk-SK']['month1'] = 'janu\u00c3\u00a1r';" +
		"translations['sk-SK']['month2'] = 'febru\u00c3\u00a1r';" +
		"translations['sk-SK']['month3'] = 'marec';" +
		"translations['sk-SK']['month4'] = 'apr\u00c3\u00adl';" +
		"translations['sk-SK']['month5'] = 'm\u00c3\u00a1j';" +
		"translations['sk-SK']['month6'] = 'j\u00c3\u00ban';" +
		"translations['sk-SK']['month7'] = 'j\u00c3\u00bal';" +
		"translations['sk-SK']['month8'] = 'august';" +
		"translations['sk-SK']['month9'] = 'september';" +
		"translations['sk-SK']['month10'] = 'okt\u00c3\u00b3ber';" +
		"translations['sk-SK']['month11'] = 'november';" +
		"translations['sk-SK']['month12'] = 'december';" +
		"translations['sk-SK']['ff_firstname_regexp'] = 'meno|krstn\u00c3\u00a9';" +
		"translations['sk-SK']['ff_lastname_regexp'] = 'priezvisko';" +
		"translations['sk-SK']['ff_name_regexp'] = 'meno';" +
		"translations['sk-SK']['ff_email_regexp'] = 'e.?mail';" +
		"translations['sk-SK']['ff_address1_regexp'] = 'adresa|ulica';" +
		"translations['sk-SK']['ff_city_regexp'] = 'mesto|obec';" +
		"translations['sk-SK']['ff_zip_regexp'] = 'ps\u00c4\u008d';" +
		"translations['sk-SK']['ff_phone_regexp'] = 'telef\u00c3\u00b3n';" +
		"translations['sk-SK']['ff_company_regexp'] = 'firma|spolo\u00c4\u008dnos\u00c5\u00a5';" +
		"translations['sk-SK']['ff_country_regexp'] = 'krajina|\u00c5\u00a1t\u00c3\u00a1t';" +
		"translations['sk-SK']['ff_username_regexp'] = 'pou\u00c5\u00be\u00c3\u00advate\u00c4\u00be';";
}
