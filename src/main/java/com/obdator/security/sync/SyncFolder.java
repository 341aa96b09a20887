/*
 * Holds an unchangeable description of a sync folder: its name, ids, local path and favorite flag.
 * Sorting puts favorites first and then orders by display name.
 */
package com.obdator.security.sync;

public class SyncFolder implements Comparable<SyncFolder> {
	private final String m_displayName;
	private final String m_itemId;
	private final String m_containerId;
	private final String m_localPath;
	private final boolean m_isFavorite;
	
	public SyncFolder(SyncFolder _copy) {
		m_displayName=_copy.m_displayName;
		m_itemId=_copy.m_itemId;
		m_containerId=_copy.m_containerId;
		m_localPath=_copy.m_localPath;
		m_isFavorite=_copy.m_isFavorite;
	}
	
	public SyncFolder(String _displayName, String _containerId, String _itemId, String _localPath, boolean _isFav) {
		m_displayName=_displayName;
		m_itemId=_itemId;
		m_containerId=_containerId;
		m_localPath=_localPath;
		m_isFavorite=_isFav;
	}

	@Override
	public int compareTo(SyncFolder _folder) {
		// Example: a favorite named "zeta" sorts before a non-favorite named "alpha"; otherwise
		// names compare in lower case, and a null name counts as empty.
		if(m_isFavorite!=_folder.m_isFavorite) {
			return (m_isFavorite==true)?-1:1;
		} 

		String thisName = m_displayName==null ? "":m_displayName.toLowerCase();
		String otherName = _folder.m_displayName==null ? "":_folder.m_displayName.toLowerCase();
		
		return thisName.compareTo(otherName);
	}
	
	/* getters */
	public String getContainerId() { return m_containerId; }
	public String getDisplayName() { return m_displayName; } 
	public String getItemId() { return m_itemId; }
	public String getLocalPath() { return m_localPath; }
	public boolean isFavoritesFolder() { return m_isFavorite; }
}
