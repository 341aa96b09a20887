/*
 * Keeps the latest battery readings in static fields and exposes them as display strings through
 * static getters. A receiver for the battery-changed broadcast fills those fields. Passing a
 * non-null watcher to setDelegate registers that receiver on the watcher, which must be a Context.
 * Because the battery broadcast is sticky, the current readings normally arrive right after
 * registration. Each broadcast turns the raw extras into localized text, saves battery stats when
 * the device moves from battery to external power, and then calls the watcher's stateChanged.
 * setDelegate(null) unregisters the receiver, and until the first broadcast the getters return
 * empty strings, zero or false.
 */
package com.obdator.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryState
{
    /**
     * Tag for the error that setDelegate logs.
     */
    @SuppressWarnings("unused")
    private static final String TAG = "AppMonitor";
    // Implemented by a Context; the battery receiver is registered on the delegate and unregistered
    // when the delegate is cleared.
    public static interface BatteryWatcherDelegate
    {
        /**
         * Called after each broadcast has updated the readings, and when a new watcher replaces
         * one that is already registered.
         */
        public void stateChanged();
        
    }
    
    /**
     * Every field is static, so one set of readings and one registration are shared across the
     * process, with m_self as the single registered instance.
     */
    private static class BatteryChangedReceiver extends BroadcastReceiver
    {
        /**
         * Set after the first broadcast loads the localized labels. They are never reloaded after
         * that, so they keep the language in effect at that moment.
         */
        private static boolean mResourcesExtracted = false;

        private static BatteryChangedReceiver m_self = null;
        /**
         * Localized labels loaded by extractResources. They are null until the first broadcast.
         */
        private static String m_battery_health_good = null;
        private static String m_battery_health_dead = null;
        private static String m_battery_health_over_voltage = null;
        private static String m_battery_health_overheated = null;
        private static String m_battery_health_failed = null;
        private static String m_battery_health_unknown = null;
        private static String m_battery_plug_ac = null;
        private static String m_battery_plug_usb = null;
        private static String m_battery_plug_none = null;
        private static String m_battery_status_charging = null;
        private static String m_battery_status_discharging = null;
        private static String m_battery_status_full = null;
        private static String m_battery_status_not_charging = null;
        private static String m_battery_status_unknown = null;
        
        /**
         * Readings formatted for display. They hold empty strings, 0 and false until the first
         * broadcast.
         */
        private static int m_batteryIconId = 0;
        private static String m_batteryHealth = "";
        private static String m_batteryLevel = "";
        private static String m_batteryScale = "";
        private static String m_batteryStatus = "";
        private static String m_batteryPlugType = "";
        private static String m_batteryVoltage = "";
        private static String m_batteryTemperature = "";
        private static String m_batteryTechnology = "";
        private static boolean m_batteryPresent = false;

        static BatteryWatcherDelegate m_delegate = null;
        /**
         * The Context the receiver was registered on, kept so that setDelegate(null) unregisters
         * from that same Context.
         */
        private static Context m_registeredOn = null;
        
        // ///////////////////////
        // Translators for numeric info
        
        private static String batteryHealth(int health)
        {
            // Any health code not listed here, including -1 for a missing extra, gives the unknown
            // label.
            switch (health)
            {
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    return BatteryChangedReceiver.m_battery_health_dead;
                    
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    return BatteryChangedReceiver.m_battery_health_good;
                    
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    return BatteryChangedReceiver.m_battery_health_over_voltage;
                    
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    return BatteryChangedReceiver.m_battery_health_overheated;
                    
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    return BatteryChangedReceiver.m_battery_health_failed;
            }
            
            return BatteryChangedReceiver.m_battery_health_unknown;
        }
        
        private static String batteryLevel(int level)
        {
            // Appends a percent sign to the raw level without dividing by the scale, so 57 gives
            // "57%". A missing extra (-1) gives an empty string.
            if (level > -1)
            {
                return Integer.toString(level) + "%";
            }
            
            return "";
        }

        private static String batteryStatus(int status)
        {
            // Any status code not listed here, including -1, gives the unknown label.
            switch (status)
            {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    return BatteryChangedReceiver.m_battery_status_charging;
                    
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    return BatteryChangedReceiver.m_battery_status_discharging;
                    
                case BatteryManager.BATTERY_STATUS_FULL:
                    return BatteryChangedReceiver.m_battery_status_full;
                    
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    return BatteryChangedReceiver.m_battery_status_not_charging;
            }
            
            return BatteryChangedReceiver.m_battery_status_unknown;
        }
        
        // ///////////////////////
        
        private static String batteryPlug(int plug)
        {
            // The AC bit is checked first, so a value with both the AC and USB bits reports AC. A
            // value with neither bit, such as 0, reports none.
            if ((plug & BatteryManager.BATTERY_PLUGGED_AC) > 0)
            {
                return BatteryChangedReceiver.m_battery_plug_ac;
            }
            
            if ((plug & BatteryManager.BATTERY_PLUGGED_USB) > 0)
            {
                return BatteryChangedReceiver.m_battery_plug_usb;
            }
            
            return BatteryChangedReceiver.m_battery_plug_none;
        }
        
        // ///////////////////////
        
        private static String batteryScale(int scale)
        {
            // A missing extra (-1) gives an empty string, and any other value is shown as its
            // plain number.
            if (scale > -1)
            {
                return Integer.toString(scale);
            }
            
            return "";
        }
        
        // ///////////////////////
        
        private static String batteryTechnology(String tech)
        {
            // A missing technology extra becomes an empty string.
            if (tech != null)
                return tech;
            
            return "";
        }

        // ///////////////////////
        
        private static String batteryTemperature(int temperature)
        {
            // Fahrenheit = ((degcent * 9) / 5) + 32.0);
            double temp = temperature / 10.0;
            // The extra is in tenths of a degree Celsius: 315 gives 31.5C, then 31.5*9/5+32 =
            // 88.7F, shown as "89F (31.5C)". A missing extra (-1) gives "32F (-0.1C)".
            double tempf = ((temp * 9.0) / 5.0) + 32;
            
            return String.format("%.0fF (%.1fC)", tempf, temp);
        }
        
        // ///////////////////////
        
        private static String batteryVoltage(int voltage)
        {
            if (voltage > -1)
            {
                return Integer.toString(voltage) + "mV";
            }
            
            return "";
        }
        
        // ///////////////////////
        
        private static String extractResource(Context context, int resource_id, String defaultValue)
        {
            // Returns defaultValue when the lookup throws or returns an empty string.
            String value = "";
            
            try
            {
                value = context.getString(resource_id);
            }
            catch (Exception ex)
            {
            }

            if (value.length() > 0)
                return value;

            return defaultValue;
        }
        
        private static void extractResources(Context context)
        {
            if (!mResourcesExtracted)
            {
                m_battery_health_good = extractResource(context, R.string.battery_health_good, "good");
                m_battery_health_dead = extractResource(context, R.string.battery_health_dead, "dead");
                m_battery_health_over_voltage = extractResource(context, R.string.battery_health_over_voltage, "over voltage");
                m_battery_health_overheated = extractResource(context, R.string.battery_health_overheated, "overheated");
                m_battery_health_failed = extractResource(context, R.string.battery_health_failed, "failed");
                m_battery_health_unknown = extractResource(context, R.string.battery_health_unknown, "unknown");
                m_battery_plug_ac = extractResource(context, R.string.battery_plug_ac, "AC");
                m_battery_plug_usb = extractResource(context, R.string.battery_plug_usb, "USB");
                m_battery_plug_none = extractResource(context, R.string.battery_plug_none, "none");
                m_battery_status_charging = extractResource(context, R.string.battery_status_charging, "charging");
                m_battery_status_discharging = extractResource(context, R.string.battery_status_discharging, "discharging");
                m_battery_status_full = extractResource(context, R.string.battery_status_full, "full");
                m_battery_status_not_charging = extractResource(context, R.string.battery_status_not_charging, "not charging");
                m_battery_status_unknown = extractResource(context, R.string.battery_status_unknown, "unknown");
            }
            
            mResourcesExtracted = true;
        }
        // ///////////////////////
        // Functions that relate to this class
        private static boolean isRunningOnBattery()
        {
            // True only after a broadcast, and only while the plug label matches the "none" label,
            // ignoring case. Before the first broadcast m_batteryPresent is false, so the
            // still-null label is never read.
            return BatteryChangedReceiver.m_batteryPresent && BatteryChangedReceiver.m_battery_plug_none.equalsIgnoreCase(BatteryChangedReceiver.m_batteryPlugType);
        }
        
        /**
         * Only the first non-null watcher registers the receiver. Later non-null watchers just
         * replace m_delegate and get an immediate stateChanged, while the receiver stays
         * registered on the first Context until null is passed. Any exception, including a watcher
         * that is not a Context, is logged and swallowed.
         */
        public static void setDelegate(BatteryWatcherDelegate context)
        {
            try
            {
                if (context == null)
                {
                    Context oldDelegate = BatteryChangedReceiver.m_registeredOn;

                    BatteryChangedReceiver.m_delegate = null;
                    
                    if ((BatteryChangedReceiver.m_self != null) && (oldDelegate != null))
                    {
                        oldDelegate.unregisterReceiver(BatteryChangedReceiver.m_self);
                    }

                    // Clearing m_self means the next non-null watcher registers a fresh receiver.
                    BatteryChangedReceiver.m_self = null;
                    BatteryChangedReceiver.m_registeredOn = null;
                }
                else
                {
                    BatteryChangedReceiver.m_delegate = context;

                    Context delegate = (Context)context;
                    
                    if (BatteryChangedReceiver.m_self == null)
                    {
                        BatteryChangedReceiver.m_self = new BatteryChangedReceiver();
                        // ACTION_BATTERY_CHANGED is sticky, so registration delivers the last
                        // broadcast right away and fills the readings without waiting for a
                        // change.
                        delegate.registerReceiver(BatteryChangedReceiver.m_self, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                        BatteryChangedReceiver.m_registeredOn = delegate;
                    }
                    else
                    {
                        // Registration happens only once, so a new watcher gets no fresh broadcast
                        // from it and is notified directly here instead.
                        BatteryChangedReceiver.m_self.stateChanged();
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Exception occurred while setting battery watcher delegate");
            }
        }
        
        private void stateChanged()
        {
            try
            {
                // Read once into a local, so a setDelegate(null) between the check and the call
                // cannot leave a null to call. Exceptions thrown by the watcher are swallowed.
                BatteryWatcherDelegate delegate = BatteryChangedReceiver.m_delegate;

                if (delegate != null)
                {
                    delegate.stateChanged();
                }
            }
            catch (Exception e)
            {
            }
        }
        
        
        // ///////////////////////
        
        public BatteryChangedReceiver()
        {
        }
        
        // ///////////////////////
        
        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The labels must be loaded before the translators below run, because those
            // translators return them.
            extractResources(context);

            // Each extra defaults to -1 when it is absent, and the translators turn -1 into empty
            // or unknown text.
            int status = intent.getIntExtra("status", -1);
            int health = intent.getIntExtra("health", -1);
            int level = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            int plugged = intent.getIntExtra("plugged", -1);
            int voltage = intent.getIntExtra("voltage", -1);
            int temperature = intent.getIntExtra("temperature", -1);
            
            String technology = intent.getStringExtra("technology");
            int iconsmall = intent.getIntExtra("icon-small", -1);
            
            // Read before any field changes, so the test below compares the old power state with
            // the new one. For example, a plug label changing from none to AC turns true into
            // false and triggers the save.
            boolean wasOnBattery = BatteryChangedReceiver.isRunningOnBattery();
            // Any battery broadcast marks a battery as present, and the broadcast's own present
            // extra is not read.
            BatteryChangedReceiver.m_batteryPresent = true;
            BatteryChangedReceiver.m_batteryIconId = iconsmall;
            BatteryChangedReceiver.m_batteryStatus = BatteryChangedReceiver.batteryStatus(status);
            BatteryChangedReceiver.m_batteryHealth = BatteryChangedReceiver.batteryHealth(health);
            BatteryChangedReceiver.m_batteryLevel = BatteryChangedReceiver.batteryLevel(level);
            BatteryChangedReceiver.m_batteryScale = BatteryChangedReceiver.batteryScale(scale);
            BatteryChangedReceiver.m_batteryPlugType = BatteryChangedReceiver.batteryPlug(plugged);
            BatteryChangedReceiver.m_batteryVoltage = BatteryChangedReceiver.batteryVoltage(voltage);
            BatteryChangedReceiver.m_batteryTemperature = BatteryChangedReceiver.batteryTemperature(temperature);
            BatteryChangedReceiver.m_batteryTechnology = BatteryChangedReceiver.batteryTechnology(technology);

            // power connected: keep the usage measured while on battery for the top-consumer list
            if (wasOnBattery && !BatteryChangedReceiver.isRunningOnBattery())
                BatteryStats.saveWithPowerConnected(context);
            
            // The watcher is notified last, after every reading has been updated.
            this.stateChanged();
        }
    }
    
    // ///////////////////////
    // Public access
    
    public static String getHealth()
    {
        // Each getter returns the value last stored by onReceive, or the field's initial value
        // before the first broadcast.
        return BatteryChangedReceiver.m_batteryHealth;
    }
    
    public static int getIconId()
    {
        return BatteryChangedReceiver.m_batteryIconId;
    }
    
    public static String getLevel()
    {
        return BatteryChangedReceiver.m_batteryLevel;
    }

    public static String getPlugType()
    {
        return BatteryChangedReceiver.m_batteryPlugType;
    }
    
    public static String getScale()
    {
        return BatteryChangedReceiver.m_batteryScale;
    }
    
    public static String getStatus()
    {
        return BatteryChangedReceiver.m_batteryStatus;
    }
    
    public static String getTechnology()
    {
        return BatteryChangedReceiver.m_batteryTechnology;
    }
    
    public static String getTemperature()
    {
        return BatteryChangedReceiver.m_batteryTemperature;
    }
    
    public static String getVoltage()
    {
        return BatteryChangedReceiver.m_batteryVoltage;
    }
    
    public static boolean isBatteryPresent()
    {
        return BatteryChangedReceiver.m_batteryPresent;
    }
    
    public static boolean isRunningOnBattery()
    {
        return BatteryChangedReceiver.isRunningOnBattery();
    }
    
    /**
     * The delegate must also be a Context, because the receiver is registered on it.
     */
    public static void setDelegate(BatteryWatcherDelegate delegate)
    {
        BatteryChangedReceiver.setDelegate(delegate);
    }
}
