package com.obdator.security;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// A wrapper class around the Android BatteryStats class (accessed through reflection).
// Refreshing will re-shuffle the deck and bring back details of the current stats.
public final class BatteryStats {
  // BatteryStats constants (updated from the platform class when available)
  public static int STATS_TOTAL = 0;
  public static int STATS_LAST = 1;
  public static int STATS_CURRENT = 2;
  public static int STATS_UNPLUGGED = 3;

  // Self
  private static BatteryStats mSelf = null;

  // Tags for debug contexts
  private static final String TAG = "WebrootSecurity";
  private static final boolean DEBUG = false;

  // Android OEM battery stats constants
  private int mStatsType = STATS_UNPLUGGED;

  // Context needed for some operations
  private static Context mContext = null;

  // Platform power profile and battery stats wrappers
  private static PowerProfile mPowerProfile = null;
  private static BatteryStatsWrapper mStats = null;

  // Max and total power of the most recent refresh
  private double mMaxPower = 1.0;
  private double mTotalPower = 0.0;

  // Wifi activity tracking (we have to subtract wifi active (per uid), then add back in the global wifi time as the average power draw)
  private static long mAppWifiRunningMs = 0;

  // Some refresh stats exposed for the view's consumption
  private static boolean m_recentOnBattery = false;
  private static long m_recentMilliseconds = 0;
  private static double m_recentTotalPower_uAh = 0.0;

  // Constructor
  private BatteryStats(Context context) {
    // mContext must be set before loadStatistics, because load reads preferences through it.
    mContext = context;
    mPowerProfile = new PowerProfile(context);
    // Load any persisted data.
    BatteryStats.loadStatistics();
    Log.v(TAG, "BatteryStats helper class created");
  }

  // Adds an app entry and returns the new entry
  private BatterySipper addAppEntry(List<BatterySipper> sippers,
                                    String name,
                                    double power,
                                    long cpuTime,
                                    long gpsTime,
                                    long cpuFgTime,
                                    int uid) {
    return addEntryPrim(sippers, name, BatterySipper.DrainType.APP, power, 0, cpuTime, gpsTime, cpuFgTime, uid);
  }

  // Handle Bluetooth time extraction
  private void addBluetoothUsage (List<BatterySipper> usageList, long rawRealtime) {
    long btTime = mStats.getBluetoothOnTime(rawRealtime, mStatsType) / 1000;
    double powerDrain = (double) btTime * mPowerProfile.getAveragePower(PowerProfile.POWER_BLUETOOTH_ON);
    double powerAtCommands = (double) mStats.getBluetoothPingCount() * mPowerProfile.getAveragePower(PowerProfile.POWER_BLUETOOTH_AT_CMD);
    addMiscEntry(usageList, BatterySipper.DrainType.BLUETOOTH, btTime, powerDrain / 1000.0 + powerAtCommands / 1000.0);
  }

  // Add a new entry using the incoming details
  private BatterySipper addEntryPrim(List<BatterySipper> sippers,
                                     String name,
                                     BatterySipper.DrainType drainType,
                                     double power,
                                     long usageTime,
                                     long cpuTime,
                                     long gpsTime,
                                     long cpuFgTime,
                                     int uid) {
    if (power > mMaxPower) {
      mMaxPower = power;
    }
    mTotalPower += power;
    // We add it to the incoming sippers structure, and we also return a ref to the caller
    BatterySipper bs = new BatterySipper(name, drainType, power, usageTime, cpuTime, gpsTime, cpuFgTime, uid);
    sippers.add(bs);
    return bs;
  }

  // Handle idle time extraction
  private void addIdleUsage (List<BatterySipper> usageList, long rawRealtime) {
    // Screen-off time is battery realtime minus screen-on time. Both are in µs and become ms after
    // the division.
    long idleTimeMillis = (rawRealtime - mStats.getScreenOnTime(rawRealtime, mStatsType)) / 1000;
    double idlePower = (double) idleTimeMillis * mPowerProfile.getAveragePower(PowerProfile.POWER_CPU_IDLE);
    // This is ms times average power, divided by 1000. For example, 3,600,000 ms at 5 gives
    // 18,000.
    addMiscEntry(usageList, BatterySipper.DrainType.IDLE, idleTimeMillis, idlePower / 1000.0);
  }

  // Adds a misc entry
  private BatterySipper addMiscEntry(List<BatterySipper> sippers, BatterySipper.DrainType drainType, long usageTime, double power) {
    return addEntryPrim(sippers, "miscEntry", drainType, power, usageTime, 0, 0, 0, 0);
  }

  // Handle phone extraction
  private void addPhoneUsage (List<BatterySipper> usageList, long rawRealtime) {
    long phoneOnTimeMs = mStats.getPhoneOnTime(rawRealtime, mStatsType) / 1000;
    double phoneOnPower = mPowerProfile.getAveragePower(PowerProfile.POWER_RADIO_ACTIVE) * phoneOnTimeMs;
    addMiscEntry(usageList, BatterySipper.DrainType.PHONE, phoneOnTimeMs, phoneOnPower / 1000.0);
  }

  // Handle cellular network extraction
  private void addRadioUsage (List<BatterySipper> usageList, long rawRealtime) {
    double powerDrain = 0;
    long signalTimeMillis = 0;
    for (int i = 0; i< BatteryStatsWrapper.NUM_SIGNAL_STRENGTH_BINS; i++) {
      long strengthTimeMillis = mStats.getPhoneSignalStrengthTime(i, rawRealtime, mStatsType) / 1000;
      // The step to whole seconds truncates before the multiply. For example, 2,500 ms counts as 2
      // s. This sum is therefore not divided by 1000 again when the entry is added.
      powerDrain += ((double) (strengthTimeMillis / 1000)) * mPowerProfile.getAveragePower(PowerProfile.POWER_RADIO_ON, i);
      signalTimeMillis += strengthTimeMillis;
    }
    // The scanning time goes from µs to ms to whole seconds with integer division, matching the
    // signal bins above.
    powerDrain += (mStats.getPhoneSignalScanningTime(rawRealtime, mStatsType) / 1000 / 1000)
      * mPowerProfile.getAveragePower(PowerProfile.POWER_RADIO_SCANNING);
    BatterySipper bs = addMiscEntry(usageList, BatterySipper.DrainType.CELL, signalTimeMillis, powerDrain);
    if (signalTimeMillis != 0) {
      // This is bin 0's share of all signal time, guarded against a zero total. For example,
      // 600,000 of 2,400,000 ms gives 25%.
      bs.m_noCoveragePercent = (double) (mStats.getPhoneSignalStrengthTime(0, rawRealtime, mStatsType) / 1000)
        * 100.0 / (double) signalTimeMillis;
    }
  }

  // Handle screen extraction
  private void addScreenUsage (List<BatterySipper> usageList, long rawRealtime) {
    long screenOnTime = mStats.getScreenOnTime(rawRealtime, mStatsType) / 1000;
    double power = screenOnTime * mPowerProfile.getAveragePower(PowerProfile.POWER_SCREEN_ON);
    double fullBins = (double) mPowerProfile.getAveragePower(PowerProfile.POWER_SCREEN_FULL);
    // Iterate through the screen brightness level bins
    for (int i = 0; i < BatteryStatsWrapper.NUM_SCREEN_BRIGHTNESS_BINS; i++) {
      // Each brightness bin is costed at its midpoint fraction of the full-brightness power. With
      // 5 bins and a full value of 300, bin 0 costs 30 and bin 4 costs 270.
      double perBinPowerUse = ((double) (i) + 0.5f) * fullBins / BatteryStatsWrapper.NUM_SCREEN_BRIGHTNESS_BINS;
      power += (perBinPowerUse * ((double) (mStats.getScreenBrightnessTime(i, rawRealtime, mStatsType) / 1000)));
    }
    addMiscEntry(usageList, BatterySipper.DrainType.SCREEN, screenOnTime, power / 1000.0);
  }

