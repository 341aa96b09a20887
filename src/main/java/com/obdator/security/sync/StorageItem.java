/*
 * Holds one entry of a storage listing (id, parent id, name, type, size, hash and last-modified
 * date), built from JSON, from explicit values or as a copy of another item. Items sort by name,
 * ignoring case.
 */
package com.obdator.security.sync;

import java.util.Date;

import org.json.JSONObject;

public class StorageItem implements Comparable<StorageItem> {

    private final String id;
    private final String parentId;
    private final String name;
    private final String type;
    private final String size;
    private final String hash;
    private Date lastmodified;

    /**
     * Copies every field of the given item; the Date reference is shared, not cloned.
     */
    public StorageItem(StorageItem lastFolder) {
        id = lastFolder.id;
        parentId = lastFolder.parentId;
        name = lastFolder.name;
        type = lastFolder.type;
        size = lastFolder.size;
        hash = lastFolder.hash;
        lastmodified = lastFolder.lastmodified;
    }

    public String getHash() {
        return hash;
    }

    public String getId() {
        return id;
    }

    public long getLastmodified(){
        // A missing date reads as 0.
        return lastmodified == null ? 0 : lastmodified.getTime();
    }

    public String getName(){
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public String getSize() {
        return size;
    }

    public String getType() {
        return type;
    }

    @Override
    public int compareTo(StorageItem other) {
        // compare names
        if (name == null)
            throw new IllegalArgumentException();
        // Both names are lowercased first, so "b.txt" sorts after "A.txt".
        return name.toLowerCase().compareTo(other.getName().toLowerCase());
    }

    public StorageItem(String id, String pid, String name, String type, String size, String hash, Date lastmodified){
        this.id = id;
        this.parentId = pid;
        this.name = name;
        this.type = type;
        this.size = size;
        this.hash = hash;
        this.lastmodified = lastmodified;
    }

    public StorageItem(JSONObject item) {
        this(item.optString("ID", ""),
             item.optString("ParentID", ""),
             item.optString("Name", ""),
             item.optString("Type", ""),
             item.optString("Size", ""),
             item.optString("Hash", ""),
             null
        );
        // The date is parsed after the other fields are set; a missing LastModifiedUtc passes null
        // to the parser.
        lastmodified = SyncUtils.jsonUtcDateToLocalDate(item.optString("LastModifiedUtc", null));
    }
}
