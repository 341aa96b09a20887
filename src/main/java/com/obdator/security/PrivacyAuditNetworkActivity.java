/*
 * Lists the device's current network connections and lets the user look up where a remote address
 * is. On each resume, updateUI refreshes PrivacyAuditNetworkHelper's connection dump, passing this
 * app's own pid, and rebuilds one NetworkEntryLayout row per entry below the list's first child.
 * Clicking a row hands its NetInfoEntry, stored as a tag, to onItemClickHandler. That method skips
 * local addresses and otherwise starts a QueryWhois thread behind a cancellable progress dialog.
 * The thread fetches XML from a configurable lookup URL, parses it with WhoisSAX, caches text and
 * coordinates per address, writes them to shared fields and posts to EventHandler, which shows the
 * result on the main thread.
 */
package com.obdator.security;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import com.obdator.security.PrivacyAuditNetworkHelper.NetInfoEntry;

public class PrivacyAuditNetworkActivity extends BaseActivity {

    private Context m_progressDialogContext = null;
    private ProgressDialog m_progressDialog = null;
    /**
     * Created on the main thread in onCreate, so its messages are handled there; the worker sends
     * an empty message only after it has filled the result fields.
     */
    private EventHandler m_whoisEventHandler = null;
    private QueryWhois m_whoisQueryThread = null;
    /**
     * Cached pid of this app's process; -1 means not yet found, so getMyPid keeps searching on
     * each call until a match is seen.
     */
    private int m_myPid = -1;

    /**
     * These are static, so every instance of the activity shares them, and the latest onCreate or
     * updateUI reassigns them.
     */
    private static PackageManager m_packageManager;
    private static LinearLayout m_list;
    private static LinkedList<NetInfoEntry> m_netInfo;
    private static TextView m_empty;

    /**
     * Result of the last lookup, written by the QueryWhois thread and read by showWhoisResult
     * after the handler message; 0.0 for both coordinates means no location is known.
     */
    private String m_whoisMsg = null;
    private double m_longitude = 0.0;
    private double m_latitude = 0.0;

