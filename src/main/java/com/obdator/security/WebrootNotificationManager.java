/*
 * Builds and posts the app's status notifications, keeping the single status notification, its
 * descriptor and a counter of message ids in static fields. refreshNotification is the entry
 * point. Once account setup is complete, it removes the status and threat notifications, chooses
 * at most one replacement from licence, permission, credential and EULA state, and then asks
 * portal alerts to update. setOngoingNotification posts under the fixed status id and caches both
 * the Notification and a saved descriptor. getOngoingNotification and
 * getOngoingNotificationDescriptor return those, refreshing when the cache is empty. Most entry
 * points are synchronized on the class so the cached fields change together.
 */
package com.obdator.security;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obdator.engine.scan.ProtectionSettings;

public class WebrootNotificationManager
{
  /**
   * Fixed id of the status notification; setNotification also passes it as the PendingIntent
   * request code.
   */
  private static final int m_ongoingNotificationRef = 0x01;
  /**
   * Fixed id for the threat notification, which every refresh cancels before deciding what to
   * show.
   */
  private static final int m_threatsFoundNotificationRef = 0x02;
  /**
   * Starts at 4 and is incremented before use, so the first generated id is 5 and never collides
   * with ids 1 or 2. It is not reset while the process lives.
   */
  private static int m_currentMessageNotificationRef = m_threatsFoundNotificationRef + 2; // ongoing and one other
  /**
   * Cached status notification; null means this class has none posted or it was cleared.
   */
  private static Notification m_ongoingNotification = null;
  /**
   * Saved description of the status notification, set and cleared together with
   * m_ongoingNotification.
   */
  private static ProtectionSettings.SavedOnBuilder m_ongoingDescriptor = null;

  private WebrootNotificationManager()
  {
    // Not to be instantiated.
  } // END: WebrootNotificationManager

  /**
   * Cancels by id only and does nothing if the notification service is unavailable.
   */
  public synchronized static void clearNotification(final Context context, int notificationRef)
  {
    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (null == notificationManager)
      return;

    notificationManager.cancel(notificationRef);
  } // END: clearNotification()

  public synchronized static void clearOngoingNotification(final Context context)
  {
    // The cancel is issued only when a status notification is cached, but both caches are reset
    // either way.
    if (null != m_ongoingNotification)
    {
      clearNotification(context, m_ongoingNotificationRef);
    } // END: if
    m_ongoingNotification = null;
    m_ongoingDescriptor = null;
  } // END: clearOngoingNotification()

  /**
   * Clears the cache first so the refresh re-evaluates state from scratch; each call takes the
   * class lock separately.
   */
  public static void clearOngoingNotificationThenRefresh(final Context context) {
    clearOngoingNotification(context);
    refreshNotification(context);
  }

