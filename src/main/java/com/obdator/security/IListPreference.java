/*
 * Callbacks for reporting an error and for opening an item's details.
 */
package com.obdator.security;

public interface IListPreference {
	void errorOccurred();
	void startIgnoreItemDetailsActivity(Object o);
}
