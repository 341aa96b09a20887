package com.obdator.engine.scan;

import android.content.Context;

import com.obdator.security.antivirus.AvDetection;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of detections kept as a JSON array in a file of the app's files folder
 * (the last scan's matches, the ignore lists, the quarantine list).
 */
public class DetectionStore
{
	private final String m_fileName;

	public DetectionStore(String fileName)
	{
		m_fileName = fileName;
	}

	private File file(Context context)
	{
		return new File(context.getFilesDir(), m_fileName);
	}

	public synchronized List<AvDetection> load(Context context)
	{
		List<AvDetection> list = new ArrayList<>();
		File f = file(context);
		if (!f.exists())
			return list;
		try (FileInputStream in = new FileInputStream(f))
		{
			byte[] bytes = new byte[(int) f.length()];
			int off = 0, n;
			while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0)
				off += n;
			JSONArray array = new JSONArray(new String(bytes, 0, off, StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++)
				list.add(AvDetection.fromJson(array.getJSONObject(i)));
		}
		catch (IOException | JSONException e)
		{
			// unreadable list: treat as empty
		}
		return list;
	}

	public synchronized void save(Context context, List<AvDetection> detections)
	{
		JSONArray array = new JSONArray();
		File tmp = new File(file(context).getPath() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(tmp))
		{
			for (AvDetection d : detections)
				array.put(d.toJson());
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException | JSONException e)
		{
			// nothing saved
			tmp.delete();
			return;
		}
		if (!tmp.renameTo(file(context)))
			tmp.delete();
	}

	public synchronized AvDetection find(Context context, String id)
	{
		for (AvDetection d : load(context))
		{
			if (d.getId().equals(id))
				return d;
		}
		return null;
	}

	public synchronized boolean contains(Context context, String id)
	{
		return find(context, id) != null;
	}

	public synchronized void add(Context context, AvDetection detection)
	{
		List<AvDetection> list = load(context);
		for (int i = list.size() - 1; i >= 0; i--)
		{
			if (list.get(i).getId().equals(detection.getId()))
				list.remove(i);
		}
		list.add(detection);
		save(context, list);
	}

	public synchronized boolean remove(Context context, String id)
	{
		List<AvDetection> list = load(context);
		boolean removed = false;
		for (int i = list.size() - 1; i >= 0; i--)
		{
			if (list.get(i).getId().equals(id))
			{
				list.remove(i);
				removed = true;
			}
		}
		if (removed)
			save(context, list);
		return removed;
	}

	public synchronized void clear(Context context)
	{
		file(context).delete();
	}
}
