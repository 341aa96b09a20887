package com.obdator.security;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

// Base activity class with common methods
public abstract class CommonBaseActivity extends Activity
{
	/**
	 * Request code for account creation; a cancelled result with this code finishes the activity
	 * in onActivityResult.
	 */
	static final int INITIAL_ACCOUNT_CREATION = 0;

    protected static final String TAG = "WebrootSecurity";
    
	/**
	 * Every activity gets its own handler; its messages are run through WrHandler, which drops a
	 * BadTokenException instead of letting it escape.
	 */
	private final Handler m_handler = new WrHandler();

	/**
	 * Static, so the uninstalling flag is shared by every activity in the process, not kept per
	 * instance.
	 */
	private static boolean m_uninstalling = false;

	protected ViewGroup mainView = null;		// reference to the root view

	/**
	 * Create a click listener that finishes this activity.
	 * 
	 * @return the click listener
	 */
	protected OnClickListener createActivityFinishListener()
	{
		return new ActivityFinishListener();
	}
	
	/**
	 * Create a click listener that starts a new activity when clicked.
	 *
	 * @param clazz the activity to start
	 *
	 * @return the click listener
	 */
	protected OnClickListener createActivityStartListener( Class<? extends CommonBaseActivity> clazz )
	{
		return new ActivityStartListener( clazz );
	}

	/**
	 * Creates a {@link OnClickListener} that displays the help at the specified sub-page.
	 *
	 * @param anchor the sub-page to display
	 *
	 * @return the help click listener
	 */
	protected OnClickListener createHelpListener( String anchor )
	{
		return new HelpListener( anchor );
	}
	
	/**
	 * Creates a {@link OnClickListener} displaying an EULA-style page
	 * 
	 * @param parent the parent activity of what you're trying to display
	 * @param titleId the title
	 * @param textId the text to display
	 * @return the onClick listener
	 */
	protected OnClickListener createHowDoesThisWorkAgainListener( Activity parent, int titleId, int textId )
	{
		return new HowDoesThisWorkAgainListener( parent, titleId, textId );
	}
	
	/**
	 * Create a listener to open the menu.
	 * @return the click listener
	 */
	protected OnClickListener createOverflowMenuClickListener()
	{
		return new OverflowMenuClickListener();
	}

	/**
	 * Return an {@link Handler} for the activity.
	 *
	 * @return the handler
	 */
	public Handler getHandler()
	{
		return m_handler;
	}

