/*
 * Holds one queued portal request: its type code, the JSON post object for the server, an optional
 * response, a linked portal alert and three state flags. Both constructors write the type into the
 * post object under "type". For add-alert and remove-alert types, they also look up the alert from
 * params.alertTypeId minus one. The setters for the processing, processed and batched flags push
 * the encoded flags and the id to BackgroundMobilePortalMessageQueueWorker.updateMessage, using
 * the codes MobilePortalDatabase writes. setProcessed and setProcessing skip that push for type 7
 * batch messages. The setting-change comparisons let MobilePortalDatabase find duplicate or
 * contradictory queued setting messages.
 */
package com.obdator.security;

import android.content.Context;

import com.obdator.security.workers.BackgroundMobilePortalMessageQueueWorker;

import org.json.JSONException;
import org.json.JSONObject;

public class MobilePortalMessage {

    private static final String TAG = "WebrootSecurity";

    /**
     * Type codes stored in MESSAGE_TYPE. getApi maps each one to an endpoint constant, and
     * MobilePortalDatabase queries codes 0 and 2 by literal value.
     */
    public static final int MOBILE_PORTAL_SETTING_MSG = 0;
    public static final int MOBILE_PORTAL_ACTIVITY_MSG = 1;
    public static final int MOBILE_PORTAL_ADD_ALERT_MSG = 2;
    public static final int MOBILE_PORTAL_REMOVE_ALERT_MSG = 3;
    public static final int MOBILE_PORTAL_UPDATE_KEYCODE_MSG = 4;
    public static final int MOBILE_PORTAL_REMOVE_ALL_ALERTS_MSG = 5;
    public static final int MOBILE_PORTAL_UPDATE_GCM_REGISTRATION_MSG = 6;
    public static final int MOBILE_PORTAL_SEND_BATCH_MSG = 7;
    public static final int MOBILE_PORTAL_ACKNOWLEDGE_COMMAND_MSG = 8;
    public static final int MOBILE_PORTAL_LOCATE_RESPONSE_MSG = 9;
    public static final int MOBILE_PORTAL_RETRIEVE_COMMAND_QUEUE_MSG = 10;
    public static final int MOBILE_PORTAL_DEVICE_CHECKIN_MSG = 11;

    private JSONObject m_postObj = null;
    private JSONObject m_responseObj = null;
    private boolean m_processed = false;
    private boolean m_processing = false;
    private boolean m_batched = false;
    private MobilePortalAlert m_alert = null;
    private int m_messageType = -1;
    /**
     * Stays -1 until set from a row or by setId; insertMessage stores -1 here when the insert
     * fails.
     */
    private long m_id = -1;

