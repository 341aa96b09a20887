/*
 * Holds one URL category's blocking rule (id, blocked flag, confidence threshold) and decides
 * whether a given threat score is blocked for it. Instances are built from explicit values or from
 * a JSON object with the keys category, blocked and confidence, and toJSON writes those same keys
 * back. A static compatibility flag, cached in memory and backed by an int preference, chooses
 * which comparison isBlocked uses.
 */
package com.obdator.security.browser;

import android.content.Context;

import com.obdator.security.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Category
{
    private int m_categoryId = 0;
    private int m_descriptionId = -1;
    private Boolean m_blocked = false;
    private int m_confidence = 50;

    private static final String PREF_SOTI_CM = "SOTI_CM";
    /**
     * -1 means the preference has not been read yet; after the first read or set it holds 0 or 1.
     */
    private static int m_sotiCompatibilityMode = -1;

    public Category(int descriptionId,
                    int categoryId,
                    Boolean blocked,
                    int confidence)
    {
        m_categoryId = categoryId;
        m_descriptionId = descriptionId;
        m_blocked = blocked;
        m_confidence = confidence;
    }

    public Category(JSONObject jsonObj)
    {
        fromJSON(jsonObj);
    }

    private static boolean getSotiCompatibilityMode(Context context)
    {
        // The preference is read only once per process; later changes reach this cache only
        // through setSotiCompatibilityMode.
        if (m_sotiCompatibilityMode < 0)
        {
            m_sotiCompatibilityMode = AppPreferencesSecureWeb.getIntPreference(context, PREF_SOTI_CM, 0);
        }
        return (m_sotiCompatibilityMode > 0);
    }

    protected static void setSotiCompatibilityMode(Context context, boolean sotiCompatibilityMode)
    {
        Log.i("Compatibility mode = " + (sotiCompatibilityMode ? "TRUE" : "FALSE"));
        // The cache is updated before saving, so later isBlocked calls in this process use the new
        // mode at once.
        m_sotiCompatibilityMode = sotiCompatibilityMode ? 1 : 0;
        AppPreferencesSecureWeb.setIntPreference(context, PREF_SOTI_CM, m_sotiCompatibilityMode);
    }

    public void fromJSON(JSONObject jsonObj)
    {
        if (jsonObj != null)
        {
            try
            {
                // If a key is missing, the fields read before it keep their new values and the
                // rest keep their defaults. For example, with no "confidence" key the category and
                // blocked values are read, and confidence stays 50.
                this.m_categoryId = jsonObj.getInt("category");
                this.m_blocked = jsonObj.getBoolean("blocked");
                this.m_confidence = jsonObj.getInt("confidence");
            }
            catch (JSONException ex)
            {
                Log.e("Category.fromJSON - JSONException: ", ex);
            }
        }
        // This runs even for a null or broken object, and an unknown id falls back to the
        // uncategorized description.
        this.m_descriptionId = CategoryList.getDescriptionId(this.m_categoryId);
    }

    public Boolean getBlocked()
    {
        return m_blocked;
    }

    public int getCategoryId()
    {
        return m_categoryId;
    }

    public int getConfidence()
    {
        return m_confidence;
    }

    int getDescriptionId()
    {
        return m_descriptionId;
    }

    public boolean isBlocked(Context context, int threatScore)
    {
        boolean blocked = false;
        // Example with blocked true and confidence 50: a score of 50 blocks in conventional mode
        // (50 <= 50) but not in compatibility mode (50 > 50 is false). If blocked is false,
        // nothing blocks in either mode.
        boolean sotiCompatibility = getSotiCompatibilityMode(context);
        if( sotiCompatibility )
        {
            // compatibility mode blocks when the score is above the confidence value
            blocked = getBlocked().booleanValue() && threatScore > getConfidence();
        }
        else
        {
            // conventional mode blocks when the score is at or below the confidence value
            blocked = getBlocked().booleanValue() && threatScore <= getConfidence();
        }

        return blocked;
    }

    public void setBlocked(Boolean blocked)
    {
        m_blocked = blocked;
    }

    public void setConfidence(int confidence)
    {
        m_confidence = confidence;
    }

    public JSONObject toJSON()
    {
        // Returns null if building the object fails.
        JSONObject jsonObj = null;

        try
        {
            jsonObj = new JSONObject();
            jsonObj.put("category", m_categoryId);
            jsonObj.put("blocked", m_blocked);
            jsonObj.put("confidence", m_confidence);
        }
        catch (JSONException ex)
        {
            Log.e("Category.toJSON - JSONException: ", ex);
            jsonObj = null;
        }

        return jsonObj;
    }

}
