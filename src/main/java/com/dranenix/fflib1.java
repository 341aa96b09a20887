package com.dranenix;

// Form-fill JavaScript, part 1 of 6 (fflib.get_ff_lib joins them): Which LP_to_formfill value goes into a field matched by ff_<key>_regexp, most specific keys first.
class fflib1 {
	static final String ff_lib =
		"var LP_ff_fields = [['username', 'username'], ['email', 'email'], ['firstname', 'firstname'], ['middlename', 'middlename'],\n" +
		"  ['lastname', 'lastname'], ['company', 'company'], ['ssn', 'ssn'], ['birthdate', 'birthday'], ['address1', 'address1'],\n" +
		"  ['address2', 'address2'], ['address3', 'address3'], ['address', 'address1'], ['city', 'city'], ['county', 'county'],\n" +
		"  ['state', 'state'], ['zip', 'zip'], ['country', 'country'], ['mobilephone', 'mobilephone'], ['evephone', 'evephone'],\n" +
		"  ['phoneext', 'phoneext'], ['fax', 'fax'], ['phone', 'phone'], ['ccnum', 'ccnum'], ['cccsc', 'cccsc'], ['ccexp', 'ccexp'],\n" +
		"  ['ccstart', 'ccstart'], ['ccissuenum', 'ccissuenum'], ['ccname', 'ccname'], ['bankname', 'bankname'],\n" +
		"  ['bankacctnum', 'bankacctnum'], ['bankroutingnum', 'bankroutingnum'], ['timezone', 'timezone'], ['title', 'title'],\n" +
		"  ['gender', 'gender'], ['comments', 'notes'],\n" +
		"  ['name', function(f) { return ((f.firstname || '') + ' ' + (f.lastname || '')).replace(/^ +| +$/g, ''); }]];\n";
}
