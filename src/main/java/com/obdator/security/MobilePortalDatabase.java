/*
 * Keeps a queue of portal messages in the SQLite table portal, one row per message holding its
 * type, API name, encrypted JSON post object and the PROCESSING and BATCHED state flags.
 * insertMessage encrypts and stores a message. getNext and createBatchMessage read rows whose
 * flags are both 0, decrypt them with wrDecode and rebuild MobilePortalMessage objects. They then
 * change each message's flags through its setters, which pass the new codes on to
 * BackgroundMobilePortalMessageQueueWorker.updateMessage. PROCESSING is written as 2 while
 * processing, 1 once processed and 0 otherwise, and BATCHED as 1 or 0. All methods that read or
 * change rows are synchronized on this instance, and they use the handle from the
 * MobilePortalDbHelper opened in the constructor.
 */
package com.obdator.security;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import app.device.HashUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class MobilePortalDatabase {
    private static final String TAG = "WebrootSecurity";

    /**
     * Passed through toString as the query LIMIT in createBatchMessage, so one batch reads at most
     * 10 backlog rows.
     */
    private static final Integer BATCH_MESSAGE_SIZE = 10;

    private final Context m_context;
    MobilePortalDbHelper mobilePortalDbHelper;

    /**
     * Check that a string consists of the ASCII (same as 7-bit UTF-8) character set
     */
    private static final Pattern PATTERN = Pattern.compile("^\\p{ASCII}+$");

    /**
     * Column positions for the queries here that pass a null projection, which returns every
     * column in the order onCreate declares them: _ID, MESSAGE_TYPE, API_TYPE, POSTOBJ,
     * PROCESSING, BATCHED.
     */
    private static final int ID_COL = 0;
    private static final int MESSAGE_TYPE_COL = 1;
    private static final int API_COL = 2;
    private static final int POSTOBJ_COL = 3;
    private static final int PROCESSING_COL = 4;
    private static final int BATCHED_COL = 5;

    /**
     * Input to fixSecret for the one key used by both wrEncode and wrDecode. Changing it changes
     * the key for every row, so rows written earlier no longer decrypt to their JSON.
     */
    private static final String SECRET = "l2-&$9%+l?*'6 s}fary";

    /**
     * The helper constructor opens the writable database, so getMobileDB returns a live handle
     * once this constructor returns.
     */
    public MobilePortalDatabase() {
        m_context = WrApplication.getWrAppContext();
        mobilePortalDbHelper = new MobilePortalDbHelper(m_context);
    }

    /**
     * Not synchronized, and the helper is not recreated afterwards, so call this only when this
     * instance's other methods are done.
     */
    public void close() {
        mobilePortalDbHelper.getMobileDB().close();
    }

    /**
     * The message's id is set to the new row id even when the insert fails; SQLiteDatabase.insert
     * returns -1 then, so the message keeps -1.
     */
    public synchronized void insertMessage(MobilePortalMessage mpMessage) {
        ContentValues values = new ContentValues();
        values.put("MESSAGE_TYPE", mpMessage.getMessageType());
        values.put("API_TYPE", mpMessage.getApi());
        values.put("POSTOBJ", wrEncode(mpMessage.getPostObj().toString()));

        // Processing outranks processed: a message with both flags set is stored as 2, one with
        // only processed as 1, and one with neither as 0.
        int processingFlagValue = 0;
        if (mpMessage.getProcessing()) {
            processingFlagValue = 2;
        }
        else if (mpMessage.getProcessed()) {
            processingFlagValue = 1;
        }

        values.put("PROCESSING", processingFlagValue);
        values.put("BATCHED", mpMessage.getBatched() ? 1 : 0);
        long rowId = mobilePortalDbHelper.getMobileDB().insert("portal", null, values);
        mpMessage.setId(rowId);

        if (rowId == -1) {
            Log.e(TAG, "Error inserting record");
        }
    }

    /**
     * Any count other than exactly one deleted row is only logged, e.g. 0 when the id is already
     * gone; nothing is thrown.
     */
    public synchronized void deleteMessage(Long dbId) {
        int ret = mobilePortalDbHelper.getMobileDB().delete("portal", "_ID=?", new String[] { dbId.toString() });
        if (ret != 1)
            Log.e(TAG, String.format("Error processing record delete (%d)", dbId));
    }

    /**
     * Rewrites every column except _ID from the message and re-encrypts the post object. Only
     * updateMessagesWithNewPassword calls it.
     */
    private synchronized void updateMessage(MobilePortalMessage mpMessage) {
        ContentValues values = new ContentValues();
        values.put("MESSAGE_TYPE", mpMessage.getMessageType());
        values.put("API_TYPE", mpMessage.getApi());
        values.put("POSTOBJ", wrEncode(mpMessage.getPostObj().toString()));

        int processingFlagValue = 0;
        if (mpMessage.getProcessing()) {
            processingFlagValue = 2;
        }
        else if (mpMessage.getProcessed()) {
            processingFlagValue = 1;
        }

        values.put("PROCESSING", processingFlagValue);
        values.put("BATCHED", mpMessage.getBatched() ? 1 : 0);
        String[] arg = new String[]{ mpMessage.getId().toString() };
        int ret = mobilePortalDbHelper.getMobileDB().update("portal", values, "_ID=?", arg);
        if (ret != 1)
            Log.e(TAG, String.format("Error processing record update (%d)", mpMessage.getId()));
    }

    /**
     * Flag-only update that takes the raw codes (BATCHED 0 or 1, PROCESSING 0, 1 or 2). A null id
     * returns without logging.
     */
    synchronized void updateMessage(Long dbId, int bBatched, int processFlag) {
        if (dbId == null)
            return;

        ContentValues values = new ContentValues();
        values.put("PROCESSING", processFlag);
        values.put("BATCHED", bBatched);
        String[] arg = new String[]{ dbId.toString() };
        int ret = mobilePortalDbHelper.getMobileDB().update("portal", values, "_ID=?", arg);
        if (ret != 1)
            Log.e(TAG, "Error processing record update (id=" + dbId + ", result=" + ret + ")");
    }

    /**
     * Decrypts every row, replaces params.passwordHash with the current hash from LicenseManager
     * and writes the row back. getJSONObject and getString throw rather than return null, so a row
     * without params or without passwordHash goes to the catch and is left as it was. The rebuilt
     * message has all flags false, so each rewritten row also gets PROCESSING 0 and BATCHED 0.
     */
    public synchronized void updateMessagesWithNewPassword() {
        Cursor cursor = mobilePortalDbHelper.getMobileDB().query("portal", null, null, null, null, null, null);

        try {
            // looping through all rows
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {

                    try {
                        //Get the POST object out and decrypt it
                        String encryptedObj = cursor.getString(POSTOBJ_COL);
                        String decryptedObj = wrDecode(encryptedObj);

                        JSONObject rootJsonObject =
                                new JSONObject(decryptedObj);

                        JSONObject jsonObject = rootJsonObject
                                .getJSONObject("params");
                        if (null != jsonObject) {
                            String passwordHash = jsonObject.getString("passwordHash");

                            if (null != passwordHash) {
                                jsonObject.put("passwordHash", LicenseManager.getPasswordHash(m_context));

                                rootJsonObject.put("params", jsonObject);
                            }
                        }

                        //Get everything from the cursor
                        int messageType = cursor.getInt(1);
                        int dbId = cursor.getInt(0);

                        //Create our MobilePortalMessage object
                        MobilePortalMessage mpMessage = new MobilePortalMessage(m_context, messageType, rootJsonObject, dbId);

                        updateMessage(mpMessage);

                    } catch (JSONException ex)
                    {
                        Log.e(TAG, "Invalid JSON");
                        // In a do-while, continue jumps to the moveToNext test, so a bad row does
                        // not stop the scan.
                        continue;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
    }

    public synchronized long getCount() {
        String sql="SELECT COUNT(*) FROM portal";
        SQLiteStatement statement = mobilePortalDbHelper.getMobileDB().compileStatement(sql);
        long count = statement.simpleQueryForLong();
        statement.close();

        return count;
    }

    /**
     * Counts only the backlog, which is the same set of rows that getNext and createBatchMessage
     * select.
     */
    public synchronized long getBacklogCount() {
        String sql="SELECT COUNT(*) FROM portal WHERE PROCESSING=0 AND BATCHED=0";
        SQLiteStatement statement = mobilePortalDbHelper.getMobileDB().compileStatement(sql);
        long count = statement.simpleQueryForLong();
        statement.close();

        return count;
    }

    /**
     * Encrypts the UTF-8 bytes with the key from fixSecret and maps each ciphertext byte to one
     * char so the result fits a TEXT column. AES output comes in 16-byte blocks. Null or empty
     * input gives an empty string. Any listed exception returns the plaintext unchanged, which
     * wrDecode later passes through if it is pure ASCII.
     */
    private String wrEncode(String theString) {
        if (TextUtils.isEmpty(theString))
            return("");

        try {
            byte[] encryptionKeyBytes = fixSecret(SECRET, 16);
            SecretKeySpec secretkey = new SecretKeySpec(encryptionKeyBytes, "AES");

            byte[] encryptedBytes = null;
            Cipher encryptCipher = Cipher.getInstance("AES");
            if (encryptCipher == null) {
                return(theString);
            }

            encryptCipher.init(Cipher.ENCRYPT_MODE, secretkey);
            // Encode the string into bytes using utf-8
            byte[] plaintext = theString.getBytes("UTF-8");

            if (plaintext.length > 0) {
                encryptedBytes = encryptCipher.doFinal(plaintext);
            }

            if (encryptedBytes.length > 0) {
                // ISO-8859-1 maps bytes 0 to 255 one-to-one onto chars, so wrDecode can get back
                // the exact bytes.
                return new String(encryptedBytes, "ISO-8859-1");
            }
            return("");
        } catch (InvalidKeyException inve) {
        } catch (NoSuchAlgorithmException nsae) {
        } catch (NoSuchPaddingException nspape) {
        } catch (UnsupportedEncodingException usee) {
        } catch (IllegalBlockSizeException ibse) {
        } catch (BadPaddingException bpe) {
        }

        return(theString);
    }

    /**
     * Reverses wrEncode. A non-empty string made only of ASCII characters is returned as it is,
     * which covers rows stored as plaintext. Any other string is turned back into bytes through
     * ISO-8859-1 and decrypted. On any listed exception the result is an empty string, and new
     * JSONObject("") throws JSONException, so callers skip that row.
     */
    private String wrDecode(String theString) {
        if (TextUtils.isEmpty(theString))
            return("");

        Matcher matcher = PATTERN.matcher(theString);

        //Is it probably a plain-text string already?
        if (matcher.matches())
            return theString;

        try {
            byte[] decryptionKeyBytes = fixSecret(SECRET, 16);
            SecretKeySpec secretkey = new SecretKeySpec(decryptionKeyBytes, "AES");

            byte[] encryptedBytes;
            byte[] decryptedBytes = null;

            Cipher decryptCipher = Cipher.getInstance("AES");
            if (decryptCipher == null) {
                return("");
            }

            decryptCipher.init(Cipher.DECRYPT_MODE, secretkey);
            encryptedBytes = theString.getBytes("ISO-8859-1");

            if (encryptedBytes.length > 0) {
                decryptedBytes = decryptCipher.doFinal(encryptedBytes);
            }

            if (decryptedBytes.length > 0) {
                return new String(decryptedBytes, "UTF-8");
            }
        } catch (InvalidKeyException inve) {
        } catch (UnsupportedEncodingException uee) {
        } catch (IllegalBlockSizeException ibsee) {
        } catch (BadPaddingException basee) {
        } catch (NoSuchPaddingException nspee) {
        } catch (NoSuchAlgorithmException nsae) {
        }

        return("");
    }

    /**
     * With no where clause, sets both flags to 0 on every row, which returns them all to the
     * backlog.
     */
    private synchronized
    void resetAllMessages() {

        ContentValues values = new ContentValues();
        values.put("PROCESSING", 0);
        values.put("BATCHED", 0);

        int rows = mobilePortalDbHelper.getMobileDB().update("portal",
                values,
                null,
                null
        );

        Log.d(TAG, String.format("reset %d messages", rows));
    }

    /**
     * Returns the first backlog row, in cursor order, that parses as JSON. validate() here never
     * returns false, so parsing is the real filter. The chosen message gets setProcessing(true),
     * which for any type other than 7 sends PROCESSING 2 to the worker, so the row leaves the
     * backlog. Returns null when there are no rows or none parse. The finally block closes the
     * cursor on every path.
     */
    public synchronized MobilePortalMessage getNext() {
        MobilePortalMessage mpMessage;

        // These are bound as text; the INTEGER affinity of PROCESSING and BATCHED makes '0' match
        // a stored 0.
        String[] selectionArgs = { "0", "0" };
        Cursor cursor = mobilePortalDbHelper.getMobileDB().query("portal",
                null,
                "PROCESSING=? AND BATCHED=?",
                selectionArgs,
                null,
                null,
                null,
                null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                boolean bValidate = false;
                mpMessage = null;
                while (!bValidate) {
                    try {
                        //Get everything from the cursor
                        int messageType = cursor.getInt(MESSAGE_TYPE_COL);

                        String encryptedObj = cursor.getString(POSTOBJ_COL);
                        String decryptedObj = wrDecode(encryptedObj);
                        int dbId = cursor.getInt(ID_COL);

                        MobilePortalMessage mpTempMessage = new MobilePortalMessage(m_context, messageType, new JSONObject(decryptedObj), dbId);
                        bValidate = mpTempMessage.validate();
                        mpMessage = mpTempMessage;
                    } catch (JSONException ex) {
                        bValidate = false;
                    }

                    // The cursor advances only past a rejected row. When it runs out, null is
                    // returned before any row is marked.
                    if (!bValidate) {
                        if (false == cursor.moveToNext())
                            return(null);
                    }
                }

                //Mark as processing
                mpMessage.setProcessing(true);

                return mpMessage;

            }
        } finally {
            cursor.close();
        }

        return(null);
    }

    /**
     * Each row that parses gets setBatched(true), which also sets processing, so BATCHED 1 and
     * PROCESSING 2 go to the worker. A row that fails to parse keeps both flags 0 and is read
     * again on later calls. Example: with 12 backlog rows and one bad row among the first 10, the
     * batch holds 9. Returns null for an empty backlog, and a batch with an empty list when every
     * row read fails.
     */
    public synchronized MobilePortalBatchMessage createBatchMessage() {

        ArrayList<MobilePortalMessage> mpList = new ArrayList<MobilePortalMessage>();

        String[] selectionArgs = { "0", "0" };
        Cursor cursor = mobilePortalDbHelper.getMobileDB().query("portal",
                null,
                "PROCESSING=? AND BATCHED=?",
                selectionArgs,
                null,
                null,
                null,
                BATCH_MESSAGE_SIZE.toString());

        MobilePortalBatchMessage mpBatchMessage = null;
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {

                    try {
                        //Get everything from the cursor
                        int messageType = cursor.getInt(MESSAGE_TYPE_COL);
                        String encryptedObj = cursor.getString(POSTOBJ_COL);
                        String decryptedObj = wrDecode(encryptedObj);
                        int dbId = cursor.getInt(ID_COL);

                        //Create our MobilePortalMessage object
                        MobilePortalMessage mpTempMessage = new MobilePortalMessage(m_context, messageType, new JSONObject(decryptedObj), dbId);
                        if (mpTempMessage.validate()) {
                            //Mark it as being batched (not processing yet)
                            mpTempMessage.setBatched(true);
                            mpList.add(mpTempMessage);
                        }
                    } catch (JSONException ex) {
                        continue;
                    }

                } while (cursor.moveToNext());

                mpBatchMessage = new MobilePortalBatchMessage(m_context, mpList);
            }
        } finally {
            cursor.close();
        }

        return mpBatchMessage;
    }

    /**
     * Scans add-alert rows (type 2) for the first one whose alert has type id 1, then stops. If
     * that row is still in the backlog, it is deleted, the alert value is set false, alerts are
     * saved and the result is false. If the row is already batched or processing, the result is
     * true. The result is also true when there is no such row.
     */
    public synchronized boolean shouldDeactivateThreatAlert() {
        String selection = "MESSAGE_TYPE=?";
        Integer securityThreatAlert = 2;
        String[] selectionArgs = { securityThreatAlert.toString() };
        Cursor cursor = mobilePortalDbHelper.getMobileDB().query("portal",
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);

        boolean bRet = true;

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    try {
                    //Get the message's post object (types and params)
                    String encryptedObj = cursor.getString(POSTOBJ_COL);
                    String decryptedObj = wrDecode(encryptedObj);

                    JSONObject rootJsonObject =
                                new JSONObject(decryptedObj);

                        //Get everything from the cursor
                        int messageType = cursor.getInt(MobilePortalDatabase.MESSAGE_TYPE_COL);
                        int dbId = cursor.getInt(ID_COL);
                        MobilePortalMessage mpMessage = new MobilePortalMessage(m_context, messageType, rootJsonObject, dbId);

                        JSONObject paramsObj = mpMessage.getPostObj().getJSONObject("params");
                        try {
                            //Figure out which alert it belongs to
                            int alertTypeId = paramsObj.getInt("alertTypeId");
                            // Decremented before getAlert, as in the message constructor; e.g. 3
                            // becomes 2.
                            alertTypeId--;
                            mpMessage.setPortalAlert(MobilePortalAlerts.getAlert(m_context, alertTypeId));
                        } catch (JSONException e) {
                            Log.e(TAG, "Corrupt persisted alert: " + paramsObj.toString(), e);
                        }

                        MobilePortalAlert mpAlert = mpMessage.getPortalAlert();
                        if (mpAlert.getAlertTypeId() == 1) {
                            if (cursor.getInt(MobilePortalDatabase.BATCHED_COL) == 0
                                    && cursor.getInt(MobilePortalDatabase.PROCESSING_COL) == 0)
                            {
                                bRet = false;
                                Log.i("shouldDeactivateThreatAlert: " +  mpAlert
                                        .getDescription() + " - " + mpAlert.getAlertId()+
                                        " = false");
                                // deleteMessage locks the same monitor; Java monitors are
                                // reentrant, so this call does not block.
                                deleteMessage(mpMessage.getId());
                                mpAlert.setValue(false);
                                MobilePortalAlerts.saveAlertsToFile(m_context);
                            }
                            else {
                                Log.i("shouldDeactivateThreatAlert: " +  mpAlert
                                        .getDescription()+ " - " + mpAlert.getAlertId()+
                                        " = true");
                            }
                            break;
                        }
                    } catch (JSONException ex) {
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return(bRet);
    }

    /**
     * Compares a new setting message with every stored setting row (type 0), whatever its flags. A
     * duplicate (same settingId and newSettingValue) stops the scan and returns false. A
     * contradictory row (same settingId, other value) that is still in the backlog is deleted, and
     * the scan stops with true. A contradictory row already batched or processing is kept, and the
     * scan goes on. Example: a queued row for setting 5 with true, compared with a new false for
     * setting 5, is deleted if both its flags are 0.
     */
    public synchronized boolean isSettingChangeNeeded(MobilePortalMessage message) {
        boolean bRet = true;

        String selection = "MESSAGE_TYPE=?";
        Integer settingType = 0;
        String[] selectionArgs = { settingType.toString() };
        Cursor cursor = mobilePortalDbHelper.getMobileDB().query("portal",
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    try {
                        //Get the message's post object (types and params)
                        String encryptedObj = cursor.getString(POSTOBJ_COL);
                        String decryptedObj = wrDecode(encryptedObj);

                        JSONObject rootJsonObject =
                                new JSONObject(decryptedObj);

                        boolean isDuplicateSettingChange = message.isDuplicateSettingChange(rootJsonObject);
                        if (isDuplicateSettingChange) {
                            Log.i(TAG, "addSetting - Found a duplicate setting change, not adding it to the queue");
                            bRet = false;
                            break;
                        }

                        boolean isContradictorySettingChange = message.isContradictorySettingChange(rootJsonObject);
                        if (isContradictorySettingChange
                                && cursor.getInt(MobilePortalDatabase.BATCHED_COL) == 0
                                && cursor.getInt(MobilePortalDatabase.PROCESSING_COL) == 0) {
                            Log.i(TAG, "addSetting - Found a contradictory setting change, removing it from the queue");
                            deleteMessage(cursor.getLong(MobilePortalDatabase.ID_COL));
                            break;
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "isSettingChangeNeeded", e);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return(bRet);
    }

    /**
     * Builds the AES key: the text from HashUtil.xorWithKey is padded with spaces or cut to
     * arrayLen characters, then encoded as UTF-8. Example: 10 characters get 6 spaces and become
     * 16. The array has exactly arrayLen bytes only when each of those characters takes one byte
     * in UTF-8.
     */
    private byte[] fixSecret(String s, int arrayLen) throws UnsupportedEncodingException {
        String strRet;
        String xorString = HashUtil.xorWithKey(s);
        if (xorString.length() < arrayLen) {
            int diff = arrayLen - xorString.length();
            StringBuilder sb = new StringBuilder(xorString);
            for (int i = 0; i < diff; i++) {
                sb.append(" ");
            }
            strRet = sb.toString();
        }
        else {
            strRet = xorString;
        }
        return strRet.substring(0, arrayLen).getBytes("UTF-8");
    }
}
