/*
 * Shows the end-user license agreement and records the user's answer. createDialog builds an alert
 * whose body text is read from a locale-specific asset. Accepting stores a persistent flag.
 * Refusing or cancelling finishes the calling activity with RESULT_CANCELED and stamps the static
 * refused time. getEulaState combines the two, so callers can tell a fresh refusal apart from a
 * stored acceptance or from no answer yet.
 */
package com.obdator.security.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;

class DialogEula
{
	private static final String ASSET_EULA = "EULA";

	/**
	 * Millisecond time of the latest refusal, shared process-wide. It is zero until refuse runs,
	 * which keeps alreadyRefused false at startup.
	 */
	static long refused;
	
	public enum EulaState {Unknown, Accepted, Refused} 

	/**
	 * Refusal is checked first, so a refusal within the last second reports Refused even when an
	 * acceptance was stored earlier.
	 */
	public static EulaState getEulaState(Activity activity)
	{
		if (alreadyRefused()) return EulaState.Refused;
		if (eulaAgreedTo(activity)) return EulaState.Accepted;

		return EulaState.Unknown;
	}

	static boolean alreadyRefused() {
		long now = new Date().getTime();
		// Example: with a refusal at 5000 ms, a check at now 5800 compares against 4800 and gives
		// true. A check at now 6100 compares against 5100 and gives false.
		return refused > (now - 1000); // refusal within last second
	}

	static boolean eulaAgreedTo(Context ctx) {
		return AppPreferencesSecureWeb.getBooleanPreference(ctx, "PREF_EULA_ACCEPTED", false);
	}
	
	private static void accept(Context ctx) {
		AppPreferencesSecureWeb.setBooleanPreference(ctx, "PREF_EULA_ACCEPTED", true);
		ActivitySecureWebMain.discoverKeycodeByDeviceId(ctx); 
	}

	private static void refuse(final Activity activity) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
		// The stamp is set after finish(), and it makes getEulaState report Refused for one second
		// from this point.
		refused = new Date().getTime();  
	}

	public static Dialog createDialog(final Activity activity)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		// Being cancelable lets the back key dismiss the dialog. The cancel listener below treats
		// that exactly like pressing refuse.
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				accept(activity);
			}
		});
		builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				refuse(activity);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				refuse(activity);
			}
		});

		// Inflated with a null parent because the dialog builder, not a view group, takes
		// ownership of the layout.
		View root = activity.getLayoutInflater().inflate(R.layout.dialog_eula, null);
		TextView tv = (TextView)root.findViewById(R.id.eulaText);
		tv.setText(readEula(activity));

		builder.setView(root);
		
		return builder.create();
	}

	private static CharSequence readEula(Activity activity) {
		BufferedReader in = null;
		try {
			// Only the language prefix picks the asset: "pt_BR" gives "EULA-PT" and "ja_JP" gives
			// "EULA-JA_JP". Chinese needs exactly "zh_CN" or "zh_TW" (any case), and every other
			// locale keeps the plain "EULA".
			final String localeString =  Locale.getDefault().toString();
			String localeAsset = ASSET_EULA;
			if(localeString.toLowerCase().startsWith("ja")) {
				localeAsset = ASSET_EULA + "-JA_JP";
			} else if(localeString.toLowerCase().startsWith("es")) {
				localeAsset = ASSET_EULA + "-ES";
			} else if(localeString.toLowerCase().startsWith("pt")) {
				localeAsset = ASSET_EULA + "-PT";
			} else if(localeString.toLowerCase().startsWith("fr")) {
				localeAsset = ASSET_EULA + "-FR";
			} else if(localeString.toLowerCase().startsWith("de")) {
				localeAsset = ASSET_EULA + "-DE";
			} else if(localeString.toLowerCase().startsWith("it")) {
				localeAsset = ASSET_EULA + "-IT";
			} else if(localeString.toLowerCase().startsWith("ko")) {
				localeAsset = ASSET_EULA + "-KO";
			} else if(localeString.toLowerCase().startsWith("nl")) {
				localeAsset = ASSET_EULA + "-NL";
			} else if(localeString.toLowerCase().startsWith("ru")) {
				localeAsset = ASSET_EULA + "-RU";
			} else if(localeString.toLowerCase().startsWith("tr")) {
				localeAsset = ASSET_EULA + "-TR";
			} else if(localeString.equalsIgnoreCase("zh_cn")) {
				localeAsset = ASSET_EULA + "-ZH_CN";
			} else if(localeString.equalsIgnoreCase("zh_tw")) {
				localeAsset = ASSET_EULA + "-ZH_TW";
			} 
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open(localeAsset)), 8192);
			StringBuilder buffer = new StringBuilder();
			String line;
			// readLine strips line endings, so each line gets '\n' appended again, including the
			// last one.
			while ((line = in.readLine()) != null) {
				buffer.append(line);
				buffer.append('\n');
			}
			return buffer;
		} catch (IOException e) {
			return "";
		} finally {
			// in is still null when opening the asset failed, and closeStream tolerates that.
			closeStream(in);
		}
	}

	/**
	 * Close failures are ignored because by then the text has already been read, or the read has
	 * already failed.
	 */
	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}

}
