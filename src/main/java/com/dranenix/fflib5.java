package com.dranenix;

// Form-fill JavaScript, part 5 of 6 (fflib.get_ff_lib joins them): Custom fields of the profile: a field whose text names the custom field's text gets its value.
class fflib5 {
	static final String ff_lib =
		"function LP_ff_custom(el, d) {\n" +
		"  var c = LP_to_formfill.customfields;\n" +
		"  if (!c) return false;\n" +
		"  for (var i = 0; i < c.length; i++) {\n" +
		"    if (c[i]['text'] && d.toLowerCase().indexOf(c[i]['text'].toLowerCase()) != -1)\n" +
		"      return LP_ff_set(el, c[i]['value']);\n" +
		"  }\n" +
		"  return false;\n" +
		"}\n";
}