  // Handle Wifi time extraction
  private void addWiFiUsage (List<BatterySipper> usageList, long rawRealtime) {
    long wifiOnTime = mStats.getWifiOnTime(rawRealtime, mStatsType) / 1000;
    long globalWifiRunningTime = mStats.getGlobalWifiRunningTime(rawRealtime, mStatsType) / 1000;
    // This subtracts the per-uid wifi running time that processAppUsage summed into
    // mAppWifiRunningMs. It therefore only works when processAppUsage has already run in the same
    // refresh.
    long wifiRunningTime = globalWifiRunningTime - mAppWifiRunningMs;
    // Fix any wraparounds
    if (wifiRunningTime < 0) {
      wifiRunningTime = 0;
    }
    // Here's where we add in the global wifi running time (the wifi on time is weighted at zero)
    double wifiPower = ((double) (wifiOnTime * 0) * mPowerProfile.getAveragePower(PowerProfile.POWER_WIFI_ON)
      + (double) wifiRunningTime * mPowerProfile.getAveragePower(PowerProfile.POWER_WIFI_ON)) / 1000.0;
    addMiscEntry(usageList, BatterySipper.DrainType.WIFI, wifiRunningTime, wifiPower);
  }

  // Formats a value with two decimal places
  private static String doubleToString(Double value) {
    // Always format with 2 decimal places
    return String.format("%.2f", value != null ? value : Double.valueOf(0));
  }

  // Format milliseconds to a nice pretty string
  private static String fmtMilliseconds(long msecs) {
    // The thresholds are strict. 60 s prints as "60s" and 61 s as "1m 1s". Exactly 3,600 s is 60
    // minutes, which is not over 60, so it prints "60m 0s". 3,661 s prints "1h 1m 1s".
    long secs = msecs / 1000;
    if (secs > 60) {
      long mins = secs / 60;
      secs -= (mins * 60);
      if (mins > 60) {
        long hours = mins / 60;
        mins -= (hours * 60);
        return String.format(getStringById(R.string.battery_fmt_time_hms, "%dh %dm %ds"), hours, mins, secs);
      }
      return String.format(getStringById(R.string.battery_fmt_time_ms, "%dm %ds"), mins, secs);
    }
    return String.format(getStringById(R.string.battery_fmt_time_s, "%ds"), secs);
  }

  // Extract the average data cost
  private double getAverageDataCost() {
    final long MOBILE_BPS = 200000;
    final double WIFI_POWER = (double) mPowerProfile.getAveragePower(PowerProfile.POWER_WIFI_ACTIVE) / (3600);
    final double MOBILE_POWER = (double) mPowerProfile.getAveragePower(PowerProfile.POWER_RADIO_ACTIVE) / (3600);
    final long mobileData = (mStats.getMobileTcpBytesReceived(mStatsType) + mStats.getMobileTcpBytesSent(mStatsType));
    // Wifi bytes are taken as the total TCP bytes minus the mobile bytes.
    final long wifiData = (mStats.getTotalTcpBytesReceived(mStatsType) + mStats.getTotalTcpBytesSent(mStatsType)) - mobileData;
    final long radioDataUptimeMs = mStats.getRadioDataUptime() / 1000;
    // This is the measured mobile bit rate, using bytes over radio uptime. For example, 5,000,000
    // bytes over 100,000 ms gives 400,000 bps. A zero uptime falls back to MOBILE_BPS.
    final long mobileBps = radioDataUptimeMs != 0 ? mobileData * 8 * 1000 / radioDataUptimeMs : MOBILE_BPS;
    // Math.max keeps the divisor at least 1, so a rate under 8 bps cannot divide by zero.
    double mobileCostPerByte = MOBILE_POWER / Math.max(mobileBps / 8, 1);
    // Wifi is costed at 125000 bytes per second
    double wifiCostPerByte = WIFI_POWER / 125000.0;
    double averageCostPerByte = 0.0;
    // The per-byte cost is weighted by how many bytes went over each link. With no traffic at all
    // the cost stays 0.
    if ((wifiData + mobileData) != 0) {
      averageCostPerByte = (mobileCostPerByte * mobileData + wifiCostPerByte * wifiData) / (mobileData + wifiData);
    }
    return averageCostPerByte;
  }

  // Private accessors to singleton tracking (used by the UI)
  private static synchronized long getRecentMilliseconds() {
      return m_recentMilliseconds; }
  private static synchronized boolean getRecentOnBattery() {
      return m_recentOnBattery; }
  private static synchronized double getRecentTotalPower_uAh() {
      return m_recentTotalPower_uAh; }

  // Return whether our stats have changed since the last UI refresh
  static public boolean getStatsChanged() {
      return PersistentStats.statsChanged(); }

  // Accessor for the max power drain on the system
  static public double getStats_MaxPower() {
      return PersistentStats.viewMaxPower(); }

  // Get all the big drain entries (accessor whose data structure is not tied to our BatterySippers class) to the UI
  static public TreeMap<Double, String> getStats_Sippers() {
      return PersistentStats.viewSippers(); }

  // Get all entries that are meaningful
  static public TreeMap<Double, String> getStats_SippersAboveThreshold() {
      return PersistentStats.viewSippersAboveThreshold(); }

  // Accessor for the total power drain for all items listed above
  static public double getStats_TotalPower() {
      return PersistentStats.viewTotalPower(); }

  // Return the localized string (or use our fallback)
  private static String getStringById(int stringId, String altString) {
    String s = null;
    if (mContext != null) {
      // Any lookup failure falls back to the given format string.
      try { s = mContext.getString(stringId); } catch (Exception e) {}
    }
    return s != null ? s : altString;
  }

  // Initializes the class
  public static void initialize(Context context) {
    if (context == null) {
      return;
    }
    // Only the first non-null context creates the instance. Later calls keep the stored context.
    if (initialized() == false) {
      mSelf = new BatteryStats(context);
    }
  }

  // Whether the class is initialized
  public static boolean initialized() {
      return mSelf != null;
  }

  // Load any persistent stats
  static private void loadStatistics() { PersistentStats.load(); }

