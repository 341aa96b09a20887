package com.dranenix;

class fftranslations_da_DK {

	// JavaScript that registers the da-DK form fill strings and the field regexps in the language;
	// keys it lacks fall back to en-US in LP_ff_regexp. Strings are UTF-8 bytes (fflib passes them through utf8_decode).
	public static String ff_translations =
		"translations['da-DK'] = new Array();" +
		"translations['da-DK']['month1'] = 'januar';" +
		"translations['da-DK']['month2'] = 'februar';" +
		"translations['da-DK']['month3'] = 'marts';" +
		"translations['da-DK']['month4'] = 'april';" +
		"translations['da-DK']['month5'] = 'maj';" +
		"translations['da-DK']['month6'] = 'juni';" +
		"translations['da-DK']['month7'] = 'juli';" +
		"translations['da-DK']['month8'] = 'august';" +
		"translations['da-DK']['month9'] = 'september';" +
		"translations['da-DK']['month10'] = 'oktober';" +
		"translations['da-DK']['month11'] = 'november';" +
		"translations['da-DK']['month12'] = 'december';" +
		"translations['da-DK']['ff_firstname_regexp'] = 'fornavn';" +
		"translations['da-DK']['ff_lastname_regexp'] = 'efternavn';" +
		"translations['da-DK']['ff_name_regexp'] = 'navn';" +
		"translations['da-DK']['ff_email_regexp'] = 'e.?mail';" +
		"translations['da-DK']['ff_address1_regexp'] = 'adresse';" +
		"translations['da-DK']['ff_city_regexp'] = 'by';" +
		"translations['da-DK']['ff_zip_regexp'] = 'postnummer|post.*nr';" +
		"translations['da-DK']['ff_phone_regexp'] = 'telefon|tlf';" +
		"translations['da-DK']['ff_company_regexp'] = 'firma|virksomhed';" +
		"translations['da-DK']['ff_country_regexp'] = 'land';" +
		"translations['da-DK']['ff_username_regexp'] = 'brugernavn';";
}
