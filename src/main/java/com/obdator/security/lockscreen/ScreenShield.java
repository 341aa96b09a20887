package com.obdator.security.lockscreen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.Date;

public class ScreenShield
{
	private static final int ScreenBlankTime = 15000;

	private boolean locked = false;
	private volatile boolean stopLock = false;
	
	private static ScreenShield instance = null;
	
	private ScreenShield()
	{
		
	}
	
	public static ScreenShield getInstance()
	{
		if (instance == null)
			instance = new ScreenShield();
		return instance;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		reveal();
		super.finalize();
	}

	public void hide(final Context ctx)
	{
		if (locked)
			return;
		locked = true;

		stopLock = false;
		
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				ViewGroup sb = new ScreenBlock(ctx);
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
						PixelFormat.OPAQUE);

				lp.gravity = Gravity.END | Gravity.TOP;
				lp.setTitle("Load Average");
				WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
				wm.addView(sb, lp);

				long time = System.currentTimeMillis();
				long exitTime = time + ScreenBlankTime;

				do
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
					}
					if (stopLock)
						break;
					time = new Date().getTime();
				}
				while (time < exitTime);

				sb.setVisibility(View.GONE);
				locked = false;
			}
		});
		
		Handler handler = new Handler();
		handler.post(thread);
	}
	
	public void reveal()
	{
		stopLock = true;
	}
}
