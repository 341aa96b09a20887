package com.obdator.security.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/** Loads an image file scaled to a given width, decoding no more pixels than that needs. */
public class BitmapScaler
{
	private final Bitmap m_scaled;

	public BitmapScaler(Context context, File file, int width)
	{
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

		Bitmap scaled = null;
		if (bounds.outWidth > 0 && width > 0)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			int sample = 1;
			while (bounds.outWidth / (sample * 2) >= width)
			{
				sample *= 2;
			}
			options.inSampleSize = sample;
			Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			if (decoded != null)
			{
				int height = Math.max(1, decoded.getHeight() * width / decoded.getWidth());
				scaled = (decoded.getWidth() == width) ? decoded : Bitmap.createScaledBitmap(decoded, width, height, true);
			}
		}
		m_scaled = scaled;
	}

	public Bitmap getScaled()
	{
		return m_scaled;
	}
}
