package com.obdator.security.sync;

import android.content.Context;
import android.os.Build;

import com.obdator.security.LicenseManager;
import com.obdator.security.Log;
import com.obdator.security.R;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class to encapsulate all user account related operations for online storage sync.
 */
public class SyncAccount implements SyncComm.IConnectParamProvider {

    private static final String KEY_CODE_ID = "SS_KeyCode";
    private static final String CLOUDBOX_CONTAINER_ROOT = "SS_CloudboxContainerRoot";
    private static final String CLOUDBOX_CONTAINER_GUID = "SS_CloudboxContainerGUID";
    private static final String MYDEVICE_CONTAINER_GUID = "SS_MyDeviceContainerGUID";
    private static final String MYDEVICE_CONTAINER_ROOT = "SS_MyDeviceContainerRoot";
    private static final String MYDEVICE_MEDIAFOLDER_GUID = "SS_MyDeviceMediafolderGUID";
    private static final String DEVICE_ID = "SS_DeviceId";
    private static final String NAME_ID = "SS_Name";
    private static final String REGION_CODE_ID = "SS_RegionCode";
    private static final String DEVICE_SECRET = "SS_DeviceSecret";
    private static final String DEVICE_SERVER_ID = "SS_DeviceServerId";
    private static final String WEB_SERVICE_STABLE = "mydata-%s.cloudstorage.example/v1/OnlineStorage";
    private static final String MY_DEVICE_NAME = "SS_MyDeviceName";
    private static final String WEB_SERVICE = "SS_WebService";

    /**
     * Singleton instance.
     */
    private static SyncAccount m_singleton = null;
    private String m_userName;
    private String m_regionCode;
    private String m_deviceId;
    /**
     * This is the secret key to access web services. Received during account association.
     */
    private String m_deviceSecret;

    /**
     * Authentication data kept in memory for re-authentication
     */
    private String m_keyCode;
    /**
     * The password hash and key are held only in memory and are never persisted. After a new
     * instance is created, reAuthenticate sends them empty until doAuthenticate has run again.
     */
    private String m_pwdHash;
    private String m_encKey;

    private SyncOnlineStore m_onlineStore;

    private final Context m_appContext;

    private final List<StorageContainer> m_storageContainers;

    private SyncAccount(Context context) {
        m_storageContainers = new ArrayList<StorageContainer>();
        m_userName = "";
        m_regionCode = "";
        m_deviceId = "";
        m_deviceSecret = "";
        m_keyCode = "";
        m_pwdHash = "";
        m_encKey = "";
        m_appContext = context;

        // Load cached authentication credentials
        m_keyCode = DeviceDataSource.Settings.getString(m_appContext, KEY_CODE_ID, "");
        m_userName = DeviceDataSource.Settings.getString(m_appContext, NAME_ID, "");
        m_regionCode = DeviceDataSource.Settings.getString(m_appContext, REGION_CODE_ID, "");
        m_deviceId = DeviceDataSource.Settings.getString(m_appContext, DEVICE_ID, "");
        m_deviceSecret = DeviceDataSource.Settings.getString(m_appContext, DEVICE_SECRET, "");
    }

