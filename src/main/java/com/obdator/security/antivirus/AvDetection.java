/*
 * Describes one detection and converts it to and from a JSON object, so detections can be stored
 * and rebuilt. The id is the package name for an app and the file path otherwise, and the
 * quarantine path is the only field with a setter. fromJson runs the constructor first, which
 * derives a default id, then overrides the id and quarantine path with whatever the object stored.
 */
package com.obdator.security.antivirus;

import com.obdator.engine.scan.DefinitionCategoryEnum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One threat found by a scan or a shield: an installed app (id = package name) or a file (id = its path).
 */
public class AvDetection
{
	private String m_id;
	private boolean m_isApp;
	private String m_packageName;
	private String m_displayName;
	private String m_threatName;
	private DefinitionCategoryEnum m_category = DefinitionCategoryEnum.Unclassified;
	private String m_filePath;
	private String m_quarantinePath;

	public AvDetection(boolean isApp, String packageName, String displayName, String threatName,
			DefinitionCategoryEnum category, String filePath)
	{
		m_isApp = isApp;
		m_packageName = packageName;
		m_displayName = displayName;
		m_threatName = threatName;
		m_category = category;
		m_filePath = filePath;
		// For example, isApp true with package a.b gives a.b as the id, while isApp false uses the
		// file path instead.
		m_id = isApp ? packageName : filePath;
	}

	/**
	 * Returns the stored category as is.
	 */
	public DefinitionCategoryEnum convertShiftCategoryToDefinitionCategoryEnum()
	{
		return m_category;
	}

	public String getFilePaths()
	{
		return m_filePath;
	}

	public String getId() { return m_id; }
	public boolean isApp() { return m_isApp; }
	public String getPackageName() { return m_packageName; }
	public String getDisplayName() { return m_displayName; }
	public String getThreatName() { return m_threatName; }
	public boolean isPua() { return m_category.isPua(); }
	public String getQuarantinePath() { return m_quarantinePath; }
	public void setQuarantinePath(String path) { m_quarantinePath = path; }

	public JSONObject toJson() throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("id", m_id);
		o.put("app", m_isApp);
		o.put("package", m_packageName);
		o.put("name", m_displayName);
		o.put("threat", m_threatName);
		// Written by enum constant name; fromJson maps it back through fromName, passing an empty
		// string when the key is missing.
		o.put("category", m_category.name());
		o.put("path", m_filePath);
		o.put("quarantine", m_quarantinePath);
		return o;
	}

	public static AvDetection fromJson(JSONObject o)
	{
		AvDetection d = new AvDetection(o.optBoolean("app"), o.optString("package", null), o.optString("name", null),
				o.optString("threat", null), DefinitionCategoryEnum.fromName(o.optString("category", "")), o.optString("path", null));
		// Keeps the id the constructor derived when the object has no "id" key.
		d.m_id = o.optString("id", d.m_id);
		d.m_quarantinePath = o.optString("quarantine", null);
		return d;
	}
}