  // This method handles all apps and uids, rendering process stats when appropriate and linking sensor and wifi uses
  private void processAppUsage (List<BatterySipper> sippers) {
    final SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
    final int which = mStatsType;
    final int speedSteps = mPowerProfile.getNumSpeedSteps();
    final double[] powerCpuNormal = new double[speedSteps];
    final long[] cpuSpeedStepTimes = new long[speedSteps];
    // Extract all the knowledge available on the CPU's power drain for all the CPU speed levels
    for (int p = 0; p < speedSteps; p++) {
      powerCpuNormal[p] = mPowerProfile.getAveragePower(PowerProfile.POWER_CPU_ACTIVE, p);
    }
    // Get the average data cost
    final double averageCostPerByte = getAverageDataCost();
    // Calculate battery realtime (needed for WIFI and other calculations to follow)
    long rawRealtimeUs = mStats.computeBatteryRealtime(SystemClock.elapsedRealtime() * 1000, which);
    // Iterate through the user information
    SparseArray<?> uidStats = mStats.getUidStats();
    // Null uid stats give zero iterations.
    final int NU = uidStats == null ? 0 : uidStats.size();
    for (int iu = 0; iu < NU; iu++) {
      final Object u = uidStats.valueAt(iu);
      // Get user's cpu and power details
      final Map<String, ?> processStats = mStats.uid_getProcessStats(u);
      // Cycle through the process records and capture each record's deep details
      long cpuTimeUs = 0;
      long fgTimeUs = 0;
      long gpsTime = 0;
      String topName = null;
      int uid = 0;
      double uidCpuPower = 0;
      if (processStats.size() > 0) {
        double maxUidPower = 0;
        // Cycle through the iterator to gather all the information we need
        for (Map.Entry<String, ?> processStat : processStats.entrySet()) {
          final Object ps = processStat.getValue();
          final String processName = processStat.getKey();
          final long userTimeUs = mStats.proc_getUserTime(ps, which);
          final long systemTimeUs = mStats.proc_getSystemTime(ps, which);
          final long foregroundTimeUs = mStats.proc_getForegroundTime(ps, which) * 10;
          fgTimeUs += foregroundTimeUs;
          // Scaled user plus system CPU time of the process
          final long totalProcessCpuTimeUs = (userTimeUs + systemTimeUs) * 10;
          // Get the procstat's CPU time
          int totalCpuTimeMs = 0;
          for (int step = 0; step < speedSteps; step++) {
            cpuSpeedStepTimes[step] = mStats.proc_getTimeAtCpuSpeedStep(ps, step, which);
            totalCpuTimeMs += cpuSpeedStepTimes[step];
          }
          // A zero total would divide by zero below. With every step time 0, the process then
          // contributes no CPU power.
          if (totalCpuTimeMs == 0) {
            totalCpuTimeMs = 1;
          }
          // Calculate the powerCpu value for the process
          double totalUidPower = 0.0;
          for (int step = 0; step < speedSteps; step++) {
            // The process CPU time is split across speed steps in proportion to the time spent at
            // each step. For example, step times of 30 and 10 weight steps 0 and 1 by 75% and 25%.
            totalUidPower += ((double) cpuSpeedStepTimes[step] / totalCpuTimeMs
                             ) * ((double) totalProcessCpuTimeUs) * powerCpuNormal[step];
          }
          cpuTimeUs += totalProcessCpuTimeUs;
          uidCpuPower += totalUidPower;
          // Check if we should be tracking a new process name (names starting with "*" are only kept until a better one shows up)
          if (topName == null || topName.startsWith("*")) {
            topName = processName;
            // Finally, get the uid
            uid = mStats.uid_getUid(u);
            maxUidPower = totalUidPower;
          } else if (maxUidPower < totalUidPower
                     && processName.startsWith("*") == false) {
            topName = processName;
            uid = mStats.uid_getUid(u);
            maxUidPower = totalUidPower;
          }
        }
      }
      // Use the larger of the foreground time and the total CPU time
      long totalProcessCmdlineCpuTimeUs = (fgTimeUs > cpuTimeUs ? fgTimeUs : cpuTimeUs);
      double cpuPower = uidCpuPower / 1000.0;
      // Get the wifi power
      double tcpBytes = mStats.uid_getTcpBytesReceived(u, mStatsType) + mStats.uid_getTcpBytesSent(u, mStatsType);
      long wifiActiveTimeMs = mStats.uid_getWifiRunningTime(u, rawRealtimeUs, which) / 1000;
      // This accumulates across all uids for the WiFi entry added later. refreshStats resets it to
      // 0 before each pass.
      mAppWifiRunningMs += wifiActiveTimeMs;
      // Calculate the power drain for the transferred data plus the wifi running time of the uid
      double wifiPower = tcpBytes * averageCostPerByte + wifiActiveTimeMs
                         * mPowerProfile.getAveragePower(PowerProfile.POWER_WIFI_ON) / 1000.0;
      // Extract sensor details (they are hooked up to the uid)
      final Map<Integer, ?> sensorStats = mStats.uid_getSensorStats(u);
      // Iterate through the sensor's linked to the uid
      double uidPower = cpuPower + wifiPower;
      for (final Map.Entry<Integer, ?> sensorStat : sensorStats.entrySet()) {
        final Object sensor = sensorStat.getValue();
        final int sensorHandle = mStats.sensor_getHandle(sensor);
        long sensorTime = mStats.sensor_getSensorTotalTime(sensor, rawRealtimeUs, which);
        double sensorPower = 0.0;
        // The GPS sensor is matched by the sensor_GPS handle, which keeps the -10000 default when
        // the platform field is missing. If several GPS entries exist, the last one sets gpsTime.
        if (sensorHandle == mStats.sensor_GPS) {
          gpsTime = sensorTime;
          sensorPower = mPowerProfile.getAveragePower(PowerProfile.POWER_GPS_ON);
        } else {
          // Other handles are looked up as sensor types. An unknown one adds no power.
          Sensor sensorHardInfo = sm.getDefaultSensor(sensorHandle);
          if (sensorHardInfo != null) {
            sensorPower = sensorHardInfo.getPower();
          }
        }
        // sensorTime is already in ms because the wrapper divides the timer's µs by 1000.
        sensorPower = (sensorPower * sensorTime) / 1000.0;
        uidPower += sensorPower;
      }
      // Build a normal entry to tie it all up
      if (uidPower != 0) {
        // An entry whose uid had no process stats keeps a null name and uid 0, and refreshStats
        // later renames it "Android OS".
        addAppEntry(sippers, topName, uidPower, totalProcessCmdlineCpuTimeUs, gpsTime, fgTimeUs, uid);
      }
    }
  }

  // Add the miscellaneous data
  private void processMiscUsage (List<BatterySipper> sippers) {
    long uSecNow = SystemClock.elapsedRealtime() * 1000;
    long rawRealTime = mStats.computeBatteryRealtime(uSecNow, mStatsType);
    addPhoneUsage(sippers, rawRealTime);
    addScreenUsage(sippers, rawRealTime);
    addWiFiUsage(sippers,rawRealTime);
    addBluetoothUsage(sippers, rawRealTime);
    addIdleUsage(sippers, rawRealTime);
    addRadioUsage(sippers, rawRealTime);
  }

  // Return the sippers as selected by the user
  synchronized static public List<BatterySipper> refreshStats() {
    List<BatterySipper> sippers = new ArrayList<BatterySipper>();
    if (initialized()) {
      // A fresh wrapper parses a new snapshot from the batterystats service on every refresh. Its
      // construction also runs the wrapper's static block, which overwrites the STATS_* values, so
      // it must come before the next line reads STATS_UNPLUGGED.
      mStats = new BatteryStatsWrapper();
      sippers = mSelf.refreshStats(STATS_UNPLUGGED);
    }
    return sippers;
  }

  // Call this method to save the statistics - call when power state changes to PLUGGED
  static private void saveStatistics(List<BatterySipper> top30sippers) {
    if (initialized()){
      PersistentStats.save(top30sippers);
    }
  }

  // Call this method when battery state has changed to plugged
  public static void saveWithPowerConnected(Context context) {
    BatteryStats.initialize(context);
    // initialize does nothing for a null context. refreshStats then returns an empty list, and
    // saveStatistics skips the save.
    saveStatistics(refreshStats());
  }

