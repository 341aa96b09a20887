package com.dranenix;

// Form-fill JavaScript, part 2 of 6 (fflib.get_ff_lib joins them): The text a field is known by: its name, id, placeholder and label.
class fflib2 {
	static final String ff_lib =
		"function LP_ff_describe(el) {\n" +
		"  var d = (el.name || '') + ' ' + (el.id || '');\n" +
		"  var p = el.getAttribute ? el.getAttribute('placeholder') : null;\n" +
		"  if (p) d += ' ' + p;\n" +
		"  if (el.id && document.querySelector) {\n" +
		"    var l = document.querySelector(\"label[for='\" + el.id + \"']\");\n" +
		"    if (l) d += ' ' + l.textContent;\n" +
		"  }\n" +
		"  return d;\n" +
		"}\n";
}
