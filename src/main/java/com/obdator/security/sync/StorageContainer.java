/*
 * Represents one storage container read from a JSON record: it maps the record's type string to a
 * ContainerType, and provides an icon and a sort order for listings. The type is worked out in the
 * constructor and again whenever setMyMobileFlag is called, because a mobile container's type
 * depends on that flag.
 */
package com.obdator.security.sync;

import com.obdator.security.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorageContainer implements Comparable<StorageContainer> {

    public enum ContainerType { CLOUDBOX, SYNCHRONIZED, MYMOBILE, MOBILE, BACKUP, UNKNOWN }

    private final String id;
    private final String rootId;
    private String name;
    private final String type;
    private ContainerType containerType = ContainerType.UNKNOWN;
    private boolean myDevice;

    public StorageContainer(JSONObject json) {
       // Missing fields become empty strings, so id, rootId, name and type are never null after
       // parsing.
       id = json.optString("ID", "");
       rootId = json.optString("RootID", "");
       name = json.optString("Name", "");
       type = json.optString("Type", "");
       // myDevice is still false at this point, so a MobileContainer starts as MOBILE until
       // setMyMobileFlag(true) recomputes its type.
       containerType = getEnumType();
       // A backup container gets the first non-empty Hostname attribute appended, so "Laptop" with
       // Hostname "HOME-PC" becomes "Laptop (HOME-PC)". A missing or malformed Attributes block
       // throws into the catch and leaves the name unchanged.
       if (containerType == ContainerType.BACKUP) {
           // modify name for backup device
           try {
               JSONObject attr = json.getJSONObject("Attributes");
               JSONArray attributes = attr.getJSONArray("results");
               for (int i = 0; i < attributes.length(); ++i) {
                   JSONObject attribute = attributes.getJSONObject(i);
                   String key = attribute.getString("Name");
                   if ("Hostname".equals(key)) {
                       key = attribute.getString("Value");
                       if (key != null && key.length() > 0) {
                           name +=" ("+key+")";
                           break;
                       }
                   }
               }
           } catch (Exception e) {
               e.printStackTrace();
           }
       }
    }

    private ContainerType getEnumType() {
        // Type strings match ignoring case, and two different strings both map to CLOUDBOX.
        if ("CloudboxContainer".equalsIgnoreCase(type) || "AnywhereContainer".equalsIgnoreCase(type))
            return ContainerType.CLOUDBOX;
        if ("BackupContainer".equalsIgnoreCase(type))
            return ContainerType.BACKUP;
        if ("SynchronizedContainer".equalsIgnoreCase(type))
            return ContainerType.SYNCHRONIZED;
        if ("MobileContainer".equalsIgnoreCase(type)) {
            if (myDevice)
                return ContainerType.MYMOBILE;
            return ContainerType.MOBILE;
        }
        return ContainerType.UNKNOWN;
    }

    private ContainerType getTypeForComparisons() {
        // MYMOBILE and MOBILE sort as one group, so their names decide the order between them.
        return containerType == ContainerType.MYMOBILE ? ContainerType.MOBILE : containerType;
    }

    public int getIconId() {
        switch(containerType) {
            case CLOUDBOX: return R.drawable.sync_cont_cloudbox;
            case SYNCHRONIZED: return R.drawable.sync_cont_synced;
            case MYMOBILE: return R.drawable.sync_cont_mymobile;
            case MOBILE: return R.drawable.sync_cont_mobile;
            case BACKUP: return R.drawable.sync_cont_backup;
        }
        // UNKNOWN has no icon and returns 0.
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRootId() {
        return rootId;
    }

    public ContainerType getType() {
        return containerType;
    }

    public void setMyMobileFlag(boolean myDevice) {
        this.myDevice = myDevice;
        containerType = getEnumType();
    }

    @Override
    public int compareTo(StorageContainer container) {

        // put Cloudbox at the top, always
        if (getType() == StorageContainer.ContainerType.CLOUDBOX && container.getType() != StorageContainer.ContainerType.CLOUDBOX)
            return -1;
        if (container.getType() == StorageContainer.ContainerType.CLOUDBOX)
            return 1;

        // sort by container type
        int typeCompare = getTypeForComparisons().compareTo(container.getTypeForComparisons());
        // Other types follow the enum's declaration order: SYNCHRONIZED, then mobile, then BACKUP,
        // then UNKNOWN. Within one type, lowercased names are compared, so "alpha" comes before
        // "Beta".
        if (typeCompare == 0) {
            // sort within types alphabetically but case-insensitive
            String thisCompare = name == null ? "" : name.toLowerCase();
            String otherCompare = container.name == null ? "" : container.name.toLowerCase();
            return thisCompare.compareTo(otherCompare);
        }
        return typeCompare;
    }
}
