package com.dranenix;

// Form-fill JavaScript, part 3 of 6 (fflib.get_ff_lib joins them): Puts a value into a field: a select gets the option whose value or text matches.
class fflib3 {
	static final String ff_lib =
		"function LP_ff_set(el, v) {\n" +
		"  if (el.tagName && el.tagName.toLowerCase() == 'select') {\n" +
		"    for (var i = 0; i < el.options.length; i++) {\n" +
		"      var o = el.options[i];\n" +
		"      if (o.value.toLowerCase() == v.toLowerCase() || o.text.toLowerCase() == v.toLowerCase()) {\n" +
		"        el.selectedIndex = i;\n" +
		"        return true;\n" +
		"      }\n" +
		"    }\n" +
		"    return false;\n" +
		"  }\n" +
		"  el.value = v;\n" +
		"  return true;\n" +
		"}\n";
}
