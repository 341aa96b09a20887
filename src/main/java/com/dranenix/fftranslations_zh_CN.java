package com.dranenix;

class fftranslations_zh_CN {

	// JavaScript that registers the zh-CN form fill strings and the field regexps in the language;
	// keys it lacks fall back to en-US in LP_ff_regexp. Strings are UTF-8 bytes (fflib passes them through utf8_decode).
	public static String ff_translations =
		"translations['zh-CN'] = new Array();" +
		"translations['zh-CN']['month1'] = '\u00e4\u00b8\u0080\u00e6\u009c\u0088';" +
		"translations['zh-CN']['month2'] = '\u00e4\u00ba\u008c\u00e6\u009c\u0088';" +
		"translations['zh-CN']['month3'] = '\u00e4\u00b8\u0089\u00e6\u009c\u0088';" +
		"translations['zh-CN']['month4'] = '\u00e5\u009b\u009b\u00e6\u009c\u0088';" +
		"translations['zh-CN']['month5'] = '\u00e4\u00ba\u0094\u00e6\u009c\u0088';" +
		"translations['zh-CN']['month6'] = '\u00e5\u0085\u00ad\u00e6\u009c\u0088';" +
		"translations['zh-CN']['month7'] = '\u00e4\u00b8\u0083\u00e6\u009c\u0088';" +
		"translations['zh-CN']['month8'] = '\u00e5\u0085\u00ab\u00e6\u009c\u0088';" +
		"translations['zh-CN']['month9'] = '\u00e4\u00b9\u009d\u00e6\u009c\u0088';" +
		"translations['zh-CN']['month10'] = '\u00e5\u008d\u0081\u00e6\u009c\u0088';" +
		"translations['zh-CN']['month11'] = '\u00e5\u008d\u0081\u00e4\u00b8\u0080\u00e6\u009c\u0088';" +
		"translations['zh-CN']['month12'] = '\u00e5\u008d\u0081\u00e4\u00ba\u008c\u00e6\u009c\u0088';" +
		"translations['zh-CN']['ff_firstname_regexp'] = '\u00e5\u0090\u008d';" +
		"translations['zh-CN']['ff_lastname_regexp'] = '\u00e5\u00a7\u0093';" +
		"translations['zh-CN']['ff_name_regexp'] = '\u00e5\u00a7\u0093\u00e5\u0090\u008d';" +
		"translations['zh-CN']['ff_email_regexp'] = '\u00e9\u0082\u00ae\u00e4\u00bb\u00b6|\u00e9\u0082\u00ae\u00e7\u00ae\u00b1|e.?mail';" +
		"translations['zh-CN']['ff_address1_regexp'] = '\u00e5\u009c\u00b0\u00e5\u009d\u0080';" +
		"translations['zh-CN']['ff_city_regexp'] = '\u00e5\u009f\u008e\u00e5\u00b8\u0082';" +
		"translations['zh-CN']['ff_zip_regexp'] = '\u00e9\u0082\u00ae\u00e7\u00bc\u0096|\u00e9\u0082\u00ae\u00e6\u0094\u00bf\u00e7\u00bc\u0096\u00e7\u00a0\u0081';" +
		"translations['zh-CN']['ff_phone_regexp'] = '\u00e7\u0094\u00b5\u00e8\u00af\u009d|\u00e6\u0089\u008b\u00e6\u009c\u00ba';" +
		"translations['zh-CN']['ff_company_regexp'] = '\u00e5\u0085\u00ac\u00e5\u008f\u00b8';" +
		"translations['zh-CN']['ff_country_regexp'] = '\u00e5\u009b\u00bd\u00e5\u00ae\u00b6';" +
		"translations['zh-CN']['ff_username_regexp'] = '\u00e7\u0094\u00a8\u00e6\u0088\u00b7\u00e5\u0090\u008d';";
}
