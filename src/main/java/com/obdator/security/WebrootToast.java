package com.obdator.security;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Builds toasts from the webroot_toast layout instead of the default toast view.
 */
public class WebrootToast
{
  private WebrootToast()
  {
    // not to be instantiated
  } // END: WebrootToast()

  /**
   * @param context    The context to use. Usually your {@link android.app.Activity} object.
   * @param resourceId The string resource to use. Can be formatted text.
   * @param duration   How long to display the message. Either {@link android.widget.Toast#LENGTH_SHORT}
   *                   or {@link android.widget.Toast#LENGTH_LONG}
   */
  public static Toast makeText(final Context context,
		                           final int resourceId,
		                           final int durationToShow)
    { return makeText(context, context.getText(resourceId), durationToShow); }

  /*
   * Shows a webroot toast message for the given duration
   */
  public static void showLongToast(final Context context,
		                               final int resourceId,
		                               final int duration)
  {
    // Resolves the string first. The repeat rules are the same as in the String overload.
    showLongToast(context, context.getString(resourceId), duration);
  }

  /**
   * Make a standard toast that just contains a text view.
   *
   * @param context           The context to use. Usually your {@link android.app.Activity} object.
   * @param textToDisplay     The text to show. Can be formatted text.
   * @param durationToDisplay How long to display the message. Either {@link android.widget.Toast#LENGTH_SHORT}
   *                          or {@link android.widget.Toast#LENGTH_LONG}
   */
  public static Toast makeText(final Context context,
                               final CharSequence textToDisplay,
                               final int durationToDisplay)
  {
    // The layout must contain a TextView with id "text". The toast is returned without being
    // shown.
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.webroot_toast, null);

    TextView text = (TextView)layout.findViewById(R.id.text);
    text.setText(textToDisplay);

    Toast toast = new Toast(context);
    toast.setGravity(Gravity.BOTTOM, 0, 0);
    toast.setDuration(durationToDisplay);
    toast.setView(layout);
    return toast;
  } // END: makeText()

  /*
   * Shows a webroot toast message for the given duration
   */
  public static void showLongToast(final Context context,
                                   final String toastText,
                                   int duration)
  {
    // Duration is a repeat count, not a time. A value below 1 shows one short toast, and 3 shows
    // three long toasts queued one after another.
    int toastLength;
    if (duration < 1) {
      duration = 1;
      toastLength = Toast.LENGTH_SHORT;
    }
    else {
      toastLength = Toast.LENGTH_LONG;
    }

    for (int i = 0; i < duration; ++i)
    {
      makeText(context, toastText, toastLength).show();
    }
  }
} // END: WebrootToast Class