  // Main refresh method:
  // Important: each call resets our primary lists (e.g. already collected data for rendering)
  private List<BatterySipper> refreshStats(int which) {
    // Only accept known stats types
    if (which == STATS_TOTAL || which == STATS_LAST || which == STATS_CURRENT || which == STATS_UNPLUGGED) {
      mStatsType = which;
    }
    // Reset any values involved in calculating stats
    mMaxPower = 0;
    mTotalPower = 0;
    mAppWifiRunningMs = 0;
    // Add the sippers that we're interested in to the return list for the UI
    List<BatterySipper> top30sippers = new ArrayList<BatterySipper>();
    // Process all the interesting stuff
    processAppUsage(top30sippers);
    processMiscUsage(top30sippers);
    // Track just the recent time and on battery status (useful for the various statistics views)
    long rawRealtime = mStats.computeBatteryRealtime(SystemClock.elapsedRealtime() * 1000, mStatsType);
    m_recentMilliseconds = rawRealtime / 1000;
    m_recentTotalPower_uAh = powerInMicroAmpHours(mTotalPower);
    m_recentOnBattery = mStats.isOnBattery();
    // Sort the drain records by power usage
    Collections.sort(top30sippers);
    // Clear out any negligible entries and build a misc status for them
    Iterator<BatterySipper> it = top30sippers.iterator();
    double newPower = 0;
    double newPowerPct = 0;
    // Iterate through the records, compiling our "Misc usage" records as we go...
    while (it.hasNext()) {
      BatterySipper sipper = it.next();
      // A zero total leaves every percentage at 0 and avoids dividing by zero.
      sipper.m_percentOfTotal = mTotalPower > 0 ? sipper.m_power / mTotalPower * 100.0 : 0.0;
      // Capture negligibles in our Misc category
      if (sipper.m_percentOfTotal < 0.1) {
        // Misc's percentOfMax is the sum of the folded entries' percent-of-max values.
        newPower += mMaxPower > 0 ? sipper.m_power * 100.0 / mMaxPower : 0;
        newPowerPct += sipper.m_percentOfTotal;
        it.remove();
      } else {
        // Update the power values
        sipper.m_percentOfMax = mMaxPower > 0 ? sipper.m_power * 100.0 / mMaxPower : 0;
        // Update the naming details if available
        switch (sipper.getDrainType()) {
          case IDLE: sipper.m_name = "Phone Idle"; break;
          case CELL: sipper.m_name = "Cell Standby"; break;
          case PHONE: sipper.m_name = "Phone"; break;
          case WIFI: sipper.m_name = "WiFi"; break;
          case BLUETOOTH: sipper.m_name = "Bluetooth"; break;
          case SCREEN: sipper.m_name = "Display"; break;
          case APP:
            // Uid 0 is always labelled "Android OS", whatever process name was picked.
            if (sipper.m_uid == 0) {
              sipper.m_name = "Android OS";
            } else if ("mediaserver".equals(sipper.m_name)) {
                sipper.m_name = "Mediaserver";
            } else if ("system".equals(sipper.m_name)) {
              sipper.m_name = "Android System";
            }
            break;
        }
      }
    }
    // Add a "Misc Usage" entry (at the end so tools can ignore it easily)
    BatterySipper miscEntry = addEntryPrim(top30sippers, "Misc usage", BatterySipper.DrainType.MISC, 0, 0, 0, 0, 0, 0);
    miscEntry.m_percentOfTotal = newPowerPct;
    miscEntry.m_percentOfMax = newPower;
    return top30sippers;
  }

  // Converts the accumulated power total to micro-amp hours
  private double powerInMicroAmpHours (double milliWattSeconds) {
    // This multiplies by 1000 and divides by 3600. For example, 7.2 gives 2.0.
    return milliWattSeconds * 1000 / 3600;
  }

  // Subclasses: **************************************************************************

  // Reflection wrapper around the platform power profile
  private static class PowerProfile {

    // Platform power profile instance
    private Object me = null;

    // Power profile method hookups
    private Method getNumSpeedStepsMethod = null;
    private Method getAveragePowerExMethod = null;
    private Method getAveragePowerMethod = null;

    // Other cpu details
    private boolean getNumSpeedStepsMethodIsSupported = false;
    private static final int FIRST_CPU_CLUSTER = 0;

    public static String POWER_CPU_IDLE = "cpu.idle";
    public static String POWER_CPU_ACTIVE = "cpu.active";
    public static String POWER_GPS_ON = "gps.on";
    public static String POWER_WIFI_ON = "wifi.on";
    public static String POWER_WIFI_ACTIVE = "wifi.active";
    public static String POWER_SCREEN_ON = "screen.on";
    public static String POWER_SCREEN_FULL = "screen.full";
    public static String POWER_RADIO_ON = "radio.on";
    public static String POWER_RADIO_ACTIVE = "radio.active";
    public static String POWER_RADIO_SCANNING = "radio.scanning";
    public static String POWER_BLUETOOTH_ON = "bluetooth.on";
    public static String POWER_BLUETOOTH_AT_CMD = "bluetooth.at";

    // Hook up to the platform PowerProfile class
    public PowerProfile (Context context) {
      try {
        // Get the main class
        Class<?> powerProfileClass = Class.forName("com.android.internal.os.PowerProfile");
        // Get the constructor and construct it
        Constructor<?> ppCtor = powerProfileClass.getConstructor(Context.class);
        Object powerProfileObj = ppCtor.newInstance(context);
        me = powerProfileObj;
        // Get pointers to a few methods that we use
        // Note: some platform versions only provide the per-cluster variant of the speed steps method
        try {
          getNumSpeedStepsMethod = powerProfileClass.getMethod("getNumSpeedSteps");
          getNumSpeedStepsMethodIsSupported = true;
        } catch(java.lang.NoSuchMethodException e1) {
          // If the cluster variant is also missing, the exception skips every later hook. The
          // getAveragePower accessors then return 0 and the string keys keep their defaults.
          getNumSpeedStepsMethod = powerProfileClass.getMethod("getNumSpeedStepsInCpuCluster", int.class);
        }
        getAveragePowerMethod = powerProfileClass.getMethod("getAveragePower", String.class);
        getAveragePowerExMethod = powerProfileClass.getMethod("getAveragePower",String.class, int.class);
        // Now extract things like POWER_CPU_IDLE
        POWER_CPU_IDLE = getStaticStringField(powerProfileClass, "POWER_CPU_IDLE", POWER_CPU_IDLE);
        POWER_CPU_ACTIVE = getStaticStringField(powerProfileClass, "POWER_CPU_ACTIVE", POWER_CPU_ACTIVE);
        POWER_GPS_ON = getStaticStringField(powerProfileClass, "POWER_GPS_ON", POWER_GPS_ON);
        POWER_WIFI_ON = getStaticStringField(powerProfileClass, "POWER_WIFI_ON", POWER_WIFI_ON);
        POWER_WIFI_ACTIVE = getStaticStringField(powerProfileClass, "POWER_WIFI_ACTIVE", POWER_WIFI_ACTIVE);
        POWER_SCREEN_ON = getStaticStringField(powerProfileClass, "POWER_SCREEN_ON", POWER_SCREEN_ON);
        POWER_SCREEN_FULL = getStaticStringField(powerProfileClass, "POWER_SCREEN_FULL", POWER_SCREEN_FULL);
        POWER_RADIO_ON = getStaticStringField(powerProfileClass, "POWER_RADIO_ON", POWER_RADIO_ON);
        POWER_RADIO_ACTIVE = getStaticStringField(powerProfileClass, "POWER_RADIO_ACTIVE", POWER_RADIO_ACTIVE);
        POWER_RADIO_SCANNING = getStaticStringField(powerProfileClass, "POWER_RADIO_SCANNING", POWER_RADIO_SCANNING);
        POWER_BLUETOOTH_ON = getStaticStringField(powerProfileClass, "POWER_BLUETOOTH_ON", POWER_BLUETOOTH_ON);
        POWER_BLUETOOTH_AT_CMD = getStaticStringField(powerProfileClass, "POWER_BLUETOOTH_AT_CMD", POWER_BLUETOOTH_AT_CMD);
      } catch (Exception e) {
        Log.e(TAG, "PowerProfile exception on create", e);
      }
    }

    // Extracts static string field from the class
    private static String getStaticStringField(Class<?> cls, String name, String fallBack) {
      try {
        Field field = cls.getField(name);
        return (String) field.get(null);
      } catch (Exception e) {
        Log.e(TAG, "PowerProfile could not extract field: " + name);
      }
      return fallBack;
    }

    // Average power for the given type
    public double getAveragePower(String type) {
      try {
        Double value = (Double) getAveragePowerMethod.invoke(me, type);
        // A null result or a failed reflective call yields 0.
        return value != null ? value :0;
      } catch (Exception e) {}
      return 0;
    }

    // Average power for the given type at the given level
    public double getAveragePower(String type, int level) {
      try {
        Double value = (Double) getAveragePowerExMethod.invoke(me, type, level);
        return value != null ? value :0;
      } catch (Exception e) {}
      return 0;
    }

    // Hooks up to the speed levels (view this call as a 1 or more core method)
    public int getNumSpeedSteps() {
      try {
        // Use the original definition when available, otherwise query the first CPU cluster
        Integer value = null;
        if (getNumSpeedStepsMethodIsSupported) {
          value = (Integer) getNumSpeedStepsMethod.invoke(me);
        } else {
          value = (Integer) getNumSpeedStepsMethod.invoke(me, FIRST_CPU_CLUSTER);
        }
        // A null result or failure gives 1 speed step, so the CPU arrays are never sized by a
        // failed call.
        return value != null ? value : 1;
      } catch (Exception e) {}
      return 1;
    }
  }

