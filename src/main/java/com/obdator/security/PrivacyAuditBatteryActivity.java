/*
 * Shows the device's battery readings and a list of battery consumers, each with its share of the
 * total drain. The activity registers as the BatteryState delegate while resumed and unregisters
 * on pause. Each stateChanged call first puts the screen into an "updating" state. A worker thread
 * then reads consumers and total power from BatteryStats and wraps each consumer in
 * localSipperClass, which resolves a label through the static PackageManager set in onCreate. The
 * result is posted back to refreshUI on the UI thread, which binds an EfficientAdapter and later
 * stretches the list to the height of all its rows. showCurrentUsageStats follows the same
 * two-phase path for a dialog through refreshDialog.
 */
package com.obdator.security;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class PrivacyAuditBatteryActivity
	extends BaseActivity
	implements BatteryState.BatteryWatcherDelegate
{
	private TextView						m_statsText;

	/**
	 * Static, so it is shared by every instance; it is written in onCreate and read by
	 * localSipperClass constructors that run on worker threads.
	 */
	private static PackageManager			m_packageManager;

	/**
	 * A battery consumer, with its package name resolved to an application label where possible.
	 */
	private class localSipperClass
	{
		private String mName;
		private final double mDrain;

		public localSipperClass(final String name, final Double drain)
		{
			try
			{
				// Any exception, including an unknown package or a manager not yet set, falls
				// through to the raw package name below.
				mName = PrivacyAuditBatteryActivity.m_packageManager.getApplicationLabel(PrivacyAuditBatteryActivity.m_packageManager.getApplicationInfo(name, 0)).toString();
			}
			catch (Exception ex)
			{
				mName = name;
			}

			// An empty label also falls back to the raw name, so a row never shows blank text.
			if (mName.length() < 1)
				mName = name;

			// A null drain counts as zero, which later hides the row's bar.
			mDrain = ((drain == null) ? 0 : drain.doubleValue());
		}

		private String getName()					{ return mName; }

		/**
		 * The cast truncates toward zero; for example, a drain of 12.7 against 50 gives 1270 / 50
		 * = 25.4, so the result is 25.
		 */
		private int getPercentOfMaxInt(final double max)
		{
			int iVal = (int)(((mDrain * 100) / max));

			return iVal;
		}

		/**
		 * Uses the default locale, so a drain of 12.7 out of 50 reads "25.40%" or "25,40%"
		 * depending on the device.
		 */
		private String getPercentOfTotalStr(final double total)
		{
			double dVal = ((mDrain * 100) / total);

			return String.format("%.2f", dVal) + "%";
		}
	}

	/**
	 * Read-only binding of consumers to rows; the total drain is fixed when the adapter is built,
	 * and a new adapter is made on each refresh.
	 */
	private class EfficientAdapter
		extends BaseAdapter
	{
		private ArrayList<localSipperClass>		m_sipperList	= null;
		private double							m_totalDrain	= 0.0;

		public EfficientAdapter(final ArrayList<localSipperClass> sipperList, final double totalDrain)
		{
			m_sipperList = sipperList;

			m_totalDrain = totalDrain;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Every row is disabled, so no row in the list can be clicked or selected.
			return false;
		}

		public int getCount()
		{
			// A null list yields an empty adapter rather than an exception.
			return ((m_sipperList == null) ? 0 : m_sipperList.size());
		}

		/**
		 * Returns the position itself rather than the sipper at that position.
		 */
		public Object getItem(int position)
		{
			return position;
		}

		/**
		 * Get the row id associated with the specified position in the list.
		 *
		 * @param position
		 *            The position of the item within the adapter's data set whose
		 *            row id we want.
		 * @return The id of the item at the specified position.
		 */
		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			// Only a fresh row is inflated and looked up; a recycled row reuses the holder stored
			// in its tag, which avoids findViewById on every bind.
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.privacy_audit_batlist_item, null);

				holder = new ViewHolder();

				holder.sipperName		= (TextView)convertView.findViewById(R.id.sipper_name);
				holder.sipperPercent	= (TextView)convertView.findViewById(R.id.sipper_percentOfMax);
				holder.sipperBar		= (ProgressBar)convertView.findViewById(R.id.sipper_bar);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			try
			{
				holder.sipperName.setText(((localSipperClass)m_sipperList.get(position)).getName());

				holder.sipperPercent.setText( ((localSipperClass)m_sipperList.get(position)).getPercentOfTotalStr((m_totalDrain)));

				// Passing the total here makes the bar show the share of total drain, the same
				// figure as the percent text.
				final int pog = ((localSipperClass)m_sipperList.get(position)).getPercentOfMaxInt(m_totalDrain);
				// Both branches set visibility because a recycled row may still carry the state of
				// the row it showed before.
				if (pog > 0)
				{
					holder.sipperBar.setVisibility(View.VISIBLE);
					holder.sipperBar.setProgress(pog);
				}
				else
					holder.sipperBar.setVisibility(View.GONE);
			}
			catch (Exception ex)
			{
			}

			return convertView;
		}

		private class ViewHolder
		{
			TextView		sipperName;
			ProgressBar		sipperBar;
			TextView		sipperPercent;
		}
	}

	@Override
	protected void onPause()
	{
		// Clearing the delegate before pausing stops battery callbacks from reaching an activity
		// that is no longer in the foreground.
		BatteryState.setDelegate(null);

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Registering only after super.onResume ensures the views are ready when the first
		// callback arrives.
		BatteryState.setDelegate(this);
	}

	@Override
	public void stateChanged()
	{
		// Hides the list and shows the updating text at once, so stale rows are not left on screen
		// while the worker runs.
		refreshUI(true, null, 0.0);

		// Gather the battery consumers off the UI thread, then show them.
		new Thread()
		{
			@Override
			public void run()
			{
				ArrayList<localSipperClass>	slist;

				TreeMap<Double, String> sippers = BatteryStats.getStats_Sippers();

				if (sippers != null)
				{
					slist = new ArrayList<localSipperClass>(sippers.size());

					// One row per map entry, in the map's own iteration order, with the map's key
					// used as the drain.
					for (Map.Entry<Double, String> pairs : sippers.entrySet())
						slist.add( new localSipperClass(pairs.getValue(), pairs.getKey()) );
				}
				else
					slist = new ArrayList<localSipperClass>(0);

				final ArrayList<localSipperClass> sipperList = slist;

				final double totalDrain = BatteryStats.getStats_TotalPower();

				// The views may only be touched on the UI thread, so the finished list is handed
				// back through runOnUiThread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						refreshUI(false, sipperList, totalDrain);
					}
				});

			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Initialize the layout used for this screen.
		setContentView(R.layout.privacy_audit_battery);

		// Configure the bread crumbs.
		setupBreadCrumbs();

		// Configure the button bar.
		setupButtonBar();

		// Configure the status bar.
		setupStatusBar();

		// Hidden here; the stats line below stays in use as the list subtitle.
		findViewById(R.id.privacyAuditBatteryStats).setVisibility(View.GONE);
		m_statsText = (TextView)findViewById(R.id.privacyAuditBatteryStatsText);

		// Remember the PackageManager.
		m_packageManager = getPackageManager();
	}

	/**
	 * Configure the contents of the bread crumbs.
	 */
	private void setupBreadCrumbs()
	{
		CustomLayouts.BreadCrumbs bc =  (CustomLayouts.BreadCrumbs)findViewById(R.id.topBand);
		bc.setParameters(R.string.battery_monitor_title, R.drawable.ic_menu_back,
			createActivityFinishListener());
	}

	/**
	 * Configure the contents of the button bar.
	 */
	private void setupButtonBar()
	{
		CustomLayouts.ButtonBar bb = (CustomLayouts.ButtonBar)findViewById(R.id.buttonBar);
		// Slots 1 to 3 get a zero resource and no listener; only slot 4 gets text and a listener.
		bb.setParameters(1, 0, null);
		bb.setParameters(2, 0, null);
		bb.setParameters(3, 0, null);
		bb.setParameters(
			4, R.string.help,
			createHowDoesThisWorkAgainListener(
				this, R.string.privacy_audit_batterymonitor_help_title, R.string.privacy_audit_batterymonitor_help_text));
	}

	/**
	 * Configure the contents of the status band.
	 */
	private void setupStatusBar()
	{
		CustomLayouts.StatusBand sb = (CustomLayouts.StatusBand)findViewById(R.id.statusBand);
		sb.setParameters(R.drawable.statusinfo, R.string.battery_monitor, R.string.battery_monitor_status_description);
	}

	/**
	 * Works on a given dialog view instead of the activity, so it can fill a view that is not yet
	 * attached.
	 */
	private void refreshDialog(final View view, final boolean pretendWeAreUpdating,
		final ArrayList<localSipperClass> sipperListp, final double totalDrainp)
	{
		final TextView			statsText	= (TextView)view.findViewById(R.id.privacyAuditBatteryStatsText);
		final ListView			sipperList	= (ListView)view.findViewById(R.id.SipperListView);

		if (pretendWeAreUpdating)
		{
			sipperList.setAdapter(null);
			sipperList.setVisibility(View.GONE);

			statsText.setText(R.string.privacy_audit_battery_stats_updating);
		}
		else
		{
			// Passing false here reads the stats without the forced calculation that
			// showCurrentUsageStats requests with true.
			BatteryStats.CurrentStats cStats = BatteryStats.CurrentStats.getInstance(false);

			// The on-battery flag picks which format string is used; both receive the same
			// duration and total charge values.
			if (cStats.getOnBattery())
				statsText.setText(
					getResources().getString(
						R.string.battery_fmt_running_on_battery,
						cStats.getMilliseconds(),
						cStats.getTotalPower_uAh()));
			else
				statsText.setText(getResources().getString(R.string.battery_fmt_not_running_on_battery,
					cStats.getMilliseconds(),
					cStats.getTotalPower_uAh()));

			sipperList.setVisibility(View.VISIBLE);
			sipperList.setAdapter(new EfficientAdapter(sipperListp, totalDrainp));
		}
	}

	private void refreshUI(final boolean pretendWeAreUpdating,
						   final ArrayList<localSipperClass> sipperListp, final double totalDrainp)
	{
		// When no battery is present, all six fields show the same "no battery" string.
		if (BatteryState.isBatteryPresent())
		{
			((TextView)findViewById(R.id.batteryMonitorCharge)).setText(BatteryState.getLevel());
			((TextView)findViewById(R.id.batteryMonitorHealth)).setText(BatteryState.getHealth());
			((TextView)findViewById(R.id.batteryMonitorStatus)).setText(BatteryState.getStatus());
			((TextView)findViewById(R.id.batteryMonitorTemperature)).setText(BatteryState.getTemperature());
			((TextView)findViewById(R.id.batteryMonitorType)).setText(BatteryState.getTechnology());
			((TextView)findViewById(R.id.batteryMonitorVoltage)).setText(BatteryState.getVoltage());
		}
		else
		{
			((TextView)findViewById(R.id.batteryMonitorCharge)).setText(R.string.battery_monitor_no_battery);
			((TextView)findViewById(R.id.batteryMonitorHealth)).setText(R.string.battery_monitor_no_battery);
			((TextView)findViewById(R.id.batteryMonitorStatus)).setText(R.string.battery_monitor_no_battery);
			((TextView)findViewById(R.id.batteryMonitorTemperature)).setText(R.string.battery_monitor_no_battery);
			((TextView)findViewById(R.id.batteryMonitorType)).setText(R.string.battery_monitor_no_battery);
			((TextView)findViewById(R.id.batteryMonitorVoltage)).setText(R.string.battery_monitor_no_battery);
		}

		final ListView sipperList = (ListView)findViewById(R.id.SipperListView);

		if (pretendWeAreUpdating)
		{
			sipperList.setAdapter(null);
			sipperList.setVisibility(View.GONE);

			m_statsText.setText(R.string.privacy_audit_battery_stats_updating);
		}
		else
		{
			// The subtitle replaces the updating text only once real data is bound.
			m_statsText.setText(R.string.privacy_audit_battery_stats_subtitle);

			sipperList.setVisibility(View.VISIBLE);
			sipperList.setAdapter(new EfficientAdapter(sipperListp, totalDrainp));
			sipperList.post(new Runnable() // once the list, just shown, is laid out, so the rows are measured at its width
			{
				@Override
				public void run()
				{
					resizeListAndFlingToTop(sipperList);
				}
			});
		}

	}

	/**
	 * Sizes the list to the full height of its rows, so it can sit inside the scroll view.
	 */
	private void resizeListAndFlingToTop(ListView list)
	{
		ListAdapter listAdapter = list.getAdapter();

		if (listAdapter != null)
		{
			// Rows are measured no wider than the list, with unlimited height, so wrapped text
			// gives each row its true height.
			int desiredWidth	= View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.AT_MOST);
			int totalHeight		= 0;
			View view			= null;

			for (int i = 0; i < listAdapter.getCount(); i++)
			{
				view = listAdapter.getView(i, null, list);
				view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
				totalHeight += view.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = list.getLayoutParams();
			// Adds one divider per gap between rows; for example, three rows of 48 px with a 1 px
			// divider give 144 + 2 = 146.
			params.height = totalHeight + (list.getDividerHeight() * (listAdapter.getCount() - 1));

			list.setLayoutParams(params);
			list.requestLayout();

			ScrollView sv =  (ScrollView)findViewById(R.id.privacyAuditBatteryScrollView);
			// Starts a fling of the enclosing scroll view with a vertical velocity of 100 after
			// the resize.
			sv.fling(100);
		}
	}

	private void showCurrentUsageStats()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();

		final View view = inflater.inflate(R.layout.privacy_audit_battery_dialog, null);
		// The dialog first opens in its updating state and is filled in later by the worker
		// thread.
		refreshDialog(view, true, null, 0);

		// force calculations if we haven't previously, might take some time
		new Thread()
		{
			@Override
			public void run()
			{
				ArrayList<localSipperClass>	slist;

				BatteryStats.CurrentStats cStats = BatteryStats.CurrentStats.getInstance(true);
				TreeMap<Double, String> sippers = cStats.viewSippers();
				if (sippers == null)
					slist = new ArrayList<localSipperClass>(0);
				else
				{
					slist = new ArrayList<localSipperClass>(sippers.size());

					for (Map.Entry<Double, String> pairs : sippers.entrySet())
						slist.add( new localSipperClass(pairs.getValue(), pairs.getKey()) );
				}

				final ArrayList<localSipperClass>	sipperList = slist;
				final double						totalDrain = cStats.getTotalPower();

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						refreshDialog(view, false, sipperList, totalDrain);
					}
				});
			}
		}.start();

		builder.setView(view);
		builder.setTitle(R.string.privacy_audit_battery_info);
		builder.setPositiveButton(R.string.ok, null);
		// The dialog is shown straight away, so the user sees the updating text while the worker
		// computes the stats.
		builder.show();
	}
}
