package com.dranenix;

// Form-fill JavaScript, part 0 of 6 (fflib.get_ff_lib joins them): Global table of the form-fill translations (the fftranslations_* scripts fill it) and the look-up of a field regexp
// in the profile's language, falling back to en-US.
class fflib0 {
	static final String ff_lib =
		"if (typeof(translations) == 'undefined') translations = new Object();\n" +
		"function LP_ff_regexp(key) {\n" +
		"  var langs = [LP_to_formfill.profilelanguage ? LP_to_formfill.profilelanguage.replace('_', '-') : 'en-US', 'en-US'];\n" +
		"  for (var i = 0; i < langs.length; i++) {\n" +
		"    var t = translations[langs[i]];\n" +
		"    if (t && t[key]) return new RegExp(t[key], 'i');\n" +
		"  }\n" +
		"  return null;\n" +
		"}\n";
}
