package com.obdator.security.browser.controls;

/**
 * A simple interface to be notified when a user clicks on the URL
 * edit control.
 */
public interface UrlAddressListener
{
    /**
     * Method called to notify the listener that the current page must
     * be refreshed and reloaded.
     */
    public void onRefreshPage();

    /**
     * Method called to notify the listener that the current page must
     * have its loading stopped.
     */
    public void onStopPageLoad();

    /**
     * Method called to notify the listener that the user
     * is wanting to view the SSL certificate.
     */
    public void onShowCertificate();
}
