package com.dranenix;

class fftranslations_zh_TW {

	// JavaScript that registers the zh-TW form fill strings and the field regexps in the language;
	// keys it lacks fall back to en-US in LP_ff_regexp. Strings are UTF-8 bytes (fflib passes them through utf8_decode).
	public static String ff_translations =
		"translations['zh-TW'] = new Array();" +
		"translations['zh-TW']['month1'] = '\u00e4\u00b8\u0080\u00e6\u009c\u0088';" +
		"translations['zh-TW']['month2'] = '\u00e4\u00ba\u008c\u00e6\u009c\u0088';" +
		"translations['zh-TW']['month3'] = '\u00e4\u00b8\u0089\u00e6\u009c\u0088';" +
		"translations['zh-TW']['month4'] = '\u00e5\u009b\u009b\u00e6\u009c\u0088';" +
		"translations['zh-TW']['month5'] = '\u00e4\u00ba\u0094\u00e6\u009c\u0088';" +
		"translations['zh-TW']['month6'] = '\u00e5\u0085\u00ad\u00e6\u009c\u0088';" +
		"translations['zh-TW']['month7'] = '\u00e4\u00b8\u0083\u00e6\u009c\u0088';" +
		"translations['zh-TW']['month8'] = '\u00e5\u0085\u00ab\u00e6\u009c\u0088';" +
		"translations['zh-TW']['month9'] = '\u00e4\u00b9\u009d\u00e6\u009c\u0088';" +
		"translations['zh-TW']['month10'] = '\u00e5\u008d\u0081\u00e6\u009c\u0088';" +
		"translations['zh-TW']['month11'] = '\u00e5\u008d\u0081\u00e4\u00b8\u0080\u00e6\u009c\u0088';" +
		"translations['zh-TW']['month12'] = '\u00e5\u008d\u0081\u00e4\u00ba\u008c\u00e6\u009c\u0088';" +
		"translations['zh-TW']['ff_firstname_regexp'] = '\u00e5\u0090\u008d';" +
		"translations['zh-TW']['ff_lastname_regexp'] = '\u00e5\u00a7\u0093';" +
		"translations['zh-TW']['ff_name_regexp'] = '\u00e5\u00a7\u0093\u00e5\u0090\u008d';" +
		"translations['zh-TW']['ff_email_regexp'] = '\u00e9\u0083\u00b5\u00e4\u00bb\u00b6|\u00e4\u00bf\u00a1\u00e7\u00ae\u00b1|e.?mail';" +
		"translations['zh-TW']['ff_address1_regexp'] = '\u00e5\u009c\u00b0\u00e5\u009d\u0080';" +
		"translations['zh-TW']['ff_city_regexp'] = '\u00e5\u009f\u008e\u00e5\u00b8\u0082';" +
		"translations['zh-TW']['ff_zip_regexp'] = '\u00e9\u0083\u00b5\u00e9\u0081\u009e\u00e5\u008d\u0080\u00e8\u0099\u009f';" +
		"translations['zh-TW']['ff_phone_regexp'] = '\u00e9\u009b\u00bb\u00e8\u00a9\u00b1|\u00e6\u0089\u008b\u00e6\u00a9\u009f';" +
		"translations['zh-TW']['ff_company_regexp'] = '\u00e5\u0085\u00ac\u00e5\u008f\u00b8';" +
		"translations['zh-TW']['ff_country_regexp'] = '\u00e5\u009c\u008b\u00e5\u00ae\u00b6';" +
		"translations['zh-TW']['ff_username_regexp'] = '\u00e4\u00bd\u00bf\u00e7\u0094\u00a8\u00e8\u0080\u0085\u00e5\u0090\u008d\u00e7\u00a8\u00b1|\u00e5\u00b8\u00b3\u00e8\u0099\u009f';";
}
