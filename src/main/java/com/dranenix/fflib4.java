package com.dranenix;

// Form-fill JavaScript, part 4 of 6 (fflib.get_ff_lib joins them): Fills the page's form fields from LP_to_formfill; returns the number of fields filled.
class fflib4 {
	static final String ff_lib =
		"function LP_form_fill() {\n" +
		"  var filled = 0, tags = ['input', 'select', 'textarea'];\n" +
		"  var skip = /^(hidden|password|submit|button|checkbox|radio|image|reset|file)$/;\n" +
		"  for (var t = 0; t < tags.length; t++) {\n" +
		"    var els = document.getElementsByTagName(tags[t]);\n" +
		"    for (var i = 0; i < els.length; i++) {\n" +
		"      var el = els[i];\n" +
		"      if (skip.test((el.type || 'text').toLowerCase())) continue;\n" +
		"      var d = LP_ff_describe(el);\n" +
		"      if (LP_ff_custom(el, d)) { filled++; continue; }\n" +
		"      for (var k = 0; k < LP_ff_fields.length; k++) {\n" +
		"        var re = LP_ff_regexp('ff_' + LP_ff_fields[k][0] + '_regexp');\n" +
		"        if (!re || !re.test(d)) continue;\n" +
		"        var src = LP_ff_fields[k][1];\n" +
		"        var v = typeof(src) == 'function' ? src(LP_to_formfill) : LP_to_formfill[src];\n" +
		"        if (v && LP_ff_set(el, v)) filled++;\n" +
		"        break;\n" +
		"      }\n" +
		"    }\n" +
		"  }\n" +
		"  return filled;\n" +
		"}\n";
}
