package com.obdator.security;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class ListPreferenceUtils {

    /**
     * Removes the fragments a list screen has attached, so that the screen can show its empty state instead.
     */
    public static void detachListPreferences(FragmentManager fragmentManager) {
        if (fragmentManager == null || fragmentManager.isDestroyed() || fragmentManager.getFragments().isEmpty()) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments()) {
            transaction.remove(fragment);
        }
        transaction.commitAllowingStateLoss();
    }
}