    /**
     * Find or create the target directory for saving (and upload) images
     *
     * @param mediaFolderUrl cached media folder ID
     * @param containerId    container holding the folder
     * @param parentFolderId folder under which the media folder lives
     * @return ID of the media folder, or an empty string if it could not be created
     * @throws JSONException
     */
    private String createMediaFolderIfMissing(String mediaFolderUrl, String containerId, String parentFolderId) throws JSONException {
        SyncOnlineStore store = createOnlineStore();

        JSONObject folderJson = null;
        List<StorageItem> folders = new ArrayList<StorageItem>();
        try {
            // Collect existing folders
            folderJson = store.getChildrenById(containerId, parentFolderId, null);
            // Each call gets the page after the given one, and null ends the loop. If any page
            // fails, the folders collected so far are still used. This can miss an existing folder
            // and create a second one.
            while (folderJson != null) {
                JSONArray resultsJson = store.getResultsFromJObject(folderJson);
                for (int i = 0; i < resultsJson.length(); i++) {
                    JSONObject itemJson = resultsJson.getJSONObject(i);
                    // Only entries of type Container are treated as folders. Other children are
                    // ignored.
                    if (itemJson.getString("Type").equalsIgnoreCase("Container")) {
                        folders.add(new StorageItem(itemJson));
                    }
                }
                // More data available on the server
                folderJson = store.getChildrenById(containerId, parentFolderId, folderJson);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Check if the cached folder still exists
        if (mediaFolderUrl.length() > 0) {
            for (StorageItem item : folders) {
                if (mediaFolderUrl.equalsIgnoreCase(item.getId())) {
                    // The folder exists - nothing to do
                    return mediaFolderUrl;
                }
            }
        }

        // Try to find a folder we could reuse
        final String targetFolderName = m_appContext.getString(R.string.sync_folder_media_files);
        // Otherwise the first folder with the localized name is reused, so the cache is repaired
        // instead of a duplicate being created.
        for (StorageItem item : folders) {
            if (item.getName().equalsIgnoreCase(targetFolderName)) {
                return item.getId();
            }
        }

        // If still not found, create a new
        JSONObject response = store.createFolderByName(containerId, parentFolderId, targetFolderName);
        // "" means creation failed. The caller stores it, which clears the cached folder ID.
        if (response == null) {
            return "";
        } else {
            return new StorageItem(response.getJSONObject("d")).getId();
        }
    }

    private static String encodeToBase64String(String input) throws UnsupportedEncodingException {
        return SyncComm.encodeToBase64String(input);
    }

    /**
     * Compile the OS version name followed by the version code
     *
     * @return OS description
     */
    private static String getAndroidVersion() {
        String codeName = "";
        String fullName = "";
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        switch (sdkVersion) {
            case Build.VERSION_CODES.HONEYCOMB:
            case Build.VERSION_CODES.HONEYCOMB_MR1:
            case Build.VERSION_CODES.HONEYCOMB_MR2:
                codeName = "Honeycomb";
                break;

            case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                codeName = "Ice Cream Sandwich";
                break;
            case Build.VERSION_CODES.JELLY_BEAN:
                codeName = "Jelly Bean";
                break;

            case Build.VERSION_CODES.BASE:
            case Build.VERSION_CODES.BASE_1_1:
                codeName = "Base";
                break;
            case Build.VERSION_CODES.CUPCAKE:
                codeName = "Cupcake";
                break;
            case Build.VERSION_CODES.DONUT:
                codeName = "Donut";
                break;
            case Build.VERSION_CODES.ECLAIR:
            case Build.VERSION_CODES.ECLAIR_0_1:
            case Build.VERSION_CODES.ECLAIR_MR1:
                codeName = "Eclair";
                break;
            case Build.VERSION_CODES.FROYO:
                codeName = "Froyo";
                break;
            case Build.VERSION_CODES.GINGERBREAD:
            case Build.VERSION_CODES.GINGERBREAD_MR1:
                codeName = "Gingerbread";
                break;
        }

        if (codeName.length() > 0) {
            // Only the listed older SDKs get a code name. For example, SDK 16 on release 4.1.2
            // with an empty brand gives "Android 4.1.2 [SDK16-Jelly Bean]". Later SDKs give "SDK"
            // plus the number alone.
            fullName = "SDK" + sdkVersion + "-" + codeName;
        } else {
            fullName = "SDK" + sdkVersion;
        }
        String manufacturer = android.os.Build.BRAND;
        if (manufacturer.length() > 0) fullName += "-" + manufacturer;
        return "Android " + Build.VERSION.RELEASE + " [" + fullName + "]";
    }

    /**
     * Return the device name (trying to convert emulator name)
     *
     * @return device name
     */
    private static String getDeviceName() {
        String manufacturer = android.os.Build.MODEL;
        // If it is an emulator
        if (manufacturer.equalsIgnoreCase("sdk") ||
                manufacturer.startsWith("Android SDK")) {
            manufacturer = "Android SDK Emulator";
        }
        return manufacturer;
    }

    /**
     * @param context The context from which to obtain an application context object
     * @return The SyncAccount instance
     */
    public static SyncAccount instance(Context context) {
        if (m_singleton == null) {
            // The application context is kept so that the singleton does not hold on to the
            // caller's Activity.
            m_singleton = new SyncAccount(context.getApplicationContext());
        }
        return m_singleton;
    }

    private boolean isDeviceSecretOk() {
        return (m_deviceSecret != null && m_deviceSecret.length() > 0);
    }

    /**
     * Register the device as linked to the user account
     *
     * @param authToken Authentication token received from user access manager
     * @return JSONObject input for further parsing
     */
    private JSONObject registerLinkedDevice(String authToken) {
        URI url;
        URL target;
        try {
            JSONObject linkedDeviceJson = new JSONObject();
            linkedDeviceJson.put("DeviceID", m_deviceId);
            linkedDeviceJson.put("Type", "Mobile");
            linkedDeviceJson.put("DisplayName", getDeviceName());
            linkedDeviceJson.put("OperatingSystem", getAndroidVersion());

            JSONObject postRequestJson = new JSONObject();
            postRequestJson.put("UserName", m_userName);
            postRequestJson.put("LinkedDevice", linkedDeviceJson);

            // The leading "//" makes the host part of the authority. The multi-argument URI
            // constructor quotes any illegal characters in the path.
            url = new URI("https", "//" + getServiceUri() + "/Account/RegisterUserLinkedDevice", null);
            target = url.toURL();

            HttpPost request = new HttpPost(target.toString());
            StringEntity entity = new StringEntity(postRequestJson.toString(), HTTP.UTF_8);
            entity.setContentType("application/json");
            request.setEntity(entity);
            setRequiredHeaders(request, this);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            request.setHeader("Accept-Charset", "utf-8");
            request.setHeader("Authorization", authToken);

            HttpResponse responseObj = SyncComm.executeHttpRequest(request);
            String jsonData = null;
            // Any status other than 200 leaves jsonData null, and that null is what gets
            // converted.
            if (HttpStatus.SC_OK == responseObj.getStatusLine().getStatusCode()) {
                jsonData = SyncComm.inputStreamToString(responseObj.getEntity().getContent());
            }
            return stringToJSONObject(jsonData);
        } catch (Throwable t) {
            // Every failure, checked or not, reaches the caller as is. doAuthenticate catches only
            // Exception, so an Error thrown during registration passes through it.
            throw sneakyThrow(t);
        }
    }

    private void setAuthParameters(String pwdHash, String encKey, String keyCode, String userName, String regionCode) {
        m_pwdHash = pwdHash;
        m_encKey = encKey;
        m_keyCode = keyCode;
        m_userName = userName;
        m_regionCode = regionCode;
        DeviceDataSource.Settings.putString(m_appContext, KEY_CODE_ID, keyCode);
        DeviceDataSource.Settings.putString(m_appContext, NAME_ID, userName);
        DeviceDataSource.Settings.putString(m_appContext, REGION_CODE_ID, regionCode);

        // The device ID is created only once. resetParameters does not remove it, so the same ID
        // survives a sign-out and later logins. A random UUID is used when the license manager
        // gives none.
        if (m_deviceId.length() < 1) {
            String deviceId = LicenseManager.getUniqueDeviceId(m_appContext);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
            }
            m_deviceId = deviceId;
            DeviceDataSource.Settings.putString(m_appContext, DEVICE_ID, deviceId);
        }
    }

    private void setDeviceSecret(String deviceSecret) {
        // An empty or null secret is treated as a failed login and clears all stored credentials.
        if (deviceSecret == null || deviceSecret.length() <= 0) {
            resetParameters();
        } else {
            m_deviceSecret = deviceSecret;
            DeviceDataSource.Settings.putString(m_appContext, DEVICE_SECRET, deviceSecret);
        }
    }

    private static void setRequiredHeaders(HttpUriRequest request, SyncComm.IConnectParamProvider authProvider) {
        SyncComm.setRequiredHeaders(request, authProvider);
    }

    private static JSONObject stringToJSONObject(String jsonData) {
        return SyncComm.stringToJSONObject(jsonData);
    }

    /**
     * Create or just return the initialised class to access online storage
     *
     * @return The OnlineStore accessor class instance
     */
    public SyncOnlineStore createOnlineStore() {
        if (m_onlineStore == null) {
            m_onlineStore = new SyncOnlineStore(this);
        }
        return m_onlineStore;
    }

    /**
     * Authenticate the user and register this device to get authorisation for cloud operations
     *
     * @param accessCode access (key) code
     * @param userName   user name
     * @param pwdHash    password hash
     * @param decKey     encryption key
     * @return String code or identifier
     */
    public String doAuthenticate(String accessCode, String userName, String pwdHash, String decKey) {
        // A cached secret skips the network entirely. reAuthenticate clears the secret first so
        // that this shortcut does not apply there.
        if (isDeviceSecretOk()) {
            return "OK";
        }

        // Ask the Sky DB to authenticate the user
        SyncComm.AuthResult user = SyncComm.authenticateViaSkyDb(m_appContext,
                accessCode, userName, pwdHash);
        if (user == null) {
            return "ERR";
        } else if (user.authToken == null) {
            // No token but a known user: the region ID is returned in place of "OK" or "ERR", so
            // callers must treat any other string as a region.
            m_deviceSecret = "";
            return user.regionId;
        }

        JSONObject responseJson = null;
        try {
            // This must run before registration: the request reads m_userName and m_deviceId, and
            // getServiceUri reads m_regionCode. These values stay stored even if registration then
            // fails.
            setAuthParameters(pwdHash, decKey, accessCode, userName, user.regionId);
            responseJson = registerLinkedDevice(user.authToken);
            // If the response is null, optString throws and the catch below returns "ERR". An
            // empty DeviceSecret makes setDeviceSecret call resetParameters, which wipes the
            // credentials stored just above.
            setDeviceSecret(responseJson.optString("DeviceSecret"));
            if (!isDeviceSecretOk()) {
                return "ERR";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "ERR";
        }

        // The server-side device ID is optional. A missing field is ignored and the result is
        // still "OK". Without it, revocation falls back to the local device ID.
        try {
            String deviceServerId = responseJson.getJSONObject("LinkedDevice").getString("ID");
            if (deviceServerId != null) {
                DeviceDataSource.Settings.putString(m_appContext, DEVICE_SERVER_ID, deviceServerId);
            }
        } catch (Exception e) {
        }
        return "OK";
    }

    /**
     * Return global system container global ID (or an empty string if not found)
     *
     * @return ID
     */
    public String getCloudboxContainerId() {
        return DeviceDataSource.Settings.getString(m_appContext, CLOUDBOX_CONTAINER_GUID, "");
    }

    /**
     * Return global system container root folder ID (or an empty string if not found)
     *
     * @return ID
     */
    public String getCloudboxContainerRootId() {
        return DeviceDataSource.Settings.getString(m_appContext, CLOUDBOX_CONTAINER_ROOT, "");
    }

    /**
     * Finds the name of a storage container from a known ID value
     *
     * @param containerId Searched container ID value
     * @return Name of the container or an empty string (should not happen)
     */
    public String getContainerNameById(String containerId) {
        List<StorageContainer> layout = getStorageContainersList();
        if (layout != null) {
            for (StorageContainer cont : layout) {
                // Container IDs are matched case-sensitively here, unlike the folder IDs above.
                if (cont.getId().equals(containerId)) {
                    return cont.getName();
                }
            }
        }
        return "";
    }

    @Override
    public String getDeviceId() {
        return m_deviceId;
    }

    @Override
    public String getDeviceInfo() {
        try {
            // The format is "0;" followed by the Base64 device name. "" is returned if encoding
            // fails.
            return String.format("0;%s", encodeToBase64String(getDeviceName()));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Return the container ID of this device
     *
     * @return ID
     */
    public String getMyDeviceContainerId() {
        return DeviceDataSource.Settings.getString(m_appContext, MYDEVICE_CONTAINER_GUID, "");
    }

    public String getMyDeviceContainerRootId() {
        return DeviceDataSource.Settings.getString(m_appContext, MYDEVICE_CONTAINER_ROOT, "");
    }

    public String getMyDeviceLabel() {
        String manufacturer = android.os.Build.MODEL;
        // If it is an emulator
        if (manufacturer.equalsIgnoreCase("sdk") ||
                manufacturer.startsWith("Android SDK")) {
            manufacturer = "Emulator";
        }
        // The default applies only while no label is stored. An emulator gives "My Emulator".
        String defaultName = "My " + manufacturer;
        return DeviceDataSource.Settings.getString(m_appContext, MY_DEVICE_NAME, defaultName);
    }

    /**
     * Return full address of target folder for image upload (find or create one if requested)
     *
     * @param createIfMissing Flag to also create the remote folder
     * @return Relative URL of folder (container ID and folder ID joined with a colon)
     */
    public String getMyDeviceMediaFolderUrl(boolean createIfMissing) {
        String containerId = getMyDeviceContainerId();
        String folderId = DeviceDataSource.Settings.getString(m_appContext, MYDEVICE_MEDIAFOLDER_GUID, "");
        if (createIfMissing) {
            try {
                String parentId = getMyDeviceContainerRootId();
                // This proceeds when either ID is non-empty; both are not required.
                if (containerId.length() + parentId.length() > 0) {
                    folderId = createMediaFolderIfMissing(folderId, containerId, parentId);
                    DeviceDataSource.Settings.putString(m_appContext, MYDEVICE_MEDIAFOLDER_GUID, folderId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // A usable URL needs both parts. For example, "c1" and "f9" give "c1:f9".
        if (folderId.length() > 0 && containerId.length() > 0) {
            return containerId + ":" + folderId;
        } else {
            return "";
        }
    }

    public String getMyDeviceRootFolderUrl(boolean createIfMissing) {
        String rootId = getMyDeviceContainerRootId();
        if (rootId.length() > 0) {
            return getMyDeviceContainerId() + ":" + rootId;
        } else {
            return "";
        }
    }

    @Override
    public String getServiceUri() {
        // The region code fills the %s. For example, region "eu" gives
        // "mydata-eu.cloudstorage.example/v1/OnlineStorage". A stored override without %s ignores
        // the region.
        return String.format(DeviceDataSource.Settings.getString(m_appContext, WEB_SERVICE, WEB_SERVICE_STABLE), m_regionCode);
    }

    /**
     * Return a read-only view of the storage containers
     *
     * @return List of storage containers
     */
    public final List<StorageContainer> getStorageContainersList() {
        // This is a view, so it reflects later changes made by initStorageLayout.
        return Collections.unmodifiableList(m_storageContainers);
    }

    @Override
    public String getWebRequestAuthHeader() {
        if (m_deviceSecret != null) {
            try {
                StringBuilder sb = new StringBuilder();
                // The header is the Base64 of "2:user:deviceId:secret" with a "WRAuth " prefix. An
                // empty secret still yields a header. Only an encoding failure yields "".
                sb.append("2");
                sb.append(":");
                sb.append(m_userName);
                sb.append(":");
                sb.append(m_deviceId);
                sb.append(":");
                sb.append(m_deviceSecret);
                return "WRAuth " + encodeToBase64String(sb.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Load the storage containers and set up this device's container and media folder
     */
    public List<StorageContainer> initStorageLayout() {
        String cloudboxContainerId = "";
        String cloudboxContainerRoot = "";

        try {
            // Clean up previously initialized layout (if any)
            m_storageContainers.clear();

            String myContainerName = getMyDeviceLabel();
            StorageContainer myContainer = null;

            // Get the real JSON response for containers from the server
            SyncOnlineStore store = createOnlineStore();
            JSONObject containersJson = store.getStorageContainers();
            JSONObject containersResponse = containersJson.getJSONObject("d");
            JSONArray results = containersResponse.getJSONArray("results");

            // Fill and analyze containers
            for (int i = 0; i < results.length(); i++) {
                StorageContainer cont = new StorageContainer(results.getJSONObject(i));
                m_storageContainers.add(cont);
                // Collect Cloudbox information
                if (cont.getType() == StorageContainer.ContainerType.CLOUDBOX) {
                    cloudboxContainerId = cont.getId();
                    cloudboxContainerRoot = cont.getRootId();
                }
            }

            // Get my device container (stored or by name in list)
            String myContainerId = getMyDeviceContainerId();
            if (myContainerId.length() > 0) {
                // There is no break, so the last ID match wins. Its server name becomes the stored
                // device label.
                for (StorageContainer cont : m_storageContainers) {
                    if (myContainerId.equals(cont.getId())) {
                        cont.setMyMobileFlag(true);
                        setMyDeviceLabel(cont.getName());
                        myContainer = cont;
                        Log.v("Matched my device container by ID");
                    }
                }
            }

            // No cached container value works; try to search for the name
            if (myContainer == null) {
                // The name pass uses the label computed before the ID pass, and it runs only when
                // the ID pass found nothing.
                for (StorageContainer cont : m_storageContainers) {
                    if (myContainerName.equals(cont.getName())) {
                        cont.setMyMobileFlag(true);
                        myContainer = cont;
                        Log.v("Matched my device container by NAME");
                    }
                }
            }

            // Create my device container if the account has containers but none matched
            if (myContainer == null && m_storageContainers.size() > 0) {
                Log.v("Could not match my container. Recreating...");
                JSONObject myContainerJson = store.createContainer(myContainerName, "MobileContainer");
                if (myContainerJson == null) {
                    Log.e("Failed to create my device container");
                } else {
                    JSONObject containerDetails = myContainerJson.getJSONObject("d");
                    myContainer = new StorageContainer(containerDetails);
                    myContainer.setMyMobileFlag(true);
                    m_storageContainers.add(myContainer);
                    Log.v("Successfully created my device container");
                }
            }

            if (myContainer != null) {
                // Both IDs must be stored before the media folder step, which reads them back from
                // settings.
                DeviceDataSource.Settings.putString(m_appContext, MYDEVICE_CONTAINER_GUID, myContainer.getId());
                DeviceDataSource.Settings.putString(m_appContext, MYDEVICE_CONTAINER_ROOT, myContainer.getRootId());
                getMyDeviceMediaFolderUrl(true);
            }

            // Store cloudbox info as well
            DeviceDataSource.Settings.putString(m_appContext, CLOUDBOX_CONTAINER_GUID, cloudboxContainerId);
            DeviceDataSource.Settings.putString(m_appContext, CLOUDBOX_CONTAINER_ROOT, cloudboxContainerRoot);

            // Sort containers
            Collections.sort(m_storageContainers);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The read-only view is returned even after a failure, possibly empty or partial.
        return getStorageContainersList();
    }

    public boolean isAuthenticated() {
        return isDeviceSecretOk();
    }

    public boolean isMyDeviceLabelSet() {
        String customLabel = DeviceDataSource.Settings.getString(m_appContext, MY_DEVICE_NAME, "");
        return (customLabel.length() > 0);
    }

    @Override
    public boolean reAuthenticate() {
        // the service refused our device secret: drop it so that the device is registered again
        m_deviceSecret = "";
        return doAuthenticate(m_keyCode, m_userName, m_pwdHash, m_encKey).equalsIgnoreCase("OK");
    }

    public void resetParameters() {
        m_keyCode = "";
        m_userName = "";
        m_regionCode = "";
        m_deviceSecret = "";
        DeviceDataSource.Settings.remove(m_appContext, KEY_CODE_ID);
        DeviceDataSource.Settings.remove(m_appContext, NAME_ID);
        DeviceDataSource.Settings.remove(m_appContext, REGION_CODE_ID);
        DeviceDataSource.Settings.remove(m_appContext, DEVICE_SECRET);
    }

    /**
     * Revoke this device's link at the web service, then reset the local authentication state.
     */
    public void revokeAuthenticationToken() {
        // The server-assigned ID is preferred. The local device ID is used only when none was
        // stored.
        String devIdString = DeviceDataSource.Settings.getString(m_appContext, DEVICE_SERVER_ID, getDeviceId());
        // Regardless of the outcome (success, failure or any error), restore the initial authentication state
        revokeAuthenticationToken(this, devIdString);
        // Local state is reset whatever the revoke returns. The device ID and server ID are kept.
        resetParameters();
    }

    public void setMyDeviceLabel(String label) {
        // Blank labels are ignored, so the previous or default label remains.
        if (label != null && label.trim().length() > 0) {
            DeviceDataSource.Settings.putString(m_appContext, MY_DEVICE_NAME, label);
        }
    }

    private static boolean revokeAuthenticationToken(SyncComm.IConnectParamProvider authProvider, String devIdString) {
        boolean ok = false;
        try {
            // The device ID is placed inside guid'...' in the resource path.
            URI url = new URI("https", "//" + authProvider.getServiceUri() + "/LinkedDevices(guid'" + devIdString + "')", null);
            URL target = url.toURL();
            HttpDelete request = new HttpDelete(target.toString());
            setRequiredHeaders(request, authProvider);

            final HttpResponse response = SyncComm.executeHttpRequest(request);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Only 204 counts as success. A 200 or any other status reports false.
            if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                ok = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ok;
    }

    /**
     * Rethrows any throwable, checked or not, without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so any throwable, checked ones included, leaves
        // here unwrapped. This method never returns; the RuntimeException return type only lets
        // callers write "throw sneakyThrow(t)" so the compiler sees the path end.
        throw (T) thrown;
    }
}
