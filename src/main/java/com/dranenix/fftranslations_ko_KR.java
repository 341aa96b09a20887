package com.dranenix;

class fftranslations_ko_KR {

	// JavaScript that registers the ko-KR form fill strings and the field regexps in the language;
	// keys it lacks fall back to en-US in LP_ff_regexp. Strings are UTF-8 bytes (fflib passes them through utf8_decode).
	public static String ff_translations =
		"translations['ko-KR'] = new Array();" +
		"translations['ko-KR']['month1'] = '1\u00ec\u009b\u0094';" +
		"translations['ko-KR']['month2'] = '2\u00ec\u009b\u0094';" +
		"translations['ko-KR']['month3'] = '3\u00ec\u009b\u0094';" +
		"translations['ko-KR']['month4'] = '4\u00ec\u009b\u0094';" +
		"translations['ko-KR']['month5'] = '5\u00ec\u009b\u0094';" +
		"translations['ko-KR']['month6'] = '6\u00ec\u009b\u0094';" +
		"translations['ko-KR']['month7'] = '7\u00ec\u009b\u0094';" +
		"translations['ko-KR']['month8'] = '8\u00ec\u009b\u0094';" +
		"translations['ko-KR']['month9'] = '9\u00ec\u009b\u0094';" +
		"translations['ko-KR']['month10'] = '10\u00ec\u009b\u0094';" +
		"translations['ko-KR']['month11'] = '11\u00ec\u009b\u0094';" +
		"translations['ko-KR']['month12'] = '12\u00ec\u009b\u0094';" +
		"translations['ko-KR']['ff_firstname_regexp'] = '\u00ec\u009d\u00b4\u00eb\u00a6\u0084';" +
		"translations['ko-KR']['ff_lastname_regexp'] = '\u00ec\u0084\u00b1';" +
		"translations['ko-KR']['ff_name_regexp'] = '\u00ec\u009d\u00b4\u00eb\u00a6\u0084|\u00ec\u0084\u00b1\u00eb\u00aa\u0085';" +
		"translations['ko-KR']['ff_email_regexp'] = '\u00ec\u009d\u00b4\u00eb\u00a9\u0094\u00ec\u009d\u00bc|e.?mail';" +
		"translations['ko-KR']['ff_address1_regexp'] = '\u00ec\u00a3\u00bc\u00ec\u0086\u008c';" +
		"translations['ko-KR']['ff_city_regexp'] = '\u00eb\u008f\u0084\u00ec\u008b\u009c|\u00ec\u008b\u009c';" +
		"translations['ko-KR']['ff_zip_regexp'] = '\u00ec\u009a\u00b0\u00ed\u008e\u00b8\u00eb\u00b2\u0088\u00ed\u0098\u00b8';" +
		"translations['ko-KR']['ff_phone_regexp'] = '\u00ec\u00a0\u0084\u00ed\u0099\u0094';" +
		"translations['ko-KR']['ff_company_regexp'] = '\u00ed\u009a\u008c\u00ec\u0082\u00ac';" +
		"translations['ko-KR']['ff_country_regexp'] = '\u00ea\u00b5\u00ad\u00ea\u00b0\u0080';" +
		"translations['ko-KR']['ff_username_regexp'] = '\u00ec\u0095\u0084\u00ec\u009d\u00b4\u00eb\u0094\u0094|\u00ec\u0082\u00ac\u00ec\u009a\u00a9\u00ec\u009e\u0090';";
}