    /**
     * For messages that have no row yet, so the id stays -1. For alert types, a post object
     * without params.alertTypeId leaves the alert null.
     */
    public MobilePortalMessage(Context context, int msgType, JSONObject obj) {
        m_messageType = msgType;
        m_postObj = obj;

        if (m_postObj != null) {
            try {
                m_postObj.put("type", m_messageType);
            } catch (JSONException ex) {
            }
        }

        if (m_messageType == MOBILE_PORTAL_ADD_ALERT_MSG || m_messageType == MOBILE_PORTAL_REMOVE_ALERT_MSG) {
            try {
                JSONObject params = m_postObj.getJSONObject("params");
                int alertTypeId = params.getInt("alertTypeId");
                alertTypeId--;

                MobilePortalAlert mobilePortalAlert = MobilePortalAlerts.getAlert(context, alertTypeId);
                setPortalAlert(mobilePortalAlert);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Builds a message from a stored row and keeps that row's id; the int id is widened to long.
     */
    public MobilePortalMessage(Context context, int msgType, JSONObject obj, int id) {
        m_id = id;
        m_messageType = msgType;
        m_postObj = obj;

        if (m_postObj != null) {
            try {
                m_postObj.put("type", m_messageType);
            } catch (JSONException ex) {
            }
        }

        if (m_messageType == MOBILE_PORTAL_ADD_ALERT_MSG || m_messageType == MOBILE_PORTAL_REMOVE_ALERT_MSG) {
            try {
                JSONObject params = m_postObj.getJSONObject("params");
                int alertTypeId = params.getInt("alertTypeId");
                alertTypeId--;

                MobilePortalAlert mobilePortalAlert = MobilePortalAlerts.getAlert(context, alertTypeId);
                setPortalAlert(mobilePortalAlert);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Encodes the flags the way MobilePortalDatabase does, with processing taking priority over
     * processed.
     */
    private void updateMessage() {
        int processingFlagValue = 0;
        if (getProcessing()) {
            processingFlagValue = 2;
        }
        else if (getProcessed()) {
            processingFlagValue = 1;
        }

        int batchedFlagValue = 0;
        if (getBatched()) {
            batchedFlagValue = 1;
        }

        BackgroundMobilePortalMessageQueueWorker.updateMessage(m_id, batchedFlagValue, processingFlagValue);
    }

    /**
     * Any type outside 0 to 11 gives an empty string.
     */
    public String getApi() {
        String api = "";
        switch (m_messageType) {
            case MOBILE_PORTAL_SETTING_MSG:
                api = MobilePortal.MOBILE_PORTAL_SETTING_CHANGED;
                break;

            case MOBILE_PORTAL_ACTIVITY_MSG:
                api = MobilePortal.MOBILE_PORTAL_ADD_ACTIVITY;
                break;

            case MOBILE_PORTAL_ADD_ALERT_MSG:
                api = MobilePortal.MOBILE_PORTAL_ADD_ALERT;
                break;

            case MOBILE_PORTAL_REMOVE_ALERT_MSG:
                api = MobilePortal.MOBILE_PORTAL_REMOVE_ALERT;
                break;

            case MOBILE_PORTAL_UPDATE_KEYCODE_MSG:
                api = MobilePortal.MOBILE_PORTAL_UPDATE_KEYCODE;
                break;

            case MOBILE_PORTAL_REMOVE_ALL_ALERTS_MSG:
                api = MobilePortal.MOBILE_PORTAL_REMOVE_ALL_ALERTS;
                break;

            case MOBILE_PORTAL_UPDATE_GCM_REGISTRATION_MSG:
                api = MobilePortal.MOBILE_PORTAL_UPDATE_GCM_REGISTRATION;
                break;

            case MOBILE_PORTAL_SEND_BATCH_MSG:
                api = MobilePortal.MOBILE_PORTAL_SEND_BATCH;
                break;

            case MOBILE_PORTAL_ACKNOWLEDGE_COMMAND_MSG:
                api = MobilePortal.MOBILE_PORTAL_ACKNOWLEDGE_COMMAND;
                break;

            case MOBILE_PORTAL_LOCATE_RESPONSE_MSG:
                api = MobilePortal.MOBILE_PORTAL_LOCATE_RESPONSE;
                break;

            case MOBILE_PORTAL_RETRIEVE_COMMAND_QUEUE_MSG:
                api = MobilePortal.MOBILE_PORTAL_RETRIEVE_COMMAND_QUEUE;
                break;

            case MOBILE_PORTAL_DEVICE_CHECKIN_MSG:
                api = MobilePortal.MOBILE_PORTAL_DEVICE_CHECKIN;
                break;
        }

        return api;
    }

    public synchronized boolean getBatched() {
        return m_batched;
    }

    public Long getId() {
        return m_id;
    }

    public int getMessageType() {
        return m_messageType;
    }

    /**
     * Null only when there is no post object; otherwise it is the JSON text, including the added
     * type field.
     */
    public String getPayload() {
        if (m_postObj == null) {
            return null;
        }

        return m_postObj.toString();
    }

    public synchronized MobilePortalAlert getPortalAlert() {
        return m_alert;
    }

    public JSONObject getPostObj() {
        return m_postObj;
    }

    public synchronized boolean getProcessed() {
        return m_processed;
    }

    public synchronized boolean getProcessing() {
        return m_processing;
    }

    public synchronized JSONObject getResponseObj() {
        return m_responseObj;
    }

    /**
     * True when both params name the same settingId but newSettingValue differs as text. Values
     * are compared through toString, so boolean true and the string "true" count as equal. A
     * missing params, settingId or newSettingValue is logged and gives false.
     */
    public synchronized boolean isContradictorySettingChange(JSONObject toCompare) {
        boolean isContradictoryChange = false;
        try {
            JSONObject oldParams = toCompare.getJSONObject("params");
            JSONObject newParams = m_postObj.getJSONObject("params");
            int oldSettingId = oldParams.getInt("settingId");
            int newSettingId = newParams.getInt("settingId");
            if (oldSettingId == newSettingId) {
                Object oldSettingChange = oldParams.get("newSettingValue");
                Object newSettingChange = newParams.get("newSettingValue");
                if (!oldSettingChange.toString().equals(newSettingChange.toString())) {
                    isContradictoryChange = true;
                }
            }
        } catch (JSONException e1) {
            Log.e(TAG, "isContradictorySettingChange - JSONException: " + e1.getMessage());
        }
        return isContradictoryChange;
    }

    /**
     * Same test as isContradictorySettingChange, but true when the value text matches. Example:
     * settingId 3 with an old value of "1" and a new value of 1 is a duplicate.
     */
    public synchronized boolean isDuplicateSettingChange(JSONObject toCompare) {
        boolean isDuplicateSettingChange = false;
        try {
            // Checking for duplicate setting change
            JSONObject oldParams = toCompare.getJSONObject("params");
            JSONObject newParams = m_postObj.getJSONObject("params");
            int oldSettingId = oldParams.getInt("settingId");
            int newSettingId = newParams.getInt("settingId");
            if (oldSettingId == newSettingId) {
                Object oldSettingChange = oldParams.get("newSettingValue");
                Object newSettingChange = newParams.get("newSettingValue");
                if (oldSettingChange.toString().equals(newSettingChange.toString())) {
                    isDuplicateSettingChange = true;
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "isDuplicateSettingChange - JSONException: " + e.getMessage());
        }
        return isDuplicateSettingChange;
    }

    /**
     * Clears all three flags and always pushes PROCESSING 0 and BATCHED 0, even for type 7, which
     * puts the row back in the backlog.
     */
    public synchronized void resetForRetry(MobilePortalDatabase mobilePortalDatabase) {
        m_batched = false;
        m_processed = false;
        m_processing = false;

        updateMessage();
    }

    /**
     * Sets processing together with batched. true pushes BATCHED 1 and PROCESSING 2. false pushes
     * BATCHED 0, with PROCESSING 1 if processed and 0 otherwise. Unlike the other two setters,
     * this one pushes for type 7 as well.
     */
    public synchronized void setBatched(boolean batched) {
        m_processing = batched;
        m_batched = batched;

        updateMessage();
    }

    public void setId(long id) {
        m_id = id;
    }

    public synchronized void setPortalAlert(MobilePortalAlert mobilePortalAlert) {
        m_alert = mobilePortalAlert;
    }

    public void setPostObj(JSONObject jsonObject) {
        m_postObj = jsonObject;
    }

    /**
     * Processing outranks processed in the encoding, so while processing is set this still pushes
     * PROCESSING 2. Clear processing first for 1 to reach the row.
     */
    public synchronized void setProcessed(boolean processed) {
        m_processed = processed;
        if (m_messageType != MOBILE_PORTAL_SEND_BATCH_MSG) {
            updateMessage();
        }
    }

    public synchronized void setProcessing(boolean processing) {
        m_processing = processing;
        if (m_messageType != MOBILE_PORTAL_SEND_BATCH_MSG) {
            updateMessage();
        }
    }

    public synchronized void setResponseObj(JSONObject responseObj) {
        m_responseObj = responseObj;
    }

    /**
     * For remove-alert messages, writes the linked alert's id into params.alertId unless that id
     * is -1, changing the post object in place. A missing params is ignored. It never returns
     * false.
     */
    public synchronized boolean validate() {
        boolean bValidate = true;

        if (m_messageType == MOBILE_PORTAL_REMOVE_ALERT_MSG) {
            MobilePortalAlert alert = getPortalAlert();
            JSONObject postParams = null;
            try {
                JSONObject postObj = getPostObj();
                postParams = postObj.getJSONObject("params");

                if (alert.getAlertId() != -1) {
                    postParams.put("alertId", alert.getAlertId());
                }
            } catch (JSONException ex) {}
        }

        return bValidate;
    }
}
