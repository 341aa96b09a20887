package com.obdator.engine.scan;

import android.content.Context;

import app.device.HashUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The definitions that ship with the app (asset av_definitions.txt): md5 digests of whole files, and test strings
 * (EICAR) that a small file begins with.
 */
public class Definitions
{
	public static final String ASSET = "av_definitions.txt";
	private static final int MAX_STRING_MATCH_FILE_SIZE = 128;

	public static class Definition
	{
		public final String threatName;
		public final DefinitionCategoryEnum category;

		Definition(String threatName, DefinitionCategoryEnum category)
		{
			this.threatName = threatName;
			this.category = category;
		}
	}

	private final Map<String, Definition> m_digests = new HashMap<>();
	private final List<String> m_strings = new ArrayList<>();
	private final List<Definition> m_stringDefinitions = new ArrayList<>();

	public Definitions(InputStream in) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
		String line;
		while ((line = reader.readLine()) != null)
		{
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			// the name and category are the last two fields; a test string may itself hold ';'
			int last = line.lastIndexOf(';');
			int middle = line.lastIndexOf(';', last - 1);
			if (middle < 0)
				continue;
			String key = line.substring(0, middle);
			Definition d = new Definition(line.substring(middle + 1, last), DefinitionCategoryEnum.fromName(line.substring(last + 1)));
			if (key.startsWith("string:"))
			{
				m_strings.add(key.substring("string:".length()));
				m_stringDefinitions.add(d);
			}
			else
			{
				m_digests.put(key.trim().toLowerCase(), d);
			}
		}
	}

	public static Definitions load(Context context) throws IOException
	{
		try (InputStream in = context.getAssets().open(ASSET))
		{
			return new Definitions(in);
		}
	}

	/** @return the definition the file matches, or null. */
	public Definition match(File file)
	{
		if (!file.isFile() || !file.canRead())
			return null;
		if (file.length() <= MAX_STRING_MATCH_FILE_SIZE)
		{
			byte[] head = new byte[(int) file.length()];
			try (FileInputStream in = new FileInputStream(file))
			{
				int off = 0, n;
				while (off < head.length && (n = in.read(head, off, head.length - off)) > 0)
					off += n;
				String text = new String(head, 0, off, StandardCharsets.ISO_8859_1);
				for (int i = 0; i < m_strings.size(); i++)
				{
					if (text.startsWith(m_strings.get(i)))
						return m_stringDefinitions.get(i);
				}
			}
			catch (IOException e)
			{
				return null;
			}
		}
		String md5 = HashUtil.md5File(file.getAbsolutePath());
		return md5 == null ? null : m_digests.get(md5);
	}
}