	/**
	 * Check that the screen is a real "XLarge" (i.e. tablet size) screen.
	 * 
	 * @param context the context used to read the display
	 * @return true if it is
	 */
	public static boolean IsXLargeDisplay( Context context )
	{		
		Display display = ((WindowManager)context.getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
    	display.getMetrics( dm );
    	int width = dm.widthPixels;
    	int height = dm.heightPixels;
    	// The smaller side is used so the result is the same in portrait and landscape.
    	int realMinDim = (width > height) ? height : width;

    	// A screen whose smaller side is at least 720 pixels and whose density
    	// is under 2 is treated as a tablet; the XLarge resource flag is
    	// checked as well.
    	return ( ( realMinDim >= 720 && dm.density < 2) || context.getResources().getBoolean( R.bool.OnXLargeScreen ) );
	}

	/**
	 * Get the computed body width for 'X large' screens: 500 pixels when the smaller side of the
	 *  screen is at least 720 pixels and the density is under 2, otherwise three quarters of the
	 *  smaller side.
	 *   
	 * @param context the context used to read the display
	 * @return the body width in pixels
	 */
	public static int getXLargeWidth( Context context )
	{
		Display display = ((WindowManager)context.getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
    	display.getMetrics( dm );
    	int width = dm.widthPixels;
    	int height = dm.heightPixels;
    	int realMinDim = (width > height) ? height : width;
		int newWidth = 500;

    	// Example: 1080x1920 at density 3 gives 1080 * 0.75 = 810; 800x1280 at density 1.5 keeps
    	// 500.
    	if (realMinDim < 720 || dm.density >= 2)
    		newWidth = (int)(realMinDim * .75);

		return newWidth;
	}
	
    //Null out the backgrounds and ImageView drawables of the view tree
    private void nullViewDrawablesRecursive(View view) {
        if(view != null) {
            try {
                // Leaf views fail this cast with a ClassCastException, which ends the recursion
                // for them; children are cleared before their parent.
                ViewGroup viewGroup = (ViewGroup) view;
                int childCount = viewGroup.getChildCount();
                for (int index = 0; index < childCount; index++) {
                    nullViewDrawablesRecursive(viewGroup.getChildAt(index));
                }
            } catch (Exception e) {
            } // no children, who cares


            try {
                view.setBackground(null);
            } catch (Exception e) {
            } // not a background view

            // Only ImageViews pass this cast; for other views the exception is swallowed.
            try {
                ((ImageView)view).setImageDrawable(null);
            } catch (Exception e) {
            } // not an image
        }
    }

	/**
	 * Only BadTokenException is caught; any other exception from a message still propagates.
	 */
	private static class WrHandler extends Handler
	{	
		@Override
		public void dispatchMessage( Message msg ) 
		{
			try
			{
				super.dispatchMessage( msg );
			}
			catch( WindowManager.BadTokenException bte )
			{
				// the window the message targets is no longer valid
				Log.e( "BadTokenException ", bte );
			}
		}
	}

	/**
	 * Check to find out if the app is currently being uninstalled.
	 * 
	 * @return false normally, true if the user has used the uninstall method
	 */
	protected static boolean getUninstalling()
	{
		return m_uninstalling;
	}
	
	/**
	 * Set the flag stating that the app is being uninstalled
	 * 
	 * @param disabled true if the app is being uninstalled
	 */
	protected static void setUninstalling( boolean disabled )
	{
		m_uninstalling = disabled;
	}

	/** 
	 * Anchor the window of the given activity to the horizontal center of the screen.
	 * 
	 * @param activity The activity whose window is anchored
	 */
	public static void anchorFloatingWindow( Activity activity )
	{
		Window window = activity.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.gravity = Gravity.CENTER_HORIZONTAL;
		window.setAttributes( wl );
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// If the user cancels the account creation, then finish this activity
		if( ( INITIAL_ACCOUNT_CREATION == requestCode ) && ( RESULT_CANCELED == resultCode ) )
			finish();

		// The listener field is static, so only the most recently registered listener is notified
		// and then cleared.
		if( requestCode == ActivityStartListener.START_NEW_ACTIVITY && activityStartListener != null )
		{
			activityStartListener.onActivityResultReceived();
			activityStartListener = null;
		}
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Replaces the process-wide default handler every time any activity of this type is
		// created.
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(getApplicationContext()));
		// Forces a 32-bit window surface.
		getWindow().setFormat( PixelFormat.RGBA_8888 );

		// Ensure that GCM is registered.
		GcmReceiver.checkRegistration(this);
	}

	@Override
	protected void onDestroy()
	{
		nullViewDrawablesRecursive(mainView);
		mainView = null;
		super.onDestroy();

		// Drawables are released before the explicit collection request so the bitmaps they hold
		// can be reclaimed.
		System.gc();
	}
	@Override
	protected void onPause()
	{
		super.onPause();

		// Close the password dialog when the activity is paused.
		CheckPasswordAsyncTask.dismissPasswordDialog();
	}
	@SuppressLint("PrivateApi")
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// Work around the icon_menu_layout resource disappearing.
		int resId = 0;
		try
		{
			// Not read on Android 9+
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			{
				// Reads a private platform resource id by reflection; any failure leaves resId at
				// 0 and the check below is skipped.
				resId = Class.forName( "com.android.internal.R$layout" ).getField( "icon_menu_layout" ).getInt( null );

				Log.i( TAG, String.format( "onPrepareOptionsMenu: icon_menu_layout = 0x%08X", resId ) );
			}
		}
		catch( Exception e )
		{
			// Ignore errors.
		}

		try
		{
			// Resolving the id throws NotFoundException when the resource has gone, which is what
			// triggers the recovery below.
			if( resId > 0 )
			{
				TypedValue outValue = new TypedValue();
				getResources().getValue( resId, outValue, true );
			}

			return super.onPrepareOptionsMenu( menu );
		}
		catch( Resources.NotFoundException e )
		{
			Log.e( TAG, "Menu resource is gone: flipping the screen orientation to restore resources." );
			final Activity thisActivity = this;
			Handler handler = new Handler();

			// Runnable to change the orientation.
			Runnable orientationFlipper = new Runnable()
			{
				@Override
				public void run()
				{
					// Requesting the other orientation and then the current one forces a
					// configuration change and leaves the orientation locked to the current one.
					int current = getResources().getConfiguration().orientation;
					if( current == Configuration.ORIENTATION_PORTRAIT )
					{
						thisActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
						thisActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
					}
					else
					{
						thisActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
						thisActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
					}
				}
			};

			// Schedule orientation change after 1/10 second.
			handler.postDelayed( orientationFlipper, 100 );

			// The menu is not shown this time; it can be opened again after the orientation
			// change.
			return false;
		}
	}

	@Override
	public void openOptionsMenu()
	{
		Configuration config = getResources().getConfiguration();
		int origSize = config.screenLayout;
		
		// For sizes above LARGE, the shared Configuration is changed in place so the menu opens
		// with a LARGE layout.
		if( ( origSize & Configuration.SCREENLAYOUT_SIZE_MASK ) > Configuration.SCREENLAYOUT_SIZE_LARGE )
		{
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			// The original value, including its non-size bits, is restored right after the menu is
			// opened.
			config.screenLayout = origSize;
		}
		else
		{
			super.openOptionsMenu();
		}
	}

