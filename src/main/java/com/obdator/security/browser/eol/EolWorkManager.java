/*
 * Declares an empty class with no fields or methods.
 */
package com.obdator.security.browser.eol;

public class EolWorkManager
{
}