  /**
   * Registers the "com.obdator.av" channel used by both builders. Creating an existing channel
   * again is harmless, so it is called before every post.
   */
  private static void createNotificationChannel(final Context context) {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
      if (notificationManager != null) {
        CharSequence name = context.getString(R.string.notification_channel_name);
        String description = context.getString(R.string.notification_channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel =
                new NotificationChannel("com.obdator.av", name, importance);
        channel.setDescription(description);
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);
      }
    }
  }

  /**
   * On Lollipop and later, maps the generic status drawables to status-bar icons, e.g.
   * icon_warning becomes ic_stat_notify_warn. Earlier versions, and any unmapped id, keep the
   * original.
   */
  private static int getNotificationIconResource(final Context context,
                                                 int origIconId) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return origIconId;
    } else {
      switch (origIconId) {
        case R.drawable.icon_info:
          // A licence check selects a different info icon for one build variant.
          if (LicenseManager.isNTTConsumerBinary(context))
            return R.drawable.ic_stat_notify;

          return R.drawable.ic_stat_notify_info;
        case R.drawable.icon_good:
          return R.drawable.ic_stat_notify_ok;
        case R.drawable.icon_warning:
          return R.drawable.ic_stat_notify_warn;
        case R.drawable.icon_bad:
          return R.drawable.ic_stat_notify_crit;
        case R.drawable.icon_processing:
          return R.drawable.ic_stat_notify_busy;
        default:
          break;
      }
      // failed to find correct icon.
      return origIconId;
    }
  }

  /**
   * Rebuilds lazily through refreshNotification. The result can still be null when status
   * notifications are not allowed, setup is incomplete, or no state calls for one.
   */
  public synchronized static Notification getOngoingNotification(final Context context)
  {
    if (null == m_ongoingNotification && ongoingNotificationAllowed(context))
    {
      refreshNotification(context);
    } // END: if

    return m_ongoingNotification;
  } // END: getOngoingNotification()

  /**
   * Called first only for its side effect of filling the cache; the descriptor is null whenever
   * the notification is.
   */
  public synchronized static ProtectionSettings.SavedOnBuilder getOngoingNotificationDescriptor(final Context context)
  {
    getOngoingNotification(context); // force a refresh if needed
    return m_ongoingDescriptor;
  } // END: getOngoingNotificationDescriptor()

  public synchronized static int getOngoingNotificationRef()
  {
    return m_ongoingNotificationRef;
  } // END: getOngoingNotificationRef()

  /**
   * Always true from API 26 on; below that, the PREF_ONGOING_NOTIFICATION preference decides.
   */
  public static boolean ongoingNotificationAllowed(final Context context)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return true;
    } else {
      return AppPreferences.getBooleanPreference(context, "PREF_ONGOING_NOTIFICATION");
    }
  } // END: ongoingNotificationAllowed()

  public synchronized static void refreshNotification(final Context context)
  {
    // Before setup finishes, nothing is cleared or posted and portal alerts are not checked.
    if(!(LicenseManager.accountSetupComplete(context)))
    {
      // Not setup; nothing to display yet!
      return;
    } // END: if

    // Both fixed ids are cleared first, so a state that no longer applies leaves no stale
    // notification behind.
    clearOngoingNotification(context);
    clearNotification(context, m_threatsFoundNotificationRef);

    // The order sets priority. An expired licence wins over missing permissions, which win over
    // credential and EULA warnings; when none applies, nothing is reposted.
    if (LicenseManager.isExpiredShutdown(context))
    {
      // This build variant opens NewRegistrationActivity on tap instead of MainActivity.
      if (LicenseManager.isNTTConsumerBinary(context)) {
        //NTT Consumer binary is BUNDLED WITH NEW REG
        setOngoingNotification(context, R.drawable.icon_bad, context.getString(R.string.status_text_critical), context.getString(R.string.main_status_protection_disabled), NewRegistrationActivity.class);
      } else {
        setOngoingNotification(context, R.drawable.icon_bad, context.getString(R.string.status_text_critical), context.getString(R.string.main_status_protection_disabled));
      }
    } // END: if
    else if (!AppStateManager.areShiftPermissionsGranted(context))
    {
      // Goes through setThreatNotification, so it lands in the status slot when that is allowed
      // and under the threat id otherwise.
      setThreatNotification(context, R.drawable.icon_bad, context.getString(R.string.status_text_critical), context.getString(R.string.remediation_status_critical), NewRemediationActivity.class);
    } // END: if
    else if (ongoingNotificationAllowed(context))
    {
      // Invalid credentials are reported before a pending EULA, and only one of the two is shown.
      if (!MobilePortal.getValidCredentials())
      {
        setOngoingNotification(context, R.drawable.icon_warning, context.getString(R.string.status_text_warning), context.getString(R.string.status_text_warning_invalid_credentials));
      } // END: if
      else if (AppStateManager.eulaNeedReacceptance(context))
      {
        setOngoingNotification(context, R.drawable.icon_warning, context.getString(R.string.status_text_warning), context.getString(R.string.status_text_warning_eula));
      } // END: else if
    }

    // Runs on every path after setup, including when no status notification was posted.
    MobilePortalAlerts.checkAndUpdatePortalAlerts(context);
  } // END: refreshNotification()

  /**
   * Posts under a newly generated id and returns it, so the caller can cancel it later with
   * clearNotification.
   */
  public synchronized static int setNotification(final Context context, int icon, String title, String text, Intent intent)
  {
    return setNotification(context, icon, title, text, intent, 0, false);
  } // END: setNotification()

  /**
   * fMakeSticky becomes the ongoing flag; the id is still generated.
   */
  public synchronized static int setNotification(final Context context, int icon, String title, String text, Intent intent, boolean fMakeSticky)
  {
    return setNotification(context, icon, title, text, intent, 0, fMakeSticky);
  } // END: setNotification()

  /**
   * An nRefId of 0 means generate a new id; any other value is used as given, as
   * setThreatNotification does with the threat id.
   */
  private synchronized static int setNotification(final Context context, int icon, String title, String text, Intent intent, int nRefId, boolean ongoing)
  {
    createNotificationChannel(context);

    // Without an intent, tapping opens MainActivity.
    if (null == intent)
      intent = new Intent(context, MainActivity.class);

    // Adds the flag to the caller's own Intent object.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    if (0 == nRefId)
    {
      // For example, on the first call the counter goes from 4 to 5 and the notification is posted
      // as id 5.
      nRefId = ++m_currentMessageNotificationRef;
    } // END: if

    PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), m_ongoingNotificationRef, intent, PendingIntent.FLAG_IMMUTABLE);

    // The channel-taking constructor exists only from API 26; older versions use the
    // single-argument builder.
    Notification.Builder notificationBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, "com.obdator.av") : new Notification.Builder(context);
    notificationBuilder.setContentTitle(title);
    notificationBuilder.setOngoing(ongoing);
    notificationBuilder.setContentText(text);
    notificationBuilder.setContentIntent(pendingIntent);
    notificationBuilder.setSmallIcon(getNotificationIconResource(context, icon));
    // The colour comes from the original id; getNotificationIconColor accepts both generic and
    // status-bar ids.
    notificationBuilder.setColor(getNotificationIconColor(icon));
    // Auto-cancel removes the notification when it is tapped.
    notificationBuilder.setAutoCancel(true);

    notificationBuilder.build();

    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (null != notificationManager)
      notificationManager.notify(nRefId, notificationBuilder.build());
   
    return nRefId;
  } // END: setNotification()

  public synchronized static void setOngoingNotification(final Context context, int icon, String title, String text)
  {
    setOngoingNotification(context, icon, title, text, null);
  } // END: setOngoingNotification()

  /**
   * Does nothing when status notifications are not allowed. Otherwise it cancels the previous one,
   * builds a new one, saves a descriptor with the same icon, texts and target activity, and posts
   * it under the fixed id.
   */
  private synchronized static void setOngoingNotification(final Context context, int icon, String title, String text, Class<?> nextActivity)
  {
    createNotificationChannel(context);
    if (ongoingNotificationAllowed(context))
    {
      Class<?> nextIntent = (nextActivity == null ? MainActivity.class : nextActivity);
      Intent intent = new Intent(context, nextIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Clearing before building keeps the cached fields matched to what is about to be posted.
      clearOngoingNotification(context);

      PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

      Notification.Builder notificationBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, "com.obdator.av") : new Notification.Builder(context);
      notificationBuilder.setContentTitle(title);
      notificationBuilder.setOngoing(false);
      notificationBuilder.setContentText(text);
      notificationBuilder.setContentIntent(pendingIntent);
      notificationBuilder.setSmallIcon(getNotificationIconResource(context, icon));
      notificationBuilder.setAutoCancel(true);
      notificationBuilder.setColor(getNotificationIconColor(icon));
      notificationBuilder.setTicker(title);
      // The timestamp shown is the moment the notification was built.
      notificationBuilder.setWhen(System.currentTimeMillis());

      m_ongoingNotification = notificationBuilder.build();

      // The descriptor is persisted with the status-bar icon rather than the generic one and
      // tagged with the fixed status id; the title is passed in two positions.
      m_ongoingDescriptor = new ProtectionSettings.SavedOnBuilder(context,
                                                                  getNotificationIconResource(context, icon),
                                                                  title,
                                                                  text,
                                                                  title,
                                                                  nextIntent).setId(m_ongoingNotificationRef).save(context);

      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.notify(m_ongoingNotificationRef, m_ongoingNotification = notificationBuilder.build());
    } // END: if
  } // END: setOngoingNotification()

  /**
   * When status notifications are off, falls back to a plain notification under the fixed threat
   * id, so repeated refreshes replace it instead of stacking copies.
   */
  private static void setThreatNotification(final Context context, int icon, String title, String text, Class<?> nextActivity)
  {
    if (ongoingNotificationAllowed(context))
    {
      setOngoingNotification(context, icon, title, text, nextActivity);
    }
    else
    {
      Intent intent = new Intent(context, nextActivity);
      setNotification(context, icon, title, text, intent, m_threatsFoundNotificationRef, false);
    }
  }

  /**
   * Generic and status-bar ids of the same state map to the same colour, so either may be passed;
   * any unlisted id gets the same colour as the good state.
   */
  private static int getNotificationIconColor(int iconResource) {
    switch (iconResource) {
      case R.drawable.icon_good:
      case R.drawable.icon_processing:
      case R.drawable.ic_stat_notify_ok:
      case R.drawable.ic_stat_notify_busy:
        return 0x408740;//#408740
      case R.drawable.icon_warning:
      case R.drawable.ic_stat_notify_warn:
        return 0xffb81d;//#ffb81d
      case R.drawable.icon_bad:
      case R.drawable.ic_stat_notify_crit:
        return 0xe51313;//#e51313
      case R.drawable.icon_info:
      case R.drawable.ic_stat_notify_info:
        return 0x42df;  //#42df
      case R.drawable.ic_stat_notify:
        return 0x4386;
    }

    return 0x408740;//#408740
  }
} // END: WebrootNotificationManager Class
