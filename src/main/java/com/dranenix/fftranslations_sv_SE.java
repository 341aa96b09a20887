package com.dranenix;

class fftranslations_sv_SE {

	// JavaScript that registers the sv-SE form fill strings and the field regexps in the language;
	// keys it lacks fall back to en-US in LP_ff_regexp. Strings are UTF-8 bytes (fflib passes them through utf8_decode).
	public static String ff_translations =
		"translations['sv-SE'] = new Array();" +
		"translations['sv-SE']['month1'] = 'januari';" +
		"translations['sv-SE']['month2'] = 'februari';" +
		"translations['sv-SE']['month3'] = 'mars';" +
		"translations['sv-SE']['month4'] = 'april';" +
		"translations['sv-SE']['month5'] = 'maj';" +
		"translations['sv-SE']['month6'] = 'juni';" +
		"translations['sv-SE']['month7'] = 'juli';" +
		"translations['sv-SE']['month8'] = 'augusti';" +
		"translations['sv-SE']['month9'] = 'september';" +
		"translations['sv-SE']['month10'] = 'oktober';" +
		"translations['sv-SE']['month11'] = 'november';" +
		"translations['sv-SE']['month12'] = 'december';" +
		"translations['sv-SE']['ff_firstname_regexp'] = 'f\u00c3\u00b6rnamn';" +
		"translations['sv-SE']['ff_lastname_regexp'] = 'efternamn';" +
		"translations['sv-SE']['ff_name_regexp'] = 'namn';" +
		"translations['sv-SE']['ff_email_regexp'] = 'e.?post|e.?mail';" +
		"translations['sv-SE']['ff_address1_regexp'] = 'adress|gatuadress';" +
		"translations['sv-SE']['ff_city_regexp'] = 'ort|stad';" +
		"translations['sv-SE']['ff_zip_regexp'] = 'postnummer';" +
		"translations['sv-SE']['ff_phone_regexp'] = 'telefon';" +
		"translations['sv-SE']['ff_company_regexp'] = 'f\u00c3\u00b6retag';" +
		"translations['sv-SE']['ff_country_regexp'] = 'land';" +
		"translations['sv-SE']['ff_username_regexp'] = 'anv\u00c3\u00a4ndarnamn';";
}