  // Reflection wrapper around the platform BatteryStats class
  private static class BatteryStatsWrapper {

    // Android OEM battery stats class
    private Object me = null;
    private Method isOnBatteryMethod = null;
    private Method getMobileTcpBytesReceivedMethod = null;
    private Method getMobileTcpBytesSentMethod = null;
    private Method getTotalTcpBytesReceivedMethod = null;
    private Method getTotalTcpBytesSentMethod = null;
    private Method getRadioDataUptimeMethod = null;
    private Method computeBatteryRealtimeMethod = null;
    private Method getPhoneOnTimeMethod = null;
    private Method getScreenOnTimeMethod = null;
    private Method getWifiOnTimeMethod = null;
    private Method getGlobalWifiRunningTimeMethod = null;
    private Method getBluetoothOnTimeMethod = null;
    private Method getScreenBrightnessTimeMethod = null;
    private Method getPhoneSignalStrengthTimeMethod = null;
    private Method getPhoneSignalScanningTimeMethod = null;
    private Method getBluetoothPingCountMethod = null;
    private Method getUidStatsMethod = null;
    private Method uid_getUidMethod = null;
    private Method uid_getProcessStatsMethod = null;
    private Method uid_getSensorStatsMethod = null;
    private Method uid_getTcpBytesReceivedMethod = null;
    private Method uid_getTcpBytesSentMethod = null;
    private Method uid_getWifiRunningTimeMethod = null;
    private Method proc_getUserTimeMethod = null;
    private Method proc_getSystemTimeMethod = null;
    private Method proc_getForegroundTimeMethod = null;
    private Method proc_getTimeAtCpuSpeedStepMethod = null;

    // BatteryStats constants (pulled off the platform class)
    public static int NUM_SCREEN_BRIGHTNESS_BINS = 5;
    public static int NUM_SIGNAL_STRENGTH_BINS = 5;

    // Constant values from BatteryStats class
    public int sensor_GPS = -10000;

    // BatteryStats Uid.Sensor methods
    private Method sensor_getHandleMethod = null;
    private Method sensor_getSensorTimeMethod = null;
    private Method timer_getTotalTimeLockedMethod = null;

    // Pick up the platform constants once
    static {
      // A missing class gives null. getStaticIntField then fails inside its try block and returns
      // the fallback.
      Class<?> batteryStatsClass = getClassByName("android.os.BatteryStats");
      // Extract the bin counts (in case a developer overlay changed these values)
      NUM_SIGNAL_STRENGTH_BINS = getStaticIntField(batteryStatsClass, "NUM_SIGNAL_STRENGTH_BINS", NUM_SIGNAL_STRENGTH_BINS);
      NUM_SCREEN_BRIGHTNESS_BINS = getStaticIntField(batteryStatsClass, "NUM_SCREEN_BRIGHTNESS_BINS", NUM_SCREEN_BRIGHTNESS_BINS);
      // Get the BatteryStats constants that mean something to us
      STATS_TOTAL = getStaticIntField(batteryStatsClass, "STATS_TOTAL", STATS_TOTAL);
      STATS_LAST = getStaticIntField(batteryStatsClass, "STATS_LAST", STATS_LAST);
      STATS_CURRENT = getStaticIntField(batteryStatsClass, "STATS_CURRENT", STATS_CURRENT);
      STATS_UNPLUGGED = getStaticIntField(batteryStatsClass, "STATS_UNPLUGGED", STATS_UNPLUGGED);
    }

    // Hooks up to the platform's battery statistics (the batterystats service's parcelled BatteryStatsImpl, where the
    // platform still hands it out) and to the methods we read; without them every reading stays 0
    BatteryStatsWrapper() {
      try {
        Object binder = getMethodByName(getClassByName("android.os.ServiceManager"), "getService", String.class).invoke(null, "batterystats");
        Object service = getMethodByName(getClassByName("com.android.internal.app.IBatteryStats$Stub"), "asInterface", IBinder.class).invoke(null, binder);
        Method getStatisticsMethod = getMethodByName_MayFail(service.getClass(), "getStatistics");
        if (getStatisticsMethod != null) {
          byte[] data = (byte[]) getStatisticsMethod.invoke(service);
          Parcel parcel = Parcel.obtain();
          // The parcel must be rewound to position 0 after unmarshall, or createFromParcel would
          // read from the end of the data.
          parcel.unmarshall(data, 0, data.length);
          parcel.setDataPosition(0);
          me = ((Parcelable.Creator<?>) getClassByName("com.android.internal.os.BatteryStatsImpl").getField("CREATOR").get(null)).createFromParcel(parcel);
          // recycle returns the parcel to the pool once the object has been built from it.
          parcel.recycle();
        }
      } catch (Exception e) {
        Log.e(TAG, "BatteryStats could not reach the platform's statistics", e);
      }
      // Without a snapshot the methods are resolved on android.os.BatteryStats. Invoking them on a
      // null instance throws, so every accessor returns its default.
      Class<?> stats = me != null ? me.getClass() : getClassByName("android.os.BatteryStats");
      Class<?> uid = getClassByName("android.os.BatteryStats$Uid");
      Class<?> proc = getClassByName("android.os.BatteryStats$Uid$Proc");
      Class<?> sensor = getClassByName("android.os.BatteryStats$Uid$Sensor");
      // The _MayFail lookups are for methods that may be absent. They only log at debug level,
      // while the other lookups log errors.
      isOnBatteryMethod = getMethodByName_MayFail(stats, "isOnBattery");
      getMobileTcpBytesReceivedMethod = getMethodByName_MayFail(stats, "getMobileTcpBytesReceived", int.class);
      getMobileTcpBytesSentMethod = getMethodByName_MayFail(stats, "getMobileTcpBytesSent", int.class);
      getTotalTcpBytesReceivedMethod = getMethodByName_MayFail(stats, "getTotalTcpBytesReceived", int.class);
      getTotalTcpBytesSentMethod = getMethodByName_MayFail(stats, "getTotalTcpBytesSent", int.class);
      getRadioDataUptimeMethod = getMethodByName_MayFail(stats, "getRadioDataUptime");
      computeBatteryRealtimeMethod = getMethodByName(stats, "computeBatteryRealtime", long.class, int.class);
      getPhoneOnTimeMethod = getMethodByName(stats, "getPhoneOnTime", long.class, int.class);
      getScreenOnTimeMethod = getMethodByName(stats, "getScreenOnTime", long.class, int.class);
      getWifiOnTimeMethod = getMethodByName(stats, "getWifiOnTime", long.class, int.class);
      getGlobalWifiRunningTimeMethod = getMethodByName(stats, "getGlobalWifiRunningTime", long.class, int.class);
      getBluetoothOnTimeMethod = getMethodByName_MayFail(stats, "getBluetoothOnTime", long.class, int.class);
      getScreenBrightnessTimeMethod = getMethodByName(stats, "getScreenBrightnessTime", int.class, long.class, int.class);
      getPhoneSignalStrengthTimeMethod = getMethodByName(stats, "getPhoneSignalStrengthTime", int.class, long.class, int.class);
      getPhoneSignalScanningTimeMethod = getMethodByName(stats, "getPhoneSignalScanningTime", long.class, int.class);
      getBluetoothPingCountMethod = getMethodByName_MayFail(stats, "getBluetoothPingCount");
      getUidStatsMethod = getMethodByName(stats, "getUidStats");
      uid_getUidMethod = getMethodByName(uid, "getUid");
      uid_getProcessStatsMethod = getMethodByName(uid, "getProcessStats");
      uid_getSensorStatsMethod = getMethodByName(uid, "getSensorStats");
      uid_getTcpBytesReceivedMethod = getMethodByName_MayFail(uid, "getTcpBytesReceived", int.class);
      uid_getTcpBytesSentMethod = getMethodByName_MayFail(uid, "getTcpBytesSent", int.class);
      uid_getWifiRunningTimeMethod = getMethodByName(uid, "getWifiRunningTime", long.class, int.class);
      proc_getUserTimeMethod = getMethodByName(proc, "getUserTime", int.class);
      proc_getSystemTimeMethod = getMethodByName(proc, "getSystemTime", int.class);
      proc_getForegroundTimeMethod = getMethodByName(proc, "getForegroundTime", int.class);
      proc_getTimeAtCpuSpeedStepMethod = getMethodByName_MayFail(proc, "getTimeAtCpuSpeedStep", int.class, int.class);
      sensor_getHandleMethod = getMethodByName(sensor, "getHandle");
      sensor_getSensorTimeMethod = getMethodByName(sensor, "getSensorTime");
      timer_getTotalTimeLockedMethod = getMethodByName(getClassByName("android.os.BatteryStats$Timer"), "getTotalTimeLocked", long.class, int.class);
      sensor_GPS = getStaticIntField(sensor, "GPS", sensor_GPS);
    }