    /**
     * Per-address lookup results for the life of this activity instance; every access is guarded
     * by cacheMonitor because worker threads read and write the map.
     */
    private final HashMap<String, CachedQuery> cacheWhois = new HashMap<String,
           CachedQuery>();
    private final Object cacheMonitor = new Object();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.privacy_audit_network);

        setupBreadCrumbs();
        setupButtonBar();
        setupStatusBar();

        // Must be set before onResume calls updateUI, because building rows calls getAppName,
        // which uses this static field.
        m_packageManager = getPackageManager();
        m_progressDialogContext = this;

        m_whoisEventHandler = new EventHandler();

        m_list = (LinearLayout) findViewById(R.id.networklist);
        m_empty = (TextView) findViewById(R.id.empty);
    }


    private void setupBreadCrumbs() {
        CustomLayouts.BreadCrumbs breadCrumbs = (CustomLayouts.BreadCrumbs) findViewById(R.id.topBand);
        breadCrumbs.setParameters(R.string.network_monitor_title, R.drawable.ic_menu_back, createActivityFinishListener());
    }

    private void setupButtonBar() {
        CustomLayouts.ButtonBar bar = (CustomLayouts.ButtonBar) findViewById(R.id.buttonBar);
        bar.setParameters(1, 0, null);
        bar.setParameters(2, 0, null);
        bar.setParameters(3, 0, null);
        bar.setParameters(4, R.string.help, createHowDoesThisWorkAgainListener(this, R.string.privacy_audit_networkmonitor_help_title, R.string.privacy_audit_networkmonitor_help_text));
    }

    private void setupStatusBar() {
        CustomLayouts.StatusBand statusBand = (CustomLayouts.StatusBand) findViewById(R.id.statusBand);
        statusBand.setParameters(R.drawable.statusinfo, R.string.network_monitor, R.string.network_monitor_status_description);
    }

    /**
     * Receives clicks on a row and returns without action when there is no view or no NetInfoEntry
     * tag on it.
     */
    public void onItemClickHandler(View v) {
        if (v == null) {
            return;
        }

        NetInfoEntry netinfo = (NetInfoEntry) v.getTag();
        if (netinfo == null) {
            return;
        }

        String ip = netinfo.remoteip;
        // safeIP returns true for addresses that need no lookup and may show its own dialog first,
        // so returning here ends the click.
        if (safeIP(ip)) {
            return;
        }
        if (netinfo.tcp6flag) {
            ip = netinfo.remoteip6.replaceFirst("FFFF:", "");
            ip = ip.replaceFirst("::", "");
            if (safeIP(ip)) {
                return;
            }
        }

        // The dialog is shown before the thread starts and is dismissed by EventHandler or
        // onPause; cancelling it stops the running query so that no result is posted.
        m_progressDialog = ProgressDialog.show(m_progressDialogContext,
                                               getString(R.string.appinspector_network_monitor_dlg_querying), getString(R.string.appinspector_network_monitor_dlg_wait), true);
        m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // m_whoisQueryThread is assigned just after this listener is set, and any
                // exception from stopping it is ignored.
                try {
                    m_whoisQueryThread.forceStop();
                } catch (Exception localException) {
                }
            }
        });
        m_progressDialog.setCancelable(true);
        // Each click starts a new thread and replaces this reference, so cancelling reaches only
        // the latest query.
        m_whoisQueryThread = new QueryWhois(ip);
        m_whoisQueryThread.start();
    }

    public class EventHandler
            extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing() || isDestroyed()) {
                return; // the answer came after the screen was closed
            }
            // The result fields are read here, after the worker wrote them and then sent this
            // message.
            showWhoisResult();
            dismissProgressDialog();
        }
    }

    @Override
    public void onPause() {
        // The dialog is dropped when the screen pauses, but the query thread is not stopped, so a
        // later result still reaches EventHandler.
        dismissProgressDialog();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connection list is rebuilt on every resume, not only on creation, so returning to
        // the screen shows a fresh snapshot.
        updateUI();
    }


    /**
     * One row of the connection table, inflated from its own layout into this LinearLayout.
     */
    private class NetworkEntryLayout extends LinearLayout {
        private final LinearLayout m_layout;
        private final TextView m_protocolField;
        private final TextView m_ipFieldLocal;
        private final TextView m_ipFieldRemote;
        private final TextView m_statusField;
        private final TextView m_appField;

        public NetworkEntryLayout(Context context) {
            super(context);
            LayoutInflater inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            inflater.inflate(R.layout.privacy_audit_netlist_item, this);

            m_layout = (LinearLayout) findViewById(R.id.netTable);
            m_protocolField = (TextView) findViewById(R.id.protocolField);
            m_ipFieldLocal = (TextView) findViewById(R.id.ipFieldLocal);
            m_ipFieldRemote = (TextView) findViewById(R.id.ipFieldRemote);
            m_statusField = (TextView) findViewById(R.id.statusField);
            m_appField = (TextView) findViewById(R.id.appField);
        }

        public void setParameters(NetInfoEntry netInfoEntry) {
            // This tag is the NetInfoEntry that onItemClickHandler reads back from the clicked
            // view.
            m_layout.setTag(netInfoEntry);
            try {
                // IPv6 entries show the IPv6 address fields and IPv4 entries the IPv4 ones, each
                // followed by a colon and the port.
                String localIpPort = netInfoEntry.tcp6flag ? netInfoEntry.localip6+":"+netInfoEntry.localport : netInfoEntry.localip+":"+netInfoEntry.localport;
                String remoteIpPort = netInfoEntry.tcp6flag ? netInfoEntry.remoteip6+":" : netInfoEntry.remoteip+":";
                remoteIpPort += netInfoEntry.remoteport == 0 ? "*" : netInfoEntry.remoteport;
                m_protocolField.setText(netInfoEntry.protocol);
                m_ipFieldLocal.setText(localIpPort);
                m_ipFieldRemote.setText(remoteIpPort);
                m_statusField.setText(PrivacyAuditNetworkHelper.netStatusToStr(netInfoEntry.status));
                m_appField.setText(getAppName(netInfoEntry.uid));

            } catch (Exception e) {
                Log.w("WebrootSecurity", e);
            }
        }
    }

    /**
     * Background lookup for one address; results go into the activity's shared fields and a
     * message to EventHandler, never directly into views.
     */
    private class QueryWhois extends Thread {

        private String m_queryIP = "";
        private Boolean m_forceStop = false;

        QueryWhois(String ip) {
            m_queryIP = ip;
        }

        /**
         * The flag tells run not to post a result, and the thread is then halted.
         */
        void forceStop() {
            m_forceStop = true;
            this.stop();
        }

        @Override
        public void run() {

            // A cached answer is copied into the shared fields and posted without network access.
            // The lock covers only map access, so the fetch below runs unlocked and two threads
            // for one address may both fetch, with the later put kept.
            synchronized (cacheMonitor) {
                if (cacheWhois.get(m_queryIP) != null) {
                    if (!m_forceStop) {
                        CachedQuery cq = cacheWhois.get(m_queryIP);
                        m_whoisMsg = cq.msg;
                        m_longitude = cq.longitude;
                        m_latitude = cq.latitude;
                        m_whoisEventHandler.sendEmptyMessage(0);
                    }
                    return;
                }
            }
            try {
                // The address is appended to a base URL read from preferences, which falls back to
                // a built-in default.
                URL url = new URL(AppPreferences.getStringPreference(getApplicationContext(), "PREF_WHOIS_URL", "http://xml.utrace.de/?query=") + m_queryIP);

                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true); // the handler reads localName, which a parser fills only with namespaces on (Android's default)
                SAXParser sp = spf.newSAXParser();

                XMLReader xr = sp.getXMLReader();
                WhoisSAX waxHandler = new WhoisSAX();
                // Set before parsing because WhoisSAXDataSet.toString reads this static context to
                // build its localized labels.
                WhoisSAX.setContext(getApplicationContext());

                xr.setContentHandler(waxHandler);

                // The stream is closed only after a successful parse; if parse throws, control
                // jumps to the catch block.
                InputStream urlInput = url.openStream();
                xr.parse(new InputSource(urlInput));
                urlInput.close();

                // getParsedData also runs a reverse DNS lookup, so this line can block on the
                // network.
                WhoisSAX.WhoisSAXDataSet data = waxHandler.getParsedData();
                m_whoisMsg = data.toString();
                // Double.parseDouble throws when a coordinate element was absent and kept its NA
                // default; the catch then replaces the message already built with the failure
                // text, and nothing is cached.
                m_longitude = data.getLongitudeAsDouble();
                m_latitude = data.getLatitudeAsDouble();
                CachedQuery cq = new CachedQuery();
                cq.msg = m_whoisMsg;
                cq.longitude = m_longitude;
                cq.latitude = m_latitude;
                synchronized (cacheMonitor) {
                    cacheWhois.put(m_queryIP, cq);
                }
            } catch (Exception e) {
                Log.w("WebrootSecurity", e);
                // Zero coordinates make showWhoisResult leave out the map button.
                m_whoisMsg = getString(R.string.appinspector_network_monitor_query_failed);
                m_longitude = m_latitude = 0.0;
            }
            // A cancelled query posts nothing, so no result dialog appears after cancel.
            if(!m_forceStop)
                m_whoisEventHandler.sendEmptyMessage(0);
        }
    }

    /**
     * SAX handler that copies the text of a fixed set of elements into a WhoisSAXDataSet, using
     * one flag per element to mark when the parser is inside it.
     */
    private static class WhoisSAX extends DefaultHandler {
        private boolean in_ip = false;
        private boolean in_country = false;
        private boolean in_region = false;
        private boolean in_isp = false;
        private boolean in_org = false;
        private boolean in_latitude = false;
        private boolean in_longitude = false;
        /**
         * Static, so all handlers share it and the latest setContext call wins.
         */
        private static Context m_context = null;

        private final WhoisSAXDataSet parsedDataSet = new WhoisSAXDataSet();

        public static void setContext(Context ctx) {
            m_context = ctx;
        }

        /**
         * Text goes into the field of whichever flag is set, checked in this order, and text
         * outside the tracked elements is ignored; the countrycode element fills country.
         */
        @Override
        public void characters(char[] cbuff, int start, int length) {
            if (in_ip) {
                parsedDataSet.ip = new String(cbuff, start, length);
            } else if (in_country) {
                parsedDataSet.country = new String(cbuff, start, length);
            } else if (in_region) {
                parsedDataSet.region = new String(cbuff, start, length);
            } else if (in_isp) {
                parsedDataSet.isp = new String(cbuff, start, length);
            } else if (in_org) {
                parsedDataSet.org = new String(cbuff, start, length);
            } else if (in_latitude) {
                parsedDataSet.latitude = new String(cbuff, start, length);
            } else if (in_longitude) {
                parsedDataSet.longitude = new String(cbuff, start, length);
            }
        }

        @Override
        public void endElement(String uri, String name, String qName) {
            if (name.equals("ip")) {
                in_ip = false;
            } else if (name.equals("countrycode")) {
                in_country = false;
            } else if (name.equals("region")) {
                in_region = false;
            } else if (name.equals("isp")) {
                in_isp = false;
            } else if (name.equals("org")) {
                in_org = false;
            } else if (name.equals("latitude")) {
                in_latitude = false;
            } else if (name.equals("longitude")) {
                in_longitude = false;
            }
        }
        /**
         * Runs resolve before returning, so the reverse lookup happens after parsing, on the
         * caller's thread.
         */
        WhoisSAXDataSet getParsedData() {
            parsedDataSet.resolve();
            return this.parsedDataSet;
        }

        @Override
        public void startElement(String namespaceURI, String localName,
                String qName, Attributes attrs) {
            if (localName.equals("ip")) {
                in_ip = true;
            } else if (localName.equals("countrycode")) {
                in_country = true;
            } else if (localName.equals("region")) {
                in_region = true;
            } else if (localName.equals("isp")) {
                in_isp = true;
            } else if (localName.equals("org")) {
                in_org = true;
            } else if (localName.equals("latitude")) {
                in_latitude = true;
            } else if (localName.equals("longitude")) {
                in_longitude = true;
            }
        }

        /**
         * Fields start as NA so a value missing from the response still prints; dns starts empty
         * and is filled by resolve.
         */
        private class WhoisSAXDataSet {
            private String ip = "NA";
            private String dns = "";
            private String country = "NA";
            private String region = "NA";
            private String isp = "NA";
            private String org = "NA";
            private String latitude = "NA";
            private String longitude = "NA";

            /**
             * The lookup runs only while dns is empty, and any exception leaves dns empty, which
             * toString then leaves out.
             */
            private void resolve() {
                if (dns.length() < 1) {
                    try {
                        dns = InetAddress.getByName(ip).getHostName();
                    } catch (Exception e) {
                        dns = "";
                    }
                }
            }

            /**
             * Throws NumberFormatException on the NA default; QueryWhois handles that case in its
             * catch block.
             */
            double getLatitudeAsDouble() {
                return Double.parseDouble(latitude);
            }

            double getLongitudeAsDouble() {
                return Double.parseDouble(longitude);
            }

            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                builder.append( "IP: " ).append( ip );

                // The DNS line appears only when a name was found and differs from the IP,
                // ignoring case, because getHostName returns the address text when no name is
                // found.
                if ( 0 < dns.length() && !dns.equalsIgnoreCase( ip ) ) {
                    builder.append( "\nDNS: " ).append( dns );
                }

                // Every label except IP and ISP comes from string resources, which is why the
                // static context must be set.
                builder.append( "\n" ).append( m_context.getString( R.string.appinspector_network_monitor_dlg_country ) )
                        .append( country ).append( "\n" ).append( m_context.getString( R.string.appinspector_network_monitor_dlg_region ) ).append( region )
                        .append( "\n" ).append( "ISP: " ).append( isp ).append( "\n" ).append( m_context.getString( R.string.appinspector_network_monitor_dlg_org ) )
                        .append( org ).append( "\n" ).append( m_context.getString( R.string.appinspector_network_monitor_dlg_latitude ) ).append( latitude )
                        .append( "\n" ).append( m_context.getString( R.string.appinspector_network_monitor_dlg_longitude ) ).append( longitude );

                return builder.toString();
            }
        }
    }

    /**
     * The null check lets both EventHandler and onPause call this; clearing the field makes later
     * calls do nothing.
     */
    private void dismissProgressDialog() {
        if (m_progressDialog != null) {
            m_progressDialog.dismiss();
            m_progressDialog = null;
        }
    }
    /**
     * Maps a uid to a display label: the first package for the uid that PackageManager resolves
     * gives its label, uid 0 with no package gives System, and anything else keeps the default
     * text.
     */
    private String getAppName(int uid) {
        String ret = "Unknown Application";
        PackageInfo pinfo = null;

        try {
            pinfo = m_packageManager.getPackageInfo(ret, 0);
        } catch (NameNotFoundException e) {
        }

        // Packages are searched by uid only when no package was found above and the uid is
        // positive.
        if (pinfo == null && uid > 0)
        {
            String[] packages = m_packageManager.getPackagesForUid(uid);

            if (packages != null) {
                for (int i = 0; i < packages.length; i++) {
                    if (packages[i] != null) {
                        try {
                            pinfo = m_packageManager.getPackageInfo(packages[i], 0);
                            // Setting i past the end stops the loop after the first package that
                            // resolves; a package that throws NameNotFoundException is skipped.
                            i = packages.length;
                        } catch (NameNotFoundException e) {
                        }
                    }
                }
            }
        }


        if(pinfo != null) {
            // is a known package name....
            ret = pinfo.applicationInfo.loadLabel(m_packageManager).toString();
        } else if (uid == 0) {
            // seems in no package, but uid 0 means this is for system...
            ret = "System";
        }

        return ret;
    }

    /**
     * Finds this app's pid by scanning running processes for one whose package list holds this
     * package name, ignoring case, and caches the first match.
     */
    private int getMyPid() {
        if (m_myPid < 0) {
            String myName = getPackageName();
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (null == activityManager) {
                // Without an ActivityManager the -1 sentinel is returned and nothing is cached.
                return m_myPid;
            }

            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
                    .getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                for (String pkg : procInfo.pkgList) {
                    if (myName.equalsIgnoreCase(pkg)) {
                        m_myPid = procInfo.pid;
                        return m_myPid;
                    }
                }
            }
        }

        return m_myPid;
    }

    private void refreshList() {
        // The empty-state text is shown only when the helper returned no entries.
        if (m_netInfo.size() == 0) {
            m_empty.setVisibility(View.VISIBLE);
        } else {
            m_empty.setVisibility(View.GONE);
        }
        // Child 0 is kept and every later child removed; for example, with 4 children, 3 views
        // from index 1 are dropped before the new rows are added.
        if (m_list.getChildCount() > 1) {
            m_list.removeViewsInLayout(1, m_list.getChildCount()-1);
        }
        for (NetInfoEntry entry : m_netInfo) {
            NetworkEntryLayout layout = new NetworkEntryLayout(m_list.getContext());
            layout.setParameters(entry);
            layout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            m_list.addView(layout);
        }
    }

    private boolean safeIP(String ip) {
        if (ip.equals("0.0.0.0"))
        {
            return true;
        }
        else if (ip.startsWith("127.") || ip.equals("1"))
            {
                // local connection - will not send out data - safe
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("localhost IP - safe");
                builder.setMessage("local connection");
                builder.show();

                return true;
            }
            else if (ip.equals("88.198.156.18"))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.appinspector_network_monitor_whois_dlg));
                        builder.setMessage(getString(R.string.appinspector_network_monitor_whois_dlg2));
                        builder.show();
                        return true;
                    }
        return false;
    }

    /**
     * Builds the dialog from the shared result fields and adds the map button only when at least
     * one coordinate is non-zero.
     */
    private void showWhoisResult() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Whois");
        builder.setMessage(m_whoisMsg);
        if (m_latitude != 0.0 || m_longitude != 0.0) {
            builder.setPositiveButton(R.string.appinspector_network_monitor_pinpoint, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Each coordinate is formatted with %f in the default locale after a literal
                    // plus; for example 48.1 and 11.5 give +48.100000,+11.500000, followed by a
                    // localized label in parentheses.
                    String geoUriString = "http://maps.google.com/maps?q=" + String.format("+%f,+%f", m_latitude, m_longitude)+"("+getString(R.string.appinspector_network_monitor_approximate_location)+")"+"&iwloc=A&hl=en";
                    Uri geoUri = Uri.parse(geoUriString);
                    Intent mapCall = new Intent(android.content.Intent.ACTION_VIEW, geoUri);
                    startActivity(mapCall);
                }
            });
        }
        builder.setNegativeButton(R.string.appinspector_network_monitor_dismiss, null);
        builder.show();
    }
    private void updateUI() {
        // The dump is run before the entries are read, and the result is stored in the static
        // field that refreshList walks.
        PrivacyAuditNetworkHelper.dumpNetworkInfo(getMyPid());
        m_netInfo = PrivacyAuditNetworkHelper.getNetInfoEntries();
        refreshList();
    }

    /**
     * Value kept per address in cacheWhois, mirroring the three shared result fields.
     */
    private class CachedQuery {
        String msg;
        double longitude;
        double latitude;
    }
}
