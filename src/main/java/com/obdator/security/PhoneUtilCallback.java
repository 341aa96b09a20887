package com.obdator.security;

/**
 * Callback with one method that receives whether an operation succeeded.
 */
public abstract class PhoneUtilCallback {
    public abstract void onComplete(boolean success);
}