    // Get a class by name
    private static Class<?> getClassByName (String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {}
      return null;
    }

    // Extracts static field from the class
    private static int getStaticIntField(Class<?> cls, String name, int fallBack) {
      try {
        Field field = cls.getField(name);
        return field.getInt(null);
      } catch (Exception e) {}
      return fallBack;
    }

    // Looks up a public method by name
    private static Method getMethodByName(Class<?> cls, String name, Class<?> ... parameterTypes) {
      if (cls != null) {
        try {
          return cls.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException nsme) {
          Log.e(TAG, "NoSuchMethod exception hooking up: " + cls.getName() + "." + name);
        } catch (Exception e) {
          Log.e(TAG, "Generic exception hooking up: " + cls.getName() + "." + name, e);
        }
      }
      return null;
    }

    // Looks up a public method by name, logging failures only at debug level
    private static Method getMethodByName_MayFail(Class<?> cls, String name, Class<?> ... parameterTypes) {
      if (cls != null) {
        try {
          return cls.getMethod(name, parameterTypes);
        } catch (Exception e) {
          Log.d(TAG, "Expected failure hooking up: " + cls.getName() + "." + name + ": " + e.getClass().getName());
        }
      }
      return null;
    }

    // A BatteryStats ticker method
    public long computeBatteryRealtime(long realtimeUsec, int battType) {
      try {
        return (Long) computeBatteryRealtimeMethod.invoke(me, realtimeUsec, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A BatteryStats ticker method
    public long getBluetoothOnTime(long rawRealTimeUs, int battType) {
      try {
        return (Long) getBluetoothOnTimeMethod.invoke(me, rawRealTimeUs, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A BatteryStats ticker method
    public int getBluetoothPingCount() {
      try {
        return (Integer) getBluetoothPingCountMethod.invoke(me);
      } catch (Exception e) {}
      return 0;
    }

    // A BatteryStats ticker method
    public long getGlobalWifiRunningTime(long rawRealTimeUs, int battType) {
      try {
        return (Long) getGlobalWifiRunningTimeMethod.invoke(me, rawRealTimeUs, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A BatteryStats ticker method
    public long getMobileTcpBytesReceived(int battType) {
      try {
        return (Long) getMobileTcpBytesReceivedMethod.invoke(me, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A BatteryStats ticker method
    public long getMobileTcpBytesSent(int battType) {
      try {
        return (Long) getMobileTcpBytesSentMethod.invoke(me, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A BatteryStats ticker method
    public long getPhoneOnTime(long rawRealTimeUs, int battType) {
      try {
        return (Long) getPhoneOnTimeMethod.invoke(me, rawRealTimeUs, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A BatteryStats ticker method
    public long getPhoneSignalScanningTime(long rawRealTimeUs, int battType) {
      try {
        return (Long) getPhoneSignalScanningTimeMethod.invoke(me, rawRealTimeUs, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A BatteryStats ticker method
    public long getPhoneSignalStrengthTime(int i, long rawRealTimeUs, int battType) {
      try {
        return (Long) getPhoneSignalStrengthTimeMethod.invoke(me, i, rawRealTimeUs, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A BatteryStats ticker method
    public long getRadioDataUptime() {
      try {
        return (Long) getRadioDataUptimeMethod.invoke(me);
      } catch (Exception e) {}
      return 0;
    }

    // A BatteryStats ticker method
    public long getScreenBrightnessTime(int i, long rawRealTimeUs, int battType) {
      try {
        return (Long) getScreenBrightnessTimeMethod.invoke(me, i, rawRealTimeUs, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A BatteryStats ticker method
    public long getScreenOnTime(long rawRealTimeUs, int battType) {
      try {
        return (Long) getScreenOnTimeMethod.invoke(me, rawRealTimeUs, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A BatteryStats ticker method
    public long getTotalTcpBytesReceived(int battType) {
      try {
        return (Long) getTotalTcpBytesReceivedMethod.invoke(me, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A BatteryStats ticker method
    public long getTotalTcpBytesSent(int battType) {
      try {
        return (Long) getTotalTcpBytesSentMethod.invoke(me, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A BatteryStats ticker method
    public SparseArray<?> getUidStats() {
      try {
        return (SparseArray<?>) getUidStatsMethod.invoke(me);
      } catch (Exception e) {}
      return null;
    }

    // A BatteryStats ticker method
    public long getWifiOnTime(long rawRealTimeUs, int battType) {
      try {
        return (Long) getWifiOnTimeMethod.invoke(me, rawRealTimeUs, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A BatteryStats ticker method
    public boolean isOnBattery() {
      try {
        return (Boolean) isOnBatteryMethod.invoke(me);
      } catch (Exception e) {}
      return false;
    }

    // A Uid.Proc ticker method
    public long proc_getForegroundTime(Object proc, int battType) {
      try {
        return (Long) proc_getForegroundTimeMethod.invoke(proc, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A Uid.Proc ticker method
    public long proc_getSystemTime(Object proc, int battType) {
      try {
        return (Long) proc_getSystemTimeMethod.invoke(proc, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A Uid.Proc ticker method
    public long proc_getTimeAtCpuSpeedStep(Object proc, int nStep, int battType) {
      try {
        return (Long) proc_getTimeAtCpuSpeedStepMethod.invoke(proc, nStep, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A Uid.Proc ticker method
    public long proc_getUserTime(Object proc, int battType) {
      try {
        return (Long) proc_getUserTimeMethod.invoke(proc, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A Uid.Sensor ticker
    public int sensor_getHandle(Object sensor) {
      try {
        return (Integer) sensor_getHandleMethod.invoke(sensor);
      } catch (Exception e) {}
      return 0;
    }

    // Gets the Timer for the sensor and then extracts the total time (divided by 1000)
    public long sensor_getSensorTotalTime(Object sensor, long rawRealTimeUs, int which) {
      // Get the sensor timer, then extract the total time from the timer
      try {
        Object sensorTimer = sensor_getSensorTimeMethod.invoke(sensor);
        // The timer reports µs, and the division returns ms.
        return (Long) timer_getTotalTimeLockedMethod.invoke(sensorTimer, rawRealTimeUs, which) / 1000L;
      } catch (Exception e) {}
      return 0;
    }

    // A Uid ticker method
    public Map<String, ?> uid_getProcessStats(Object uid) {
      try {
        return (Map<String, ?>) uid_getProcessStatsMethod.invoke(uid);
      } catch (Exception e) {}
      return null;
    }

    // A Uid ticker method
    public Map<Integer, ?> uid_getSensorStats(Object uid) {
      try {
        return (Map<Integer, ?>) uid_getSensorStatsMethod.invoke(uid);
      } catch (Exception e) {}
      return null;
    }

    // A Uid ticker method
    public long uid_getTcpBytesReceived(Object uid, int battType) {
      try {
        return (Long) uid_getTcpBytesReceivedMethod.invoke(uid, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A Uid ticker method
    public long uid_getTcpBytesSent(Object uid, int battType) {
      try {
        return (Long) uid_getTcpBytesSentMethod.invoke(uid, battType);
      } catch (Exception e) {}
      return 0;
    }

    // A Uid ticker method
    public int uid_getUid(Object uid) {
      try {
        return (Integer) uid_getUidMethod.invoke(uid);
      } catch (Exception e) {}
      return 0;
    }

    // A Uid ticker method
    public long uid_getWifiRunningTime(Object uid, long rawRealTimeUs, int battType) {
      try {
        return (Long) uid_getWifiRunningTimeMethod.invoke(uid, rawRealTimeUs, battType);
      } catch (Exception e) {}
      return 0;
    }
  }

  // A single power drain record
  public static class BatterySipper implements Comparable<BatterySipper> {
    // Details
    private String m_name;
    private final BatterySipper.DrainType m_drainType;
    private final double m_power;
    private final int m_uid;
    private final long m_cpuTime;
    private final long m_gpsTime;
    private final long m_cpuFgTime;
    private final long m_usageTime;

    // Derived percentages
    double m_percentOfTotal;
    double m_percentOfMax;
    double m_noCoveragePercent;

    // Constructor
    BatterySipper(String name, DrainType drain, double power, long usageTimeMs, long cpuTimeMs, long gpsTimeMs, long cpuFgTimeMs, int uid){
      this.m_name = name;
      this.m_drainType = drain;
      this.m_power = power;
      this.m_uid = uid;
      this.m_cpuTime = cpuTimeMs;
      this.m_gpsTime = gpsTimeMs;
      this.m_cpuFgTime = cpuFgTimeMs;
      this.m_usageTime = usageTimeMs;
      m_percentOfMax = 0.0;
      m_percentOfTotal = 0.0;
      m_noCoveragePercent = 0.0;
    }
    public long getCpuFgTime() { return m_cpuFgTime; }
    public long getCpuTime() { return m_cpuTime; }
    public DrainType getDrainType() { return m_drainType; }
    public long getGpsTime() { return m_gpsTime; }
    public String getName() { return m_name; }
    public double getNoCoveragePercent() { return m_noCoveragePercent; }
    public double getPercentOfMax() { return m_percentOfMax; }
    public double getPercentOfTotal() { return m_percentOfTotal; }
    public double getPower() { return m_power; }
    public int getUid() { return m_uid; }
    public long getUsageTime() { return m_usageTime; }

    // Sorts by descending power
    public int compareTo(BatterySipper other) {
      // A positive difference means the other entry is bigger, which sorts the larger power first.
      // An equal or NaN difference compares as equal.
      double diff = other.m_power - m_power;
      return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
    }

    // Types of entries we capture
    public static enum DrainType { IDLE, CELL, PHONE, WIFI, BLUETOOTH, SCREEN, APP, MISC };
  }

  // UI stats accessor class
  public static class CurrentStats {

    // Singleton
    private static CurrentStats m_singleton = null;

    // Private members
    private List<BatterySipper> m_sippers = null;
    private double m_viewTotalPower = 0.0;
    private double m_viewMaxPower = 0.0;
    private double m_totalPower_uAh = 0.0;
    private boolean m_onBattery = false;
    private long m_milliseconds = 0;

    // Constructors
    private CurrentStats() { }

    // Top sipper display generator
    private TreeMap<Double, String> getBigSippersPrim() {
      // Calculate the view totals on the map
      TreeMap<Double, String> viewSippers = new TreeMap<Double, String>(Collections.reverseOrder());
      m_viewTotalPower = 0.0;
      m_viewMaxPower = 0.0;
      for (BatterySipper sipper : m_sippers) {
        if (sipper.getDrainType() != BatterySipper.DrainType.MISC) {
          m_viewTotalPower += sipper.m_power;
          if (sipper.m_power > m_viewMaxPower) {
            m_viewMaxPower = sipper.m_power;
          }
          // Misc entries are left out of the totals and the map. Entries with equal power share
          // one key, so only the last name remains.
          viewSippers.put(sipper.m_power, sipper.m_name);
        }
      }
      return viewSippers;
    }

    // Singleton basics
    public static CurrentStats getInstance(boolean refresh) {
      if (m_singleton == null) {
        m_singleton = new CurrentStats();
      }
      // Refresh if asked
      if (refresh) {
        m_singleton.refreshStats();
      }
      return m_singleton;
    }

    // Forward the request to BatteryStats
    private void refreshStats() {
      // Refresh the current UI stats
      m_sippers = BatteryStats.refreshStats();
      // These statics were written by the refresh call on the previous line, under the class lock.
      m_totalPower_uAh = getRecentTotalPower_uAh();
      m_onBattery = getRecentOnBattery();
      m_milliseconds = getRecentMilliseconds();
    }

    // Accessors for the UI to extract information
    synchronized String getMilliseconds() { return fmtMilliseconds(m_milliseconds); }
    synchronized boolean getOnBattery() { return m_onBattery; }
    synchronized double getTotalPower() { return m_viewTotalPower; }
    synchronized String getTotalPower_uAh() { return String.format("%.0fuAh", m_totalPower_uAh); }

    // Build a sipper list for the UI: the top 12 plus any others that aren't negligible
    final synchronized TreeMap<Double, String> viewSippers() {
      TreeMap<Double, String> viewSippers = getBigSippersPrim();
      int entryCountLimit = 12;
      Iterator<Map.Entry<Double, String>> iter = viewSippers.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<Double, String> entry = iter.next();
        // This uses the same rule as the persistent view. The first 12 entries always survive, and
        // after that an entry is dropped only when it is under 0.005% of m_viewTotalPower. A zero
        // total yields NaN or Infinity, so every entry is kept.
        if (--entryCountLimit < 0 && entry.getKey() / m_viewTotalPower < .00005) {
          iter.remove();
        }
      }
      return viewSippers;
    }
  }

  // Private subclasses:
  private static class PersistentStats {

    // Parsing tokens for where to pull out and save out our entries
    private static final String DATA_DELIMITER = ";";
    private static final String SERIALIZATION_DELIMITER = "+-+";
    private static final int MAX_NUMBER_TO_STORE = 30;
    private static final String TIME_STAMP_TOKEN = "token_timeStamp";

    // Track times/day statistically so we know roughly when to zero statistics entries
    private static final int MAX_DAYS_TO_STORE = 7;
    private static final long DAY_IN_MILLISECONDS = 1000 * 3600 * 24;
    private static long m_timeStamp = 0;
    private static long m_timeStampRequested = 0;

    // Class data
    private static HashMap<String, Double[]> m_bigSippers = null; // <name, data>
    private static double m_viewTotalPower = 0.0;
    private static double m_viewMaxPower = 0.0;

    // Static allocation of doubles from prefs
    private static Double[] extractDoubles (final String line) {
      String[] tokenArray = line.split("\\Q" + DATA_DELIMITER + "\\E");
      // The result always has MAX_DAYS_TO_STORE slots. Missing or unparsable tokens become 0.0 and
      // extra tokens are ignored. For example, "1.5;x" gives [1.5,0,0,0,0,0,0].
      Double[] valueArray = new Double[MAX_DAYS_TO_STORE];
      for (int i = 0; i < MAX_DAYS_TO_STORE; i++) {
        valueArray[i] = 0.0;
        try {
          if (i < tokenArray.length) {
            Double value = Double.parseDouble(tokenArray[i]);
            valueArray[i] = value;
          }
        } catch (Exception e) {}
      }
      return valueArray;
    }

    // A wrapper method around prefs writing (note: ensure prefs context is set before calling)
    private static void flushData () {
      // If more than a day has passed since the last save, shift the daily values
      long currentTime = (new Date()).getTime();
      // A zero stamp means nothing was ever loaded or saved, so no shift is made.
      if (m_timeStamp > 0 && currentTime - m_timeStamp > DAY_IN_MILLISECONDS) {
        for (Double[] values : m_bigSippers.values()) {
          // Shift the values left and zero the newest slot
          int lastIndex = values.length - 1;
          // Each slot moves one place left (slot 0 is dropped) and the newest slot is zeroed. For
          // example, [1,2,3,4,5,6,7] becomes [2,3,4,5,6,7,0]. Only one shift happens per flush,
          // however many days have passed since m_timeStamp.
          System.arraycopy(values, 1, values, 0, lastIndex);
          if (values.length > 0) {
            values[lastIndex] = 0.0;
          }
        }
      }
      // Build a string of all the values we want to store
      TreeMap<Double, String> map = getBigSippersPrim(MAX_NUMBER_TO_STORE, false);
      StringBuilder builder = new StringBuilder();
      // The stored layout is "token_timeStamp=<ms>+-+name=v0;v1;...;v6+-+...". load only
      // recognises the stamp when it is the first item that contains "=".
      builder.append(TIME_STAMP_TOKEN).append("=").append(currentTime).append(SERIALIZATION_DELIMITER);
      for (String name : map.values()) {
        Double[] values = m_bigSippers.get(name);
        if (values != null && values.length > 0) {
          builder.append(name).append("=");
          for (int i = 0; i < values.length; i++) {
            if (i > 0) {
              builder.append(DATA_DELIMITER);
            }
            // Each value is written with two decimals through doubleToString, which writes 0.00
            // for null.
            builder.append(doubleToString(values[i]));
          }
          builder.append(SERIALIZATION_DELIMITER);
        }
      }
      // Update our stamp
      m_timeStamp = currentTime;
      // Set the built up string as the prefs item
      AppPreferences.setStringPreference(mContext, "PREF_BIG_SIPPERS", builder.toString());
    }

    // Returns a map of the big sippers keyed by their summed power (at most maxEntries, or 1000 when negative)
    private static TreeMap	<Double, String> getBigSippersPrim(int maxEntries, boolean doSetPrims) {
      // A negative limit means "effectively all" and is capped at 1000 entries.
      if (maxEntries < 0) { maxEntries = 1000; }
      // Only updateView passes true. The shared view totals are reset here and rebuilt from every
      // stored entry, before any trimming to maxEntries.
      if (doSetPrims) { m_viewTotalPower = 0.0; m_viewMaxPower = 0.0; }
      TreeMap<Double, String> viewSippers = new TreeMap<Double, String>(Collections.reverseOrder());
      // Add all the entries, then keep only the biggest ones that fit
      if (m_bigSippers != null) {
        for (Map.Entry<String, Double[]> sipper : m_bigSippers.entrySet()) {
          Double[] values = sipper.getValue();
          double sum = 0.0;
          for (Double value : values) {
            if (value == null) { value = 0.0; }
            sum += value.doubleValue();
          }
          // Save to view totals if asked to
          if (doSetPrims) {
            m_viewTotalPower += sum;
            if (sum > m_viewMaxPower) {
              m_viewMaxPower = sum;
            }
          }
          // Entries are keyed by their summed power, so two entries with equal sums share one key
          // and only the last name put remains.
          viewSippers.put(sum, sipper.getKey());
        }
        // The map is in descending order, so pollLastEntry removes the smallest sums until
        // maxEntries are left.
        while (viewSippers.size() > maxEntries) {
          viewSippers.pollLastEntry();
        }
      }
      return viewSippers;
    }

    // Loads the statistics from shared prefs and populates our array
    synchronized public static void load () {
      String prefData = AppPreferences.getStringPreference(mContext, "PREF_BIG_SIPPERS");
      // The delimiter is quoted with \Q...\E because "+-+" starts with a regex quantifier and
      // would not compile as a pattern. String.split also drops the trailing empty item left after
      // the last delimiter.
      String[] prefItems = prefData.split("\\Q" + SERIALIZATION_DELIMITER + "\\E");
      HashMap<String, Double[]> bigSippers = new HashMap<String, Double[]>();
      long timeStamp = 0;
      // Iterate through the prefs string and extract the values stored
      int i = 0;
      for (String item : prefItems) {
        int pos = item.indexOf("=");
        // Items with no "=" or an empty name are skipped and do not advance i.
        if (pos > 0) {
          // Only the first item with a name can be the stamp. Any other item, including a first
          // item with a different name, is stored as a named entry.
          if (i == 0 && item.substring(0, pos).equalsIgnoreCase(TIME_STAMP_TOKEN)) {
            try {
              timeStamp = Long.parseLong(item.substring(pos + 1, item.length()));
            } catch (Exception e) {}
          } else {
            bigSippers.put(item.substring(0, pos), extractDoubles(item.substring(pos + 1, item.length())));
          }
          i += 1;
        }
      }
      m_bigSippers = bigSippers;
      m_timeStamp = timeStamp;
      // Update view totals
      updateView();
    }

    // Add the incoming sippers to the stored totals and persist them
    synchronized static public void save (List<BatterySipper> sipperList) {
      // Assign all the incoming values
      for (BatterySipper sipper : sipperList) {
        if (sipper.getDrainType() != BatterySipper.DrainType.MISC) {
          save(sipper.getName(), sipper.getPower());
        }
      }
      // Write the biggest entries to the prefs
      flushData();
      // Update view totals
      updateView();
    }

    // Detects changes in the stats since the last access (useful for forcing a refresh)
    synchronized static boolean statsChanged() {
      // Check for a new time stamp exceeding the last timestamp requested
      boolean statsUpdated = m_timeStamp == 0 || m_timeStampRequested < m_timeStamp;
      m_timeStampRequested = m_timeStamp;
      return statsUpdated;
    }

    // Refresh the view totals
    private static void updateView() {
      getBigSippersPrim(-1, true);
    }

    // Accessor for the max power in the view
    synchronized static public double viewMaxPower() { return m_viewMaxPower; }

    // Gets the top 12 items plus any others that aren't negligible
    synchronized static public TreeMap<Double, String> viewSippers() {
      TreeMap<Double, String> viewSippers = getBigSippersPrim(-1, false);
      int entryCountLimit = 12;
      Iterator<Map.Entry<Double, String>> iter = viewSippers.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<Double, String> entry = iter.next();
        // The pre-decrement runs on every entry because it is the left operand of &&, so the first
        // 12 entries are always kept. Later entries are dropped only when they are below 0.005% of
        // the view total. For example, with a total of 10000, an entry of 0.4 gives 0.00004 and is
        // removed. With a zero total the quotient is NaN or Infinity, the comparison is false, and
        // nothing is removed.
        if (--entryCountLimit < 0 && entry.getKey() / m_viewTotalPower < .00005) {
          iter.remove();
        }
      }
      return viewSippers;
    }

    // Gets all the items above the usefulness threshold
    synchronized static public TreeMap<Double, String> viewSippersAboveThreshold() {
      TreeMap<Double, String> viewSippers = getBigSippersPrim(-1, false);
      Iterator<Map.Entry<Double, String>> iter = viewSippers.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<Double, String> entry = iter.next();
        double pctPowerEntry = entry.getKey() / m_viewTotalPower;
        if (pctPowerEntry < .005) { // 0.5% threshold of being useful!
          iter.remove();
          continue;
        }
      }
      return viewSippers;
    }

    // Gets the total power of the view
    synchronized static double viewTotalPower() { return m_viewTotalPower; }

    // Wipe out shared preferences
    private static void wipe () {
      // Clear the value
      AppPreferences.removePreference(mContext, "PREF_BIG_SIPPERS");
    }

    // Adds a value to today's slot of the named entry (kept in memory until flushed)
    private static void save (String name, Double value) {
      // Don't do anything with bad data
      if (name == null || value == null || value < 0) {
        return;
      }
      // Get the existing Double[] array, or create a zeroed one
      Double[] values = m_bigSippers.get(name);
      if (values == null || values.length < 1) {
        values = new Double[MAX_DAYS_TO_STORE];
        for (int i = 0; i < MAX_DAYS_TO_STORE; i++) {
          values[i] = 0.0;
        }
      }
      int lastIndex = values.length - 1;
      // The last slot is today's. Repeated saves on the same day add to it rather than replace it.
      double newValue = values[lastIndex] + value;
      values[lastIndex] = newValue;
      m_bigSippers.put(name, values);
    }
  }
}