	/**
	 * Inflates the layout, keeps its root view and shows it.
	 *
	 * @param layoutResID the layout to inflate
	 */
	@Override
	public void setContentView( int layoutResID )
	{
		// The layout root must be a ViewGroup or this cast throws; with a null parent, the root's
		// own layout_ attributes are not applied.
		mainView = (ViewGroup) getLayoutInflater().inflate( layoutResID, null );
		setContentView( mainView );
	}

	/**
	 * Receives the result of a password check.
	 *
	 * @param state
	 *            the result of the check
	 * @param resultCode
	 *            the result code
	 */
	protected void checkPasswordResult( boolean state, int resultCode )
	{
		// For derived classes to implement as needed.
	}

	/**
	 * Returns true if the activity supports the options menu.
	 * @return true if the options menu is supported
	 */
	protected abstract boolean hasOptionsMenu();

	/**
	 * Static and shared by all instances; set on each click and cleared when a START_NEW_ACTIVITY
	 * result arrives.
	 */
	protected static ActivityStartListener activityStartListener;

	protected void registerActivityStartListener( ActivityStartListener listener )
	{
		activityStartListener = listener;
	}

	private class ActivityStartListener implements OnClickListener
	{
		/**
		 * Fallback that re-enables clicks even if no result ever comes back.
		 */
		private static final int DISABLE_TIMEOUT_IN_MILLIS = 5000;
		/**
		 * Request code matched in onActivityResult to re-enable the listener that started the
		 * activity.
		 */
		static final int START_NEW_ACTIVITY = 87144;
		private final Class<? extends CommonBaseActivity> m_class;
		private boolean mClickable = true;

		public ActivityStartListener( Class<? extends CommonBaseActivity> clazz )
		{
			m_class = clazz;
		}

		public void onActivityResultReceived()
		{
			mClickable = true;
		}

		public void onClick( View v )
		{
			// Ignores repeated clicks so a double tap does not start the same activity twice.
			if (mClickable) {
				mClickable = false;
				try {
					registerActivityStartListener(this);
					Intent activityIntent = new Intent(getApplicationContext(), m_class);
					startActivityForResult(activityIntent, START_NEW_ACTIVITY);
				} catch (Exception e) {
					Log.e(TAG, "Could not start activity as instructed", e);
				}

				// Runs even if starting the activity failed, so the button is enabled again after
				// 5 seconds at most.
				new Thread(() -> {
					try {
						Thread.sleep(DISABLE_TIMEOUT_IN_MILLIS);
						mClickable = true;
					} catch (Exception e) {
						mClickable = true;
					}
				}).start();
			}
		}
	}

	private class ActivityFinishListener implements OnClickListener
	{
		public void onClick( View v )
		{
			finish();
		}
	}

	private class OverflowMenuClickListener implements OnClickListener
	{
		public void onClick( View v )
		{
			openOptionsMenu();
		}
	}

	/**
	 * Click listener that shows a dialog with a title and a text in the eula layout.
	 * 
	 */
	private class HowDoesThisWorkAgainListener implements OnClickListener
	{
		private final int m_titleResource;
		private final int m_textResource;
		private final Activity m_activity;
		
		/**
		 * Default constructor
		 * @param parent The parent activity
		 * @param titleId The resource ID for the title
		 * @param textId The resource ID for the text box
		 */
		public HowDoesThisWorkAgainListener(Activity parent, int titleId, int textId)
		{
			m_titleResource = titleId;
			m_textResource = textId;
			m_activity = parent;
		}

		@Override
		public void onClick( View v )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( m_activity );
			builder.setTitle(m_titleResource);
			builder.setCancelable( true );
			// The empty handler works because an AlertDialog button dismisses the dialog by
			// default.
			builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
					}
				});
			LayoutInflater inflater = m_activity.getLayoutInflater();
			View layout = inflater.inflate(R.layout.eula, null);
			((TextView)layout.findViewById(R.id.eulaText)).setText(m_textResource);
			builder.setView( layout );
			AlertDialog subDialog = builder.create();
			subDialog.show();
		}
	}

	private class HelpListener implements OnClickListener
	{
		private final String m_url;

		public HelpListener( String url )
		{
			m_url = url;
		}

		public void onClick( View v )
		{
			Intent i = new Intent( Intent.ACTION_VIEW );
			// The anchor is appended to the help location as given, with no separator added.
			i.setData( Uri.parse( MobilePortal.getHelpLocation( CommonBaseActivity.this ) + m_url ) );

			try
			{
				startActivity( i );
			}
			catch( ActivityNotFoundException e )
			{
				// Shown when no app can handle ACTION_VIEW for the URI.
				Toast.makeText( CommonBaseActivity.this, R.string.error_browser_not_found, Toast.LENGTH_SHORT ).show();
			}
		}
	}
	
	/**
	 * Show help in the browser window
	 */
	protected void showHelp()
	{
		showHelp("");
	}

	/**
	 * Show the help page specified by the caller
	 * @param page the help sub-page
	 */
	protected void showHelp(final String page)
	{
		OnClickListener help = new HelpListener(page);
		// Safe to pass null; the listener never reads the view.
		help.onClick(null);
	}
}
