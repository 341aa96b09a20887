/*
 * Serves a text bundle and its translations. get_ff_lib joins six parts on its first call, passes
 * the result through utf8_decode and caches it in a static field, so later calls return the same
 * string. get_fftranslations maps an exact, case-sensitive locale tag to one of 23 translation
 * strings.
 */
package com.dranenix;

public class
fflib
{
static private String
ff_lib= null;

static public String
get_ff_lib()
{
	// Built lazily; once set, the cached value is never rebuilt.
	if(ff_lib == null)
	{
		StringBuffer buf= new StringBuffer();

		buf.

			append(fflib0.ff_lib).

			append(fflib1.ff_lib).

			append(fflib2.ff_lib).

			append(fflib3.ff_lib).

			append(fflib4.ff_lib).

			append(fflib5.ff_lib);

		ff_lib=
			LPCommon.instance.utf8_decode(
				buf.toString());
	}

	return ff_lib;
}

static public String
get_fftranslations(
	String	locale)
{
	// locale must be non-null, since equals is called on it directly.
	if(locale.equals("da-DK"))
		return fftranslations_da_DK.ff_translations;

	if(locale.equals("de-DE"))
		return fftranslations_de_DE.ff_translations;

	if(locale.equals("en-GB"))
		return fftranslations_en_GB.ff_translations;

	if(locale.equals("en-US"))
		return fftranslations_en_US.ff_translations;

	if(locale.equals("es-ES"))
		return fftranslations_es_ES.ff_translations;

	if(locale.equals("es-MX"))
		return fftranslations_es_MX.ff_translations;

	if(locale.equals("fi-FI"))
		return fftranslations_fi_FI.ff_translations;

	if(locale.equals("fr-CA"))
		return fftranslations_fr_CA.ff_translations;

	if(locale.equals("fr-FR"))
		return fftranslations_fr_FR.ff_translations;

	if(locale.equals("hu-HU"))
		return fftranslations_hu_HU.ff_translations;

	if(locale.equals("it-IT"))
		return fftranslations_it_IT.ff_translations;

	if(locale.equals("ja-JP"))
		return fftranslations_ja_JP.ff_translations;

	if(locale.equals("ko-KR"))
		return fftranslations_ko_KR.ff_translations;

	if(locale.equals("nb-NO"))
		return fftranslations_nb_NO.ff_translations;

	if(locale.equals("nl-NL"))
		return fftranslations_nl_NL.ff_translations;

	if(locale.equals("pl-PL"))
		return fftranslations_pl_PL.ff_translations;

	if(locale.equals("pt-BR"))
		return fftranslations_pt_BR.ff_translations;

	if(locale.equals("pt-PT"))
		return fftranslations_pt_PT.ff_translations;

	if(locale.equals("ru-RU"))
		return fftranslations_ru_RU.ff_translations;

	if(locale.equals("sk-SK"))
		return fftranslations_sk_SK.ff_translations;

	if(locale.equals("sv-SE"))
		return fftranslations_sv_SE.ff_translations;

	if(locale.equals("zh-CN"))
		return fftranslations_zh_CN.ff_translations;

	if(locale.equals("zh-TW"))
		return fftranslations_zh_TW.ff_translations;

	// Any tag not listed, including a bare language such as "en", gets an empty string.
	return("");
}

}
