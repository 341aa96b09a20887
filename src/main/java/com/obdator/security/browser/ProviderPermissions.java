/*
 * Grants and revokes Android URI permissions on the provider URIs that ProviderSecureWeb builds,
 * for one client package at a time. grantPermissions records the package in shared static state,
 * grants access on each table root and per-row child URI, then calls refreshPermissions for the
 * ignored and blocked URL rows. refreshPermissions uses that stored package, so it only acts after
 * a grant and before a revoke. ProviderSecureWeb.insert calls it after adding a row so the new
 * row's URI becomes writable too.
 */
package com.obdator.security.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.browsing.IgnoreList;
import app.browsing.UrlBlockList;

import com.obdator.security.Log;

import java.util.EnumSet;

public class ProviderPermissions {

    /**
     * The one package that grants go to; a later grantPermissions call replaces it, and
     * revokePermissions sets it back to null.
     */
    private static String m_packageName;

    private ProviderPermissions() {
        // cannot be instantiated, all static
    } //end ProviderPermissions

    public static void grantPermissions(Context context, String packageName) {
        m_packageName = packageName;
        Uri uri = ProviderSecureWeb.getPREFERENCES_URI();

        context.grantUriPermission(m_packageName, uri, 
        		Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        for (PreferencesEnum pref : EnumSet.allOf(PreferencesEnum.class)) {
            // Per-preference child URIs take the enum id as the last segment, matching the
            // preferences/# rows that update() accepts, and get write access only.
            context.grantUriPermission(m_packageName, Uri.withAppendedPath(uri, pref.getId().toString()),
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        int i = 0;
        uri = ProviderSecureWeb.getCATEGORIES_URI();
        context.grantUriPermission(m_packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Category rows are addressed by position, so with three categories this grants write on
        // categories/0, categories/1 and categories/2.
        for (Integer catCount = i; catCount < CategoryList.size(context); catCount++) {
            context.grantUriPermission(m_packageName, Uri.withAppendedPath(uri, catCount.toString()), 
            		Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // The ignored and blocked roots get read and write so a client can query and insert; their
        // per-row children are handled by refreshPermissions.
        context.grantUriPermission(m_packageName, ProviderSecureWeb.getIGNORED_URLS_URI(), 
        		Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission(m_packageName, ProviderSecureWeb.getBLOCKED_URLS_URI(), 
        		Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission(m_packageName, ProviderSecureWeb.getVISITED_URLS_URI(), 
        		Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission(m_packageName, ProviderSecureWeb.getBLOCKED_IMAGE_PATTERNS_URI(),
				Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission(m_packageName, ProviderSecureWeb.getRESTRICT_TO_SITE_PATTERNS_URI(),
				Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission(m_packageName, ProviderSecureWeb.getUSER_ACCEPTED_EULA_URI(), 
        		Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Must run after m_packageName is set above, or the refresh would see null and grant
        // nothing.
        refreshPermissions(context);
        Log.i("Provider access granted to: " + m_packageName);
    } //end grantPermissions
    
    /**
     * refreshes write permission on provider: IgnoredUrls and Blocked Urls
     *       
     */
    public static void refreshPermissions(Context context) {
        // Null before any grant or after revokePermissions, and then no rows are granted.
        if (m_packageName != null) {
            Uri uri = ProviderSecureWeb.getIGNORED_URLS_URI();
            // The list sizes are read on every call, so a row added since the last grant, such as
            // position size-1 after an insert, gets its ignored_urls/N write grant here.
            for (Integer catCount = 0; catCount < IgnoreList.size(context); catCount++) {
                context.grantUriPermission(m_packageName, Uri.withAppendedPath(uri, catCount.toString()), 
                		Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
            }

            uri = ProviderSecureWeb.getBLOCKED_URLS_URI();
            for (Integer catCount = 0; catCount < UrlBlockList.size(context); catCount++) {
                context.grantUriPermission(m_packageName, Uri.withAppendedPath(uri, catCount.toString()), 
                		Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    } //end refreshPermissions

    /**
     * Context.revokeUriPermission without a package name removes the grant from every package that
     * holds it, not just m_packageName.
     */
    public static void revokePermissions(Context context) {
        Uri uri = ProviderSecureWeb.getCATEGORIES_URI();
        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The per-row loops use the lists' current sizes, so only positions 0 to size-1 at the
        // time of this call are revoked.
        for (Integer catCount = 0; catCount < CategoryList.size(context); catCount++) {
            context.revokeUriPermission(Uri.withAppendedPath(uri, catCount.toString()), 
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        uri = ProviderSecureWeb.getIGNORED_URLS_URI();
        context.revokeUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        for (Integer catCount = 0; catCount < IgnoreList.size(context); catCount++) {
            context.revokeUriPermission(Uri.withAppendedPath(uri, catCount.toString()), 
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        uri = ProviderSecureWeb.getPREFERENCES_URI();
        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Mirrors the grant loop, using the enum ids as the last path segment.
        for (PreferencesEnum pref : EnumSet.allOf(PreferencesEnum.class)) {
            context.revokeUriPermission(Uri.withAppendedPath(uri, pref.getId().toString()), 
            		Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        uri = ProviderSecureWeb.getBLOCKED_URLS_URI();
        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        for (Integer catCount = 0; catCount < UrlBlockList.size(context); catCount++) {
            context.revokeUriPermission(Uri.withAppendedPath(uri, catCount.toString()), 
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        context.revokeUriPermission(ProviderSecureWeb.getVISITED_URLS_URI(), 
        		Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
        context.revokeUriPermission(ProviderSecureWeb.getBLOCKED_IMAGE_PATTERNS_URI(), 
        		Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.revokeUriPermission(ProviderSecureWeb.getRESTRICT_TO_SITE_PATTERNS_URI(), 
        		Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.revokeUriPermission(ProviderSecureWeb.getUSER_ACCEPTED_EULA_URI(), 
        		Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Clearing the package makes later refreshPermissions calls do nothing until
        // grantPermissions runs again.
        m_packageName = null;
    } //end revokePermissions
}
