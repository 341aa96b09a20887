package com.dranenix;

class fftranslations_pl_PL {

	// JavaScript that registers the pl-PL form fill strings and the field regexps in the language;
	// keys it lacks fall back to en-US in LP_ff_regexp. Strings are UTF-8 bytes (fflib passes them through utf8_decode).
	public static String ff_translations =
		"translations['pl-PL'] = new Array();" +
		"translations['pl-PL']['month1'] = 'stycze\u00c5\u0084';" +
		"translations['pl-PL']['month2'] = 'luty';" +
		"translations['pl-PL']['month3'] = 'marzec';" +
		"translations['pl-PL']['month4'] = 'kwiecie\u00c5\u0084';" +
		"translations['pl-PL']['month5'] = 'maj';" +
		"translations['pl-PL']['month6'] = 'czerwiec';" +
		"translations['pl-PL']['month7'] = 'lipiec';" +
		"translations['pl-PL']['month8'] = 'sierpie\u00c5\u0084';" +
		"translations['pl-PL']['month9'] = 'wrzesie\u00c5\u0084';" +
		"translations['pl-PL']['month10'] = 'pa\u00c5\u00badziernik';" +
		"translations['pl-PL']['month11'] = 'listopad';" +
		"translations['pl-PL']['month12'] = 'grudzie\u00c5\u0084';" +
		"translations['pl-PL']['ff_firstname_regexp'] = 'imi\u00c4\u0099';" +
		"translations['pl-PL']['ff_lastname_regexp'] = 'nazwisko';" +
		"translations['pl-PL']['ff_name_regexp'] = 'imi\u00c4\u0099|nazwa';" +
		"translations['pl-PL']['ff_email_regexp'] = 'e.?mail';" +
		"translations['pl-PL']['ff_address1_regexp'] = 'adres|ulica';" +
		"translations['pl-PL']['ff_city_regexp'] = 'miasto|miejscowo\u00c5\u009b\u00c4\u0087';" +
		"translations['pl-PL']['ff_zip_regexp'] = 'kod.*pocztowy';" +
		"translations['pl-PL']['ff_phone_regexp'] = 'telefon';" +
		"translations['pl-PL']['ff_company_regexp'] = 'firma';" +
		"translations['pl-PL']['ff_country_regexp'] = 'kraj';" +
		"translations['pl-PL']['ff_username_regexp'] = 'login|u\u00c5\u00bcytkownik';";
}
