/*
 * Holds one mobile portal alert: its index, on/off value, portal-assigned id, description,
 * critical flag and extra parameters, with each getter and setter synchronized on the instance.
 * fromJSON loads only value and alertId, and toJSON writes only those two fields back. An alert
 * counts as active once its id differs from -1.
 */
package com.obdator.security;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobilePortalAlert {
    private boolean m_value = false;
    private int m_alertIndex = -1;
    private int m_alertId = -1;
    private String m_description = null;
    private boolean m_alertCritical = false;
    private JSONArray m_additionalParams = null;

    /**
     * Index 0 is the only index that marks an alert critical here; other indices leave the flag
     * false until setAlertCritical is called.
     */
    public MobilePortalAlert( int newAlertIndex, boolean newAlertValue ) {
        m_value = newAlertValue;
        m_alertIndex = newAlertIndex;
        if ( m_alertIndex == 0 ) {
            m_alertCritical = true;
        }
    }

    /**
     * A null object changes nothing. If a key is missing, fields set before the failure keep their
     * new values: a missing "alertId" leaves index and value updated but alertId and the critical
     * flag unchanged.
     */
    public synchronized void fromJSON( int newAlertIndex, JSONObject alertObject ) {
        if ( null != alertObject ) {
            try {
                m_alertIndex = newAlertIndex;
                m_value = alertObject.getBoolean( "value" );
                m_alertId = alertObject.getInt( "alertId" );
                if ( m_alertIndex == 0 ) {
                    m_alertCritical = true;
                }
            } catch ( JSONException e ) {
                Log.e( "fromJSON - JSONException: ", e );
            }
        }
    }

    /**
     * Returns a fresh empty array when none was set, so callers never get null here.
     */
    public synchronized JSONArray getAdditionalParams() {
        if ( null == m_additionalParams ) {
            return new JSONArray();
        }
        return m_additionalParams;
    }

    public synchronized boolean getAlertCritical() {
        return m_alertCritical;
    }

    public synchronized int getAlertId() {
        return m_alertId;
    }

    public synchronized int getAlertIndex() {
        return m_alertIndex;
    }

    /**
     * The type id is the index plus one, so index 0 gives type id 1.
     */
    public synchronized int getAlertTypeId() {
        return m_alertIndex + 1;
    }

    public synchronized String getDescription() {
        return m_description;
    }

    public synchronized Boolean getValue() {
        return m_value;
    }

    public synchronized boolean isActive() {
        return m_alertId != -1;
    }

    public synchronized void setAdditionalParams( JSONArray params ) {
        m_additionalParams = params;
    }

    public synchronized void setAlertCritical( boolean alertCritical ) {
        m_alertCritical = alertCritical;
    }

    public synchronized void setAlertId( int alertId ) {
        m_alertId = alertId;
    }

    public synchronized void setDescription( String alertDescription ) {
        m_description = alertDescription;
    }

    public synchronized void setValue( boolean newValue ) {
        m_value = newValue;
    }

    /**
     * Returns null if any put throws.
     */
    public synchronized JSONObject toJSON() {
        JSONObject alertObject = null;

        try {
            alertObject = new JSONObject();

            alertObject.put( "value", m_value );
            alertObject.put( "alertId", m_alertId );

        } catch ( JSONException e ) {
            Log.e( "toJSON - JSONException: ", e );
            alertObject = null;
        }

        return alertObject;
    }
}
