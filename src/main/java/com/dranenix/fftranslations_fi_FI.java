package com.dranenix;

class fftranslations_fi_FI {

	// JavaScript that registers the fi-FI form fill strings and the field regexps in the language;
	// keys it lacks fall back to en-US in LP_ff_regexp. Strings are UTF-8 bytes (fflib passes them through utf8_decode).
	public static String ff_translations =
		"translations['fi-FI'] = new Array();" +
		"translations['fi-FI']['month1'] = 'tammikuu';" +
		"translations['fi-FI']['month2'] = 'helmikuu';" +
		"translations['fi-FI']['month3'] = 'maaliskuu';" +
		"translations['fi-FI']['month4'] = 'huhtikuu';" +
		"translations['fi-FI']['month5'] = 'toukokuu';" +
		"translations['fi-FI']['month6'] = 'kes\u00c3\u00a4kuu';" +
		"translations['fi-FI']['month7'] = 'hein\u00c3\u00a4kuu';" +
		"translations['fi-FI']['month8'] = 'elokuu';" +
		"translations['fi-FI']['month9'] = 'syyskuu';" +
		"translations['fi-FI']['month10'] = 'lokakuu';" +
		"translations['fi-FI']['month11'] = 'marraskuu';" +
		"translations['fi-FI']['month12'] = 'joulukuu';" +
		"translations['fi-FI']['ff_firstname_regexp'] = 'etunimi';" +
		"translations['fi-FI']['ff_lastname_regexp'] = 'sukunimi';" +
		"translations['fi-FI']['ff_name_regexp'] = 'nimi';" +
		"translations['fi-FI']['ff_email_regexp'] = 's.?posti|e.?mail';" +
		"translations['fi-FI']['ff_address1_regexp'] = 'osoite';" +
		"translations['fi-FI']['ff_city_regexp'] = 'kaupunki|postitoimipaikka';" +
		"translations['fi-FI']['ff_zip_regexp'] = 'postinumero';" +
		"translations['fi-FI']['ff_phone_regexp'] = 'puhelin';" +
		"translations['fi-FI']['ff_company_regexp'] = 'yritys';" +
		"translations['fi-FI']['ff_country_regexp'] = 'maa';" +
		"translations['fi-FI']['ff_username_regexp'] = 'k\u00c3\u00a4ytt\u00c3\u00a4j\u00c3\u00a4tunnus';";
}
