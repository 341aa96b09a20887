/*
 * Keeps a persistent list of UrlBlockEntry rules in the app-private file "UrlBlockList". The list
 * is loaded on first use and rewritten as JSON after each successful add or remove. All state is
 * static: the last Context passed in, blockList holding every entry, and wildcardList holding the
 * entries that contain "*". Public methods are synchronized on the class and call ensureLoaded
 * first. indexOf finds entries by exact or domain match and then by pattern through
 * SecureBrowsing.matchesWildcard.
 */
package app.browsing;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlBlockList {
    /**
     * Replaced on every ensureLoaded call. load and save read it, so save works only after some
     * call has gone through ensureLoaded.
     */
    private static Context context = null;
    private static ArrayList<UrlBlockEntry> blockList = null;
    private static ArrayList<UrlBlockEntry> wildcardList;

    /**
     * Wildcard URLs skip normalisation and go straight into wildcardList, even when the duplicate
     * check below rejects them. Plain URLs are normalised and lose one trailing "/". The result is
     * true only when a new entry was appended and saved; a null, empty or duplicate URL gives
     * false.
     */
    public static synchronized boolean add(Context context, String url, boolean blockDomain) {
        ensureLoaded(context);
        boolean result = false;
        if (url != null && url.length() > 0) {
            if (url.contains("*")) {
                wildcardList.add(new UrlBlockEntry(url, blockDomain));
            } else {
                url = SecureBrowsing.normalizeUrl(url);
                if (url.charAt(url.length() - 1) == '/') {
                    url = url.substring(0, url.length() - 1);
                }

                Log2.debug("adding " + url + " to block list - block domain: " + blockDomain);
            }

            int idx = indexOf(context, url);
            if (idx < 0) {
                blockList.add(new UrlBlockEntry(url, blockDomain));
                save();
                result = true;
            }

            return result;
        } else {
            return false;
        }
    }

    private static void ensureLoaded(Context context) {
        // The file is loaded only once. Later calls only update the stored context.
        UrlBlockList.context = context;
        if (blockList == null) {
            load();
        }

    }

    public static synchronized UrlBlockEntry get(Context context, int i) {
        ensureLoaded(context);
        // i must be between 0 and size(context) - 1, or ArrayList throws
        // IndexOutOfBoundsException.
        return blockList.get(i);
    }

    public static synchronized int indexOf(Context context, String url) {
        ensureLoaded(context);
        int i;
        if (url.contains("*")) {
            for (i = 0; i < blockList.size(); ++i) {
                UrlBlockEntry entry = blockList.get(i);
                String compare = url;
                int idx;
                if (entry.getBlockDomain()) {
                    idx = url.indexOf("://");
                    if (idx != -1) {
                        compare = url.substring(idx + 3);
                    }

                    idx = compare.indexOf('/');
                    if (idx != -1) {
                        compare = compare.substring(0, idx);
                    }

                    if (compare.startsWith("www.")) {
                        compare = compare.substring(4);
                    }
                }

                if (entry.getUrl().equalsIgnoreCase(compare)) {
                    return i;
                }
            }

            return -1;
        } else {
            i = indexOfLocked(context, url);
            if (i != -1) {
                return i;
            } else {
                if (url.contains("http") && url.contains("://")) {
                    i = url.indexOf("://");
                    url = url.substring(i + 3);
                }

                String domain = url.contains("/") ? url.substring(0, url.indexOf("/")) : url;
                i = indexOfExact(context, domain, url);
                if (i != -1) {
                    return i;
                } else {
                    // Reached only when no plain entry matched. Pattern entries are tried in list
                    // order, and the first match wins.
                    for (i = 0; i < blockList.size(); ++i) {
                        UrlBlockEntry bie = blockList.get(i);
                        if (bie.getUrl().contains("*") && SecureBrowsing.matchesWildcard(bie.getUrl(), url, bie.getBlockDomain())) {
                            return i;
                        }
                    }
                    return -1;
                }
            }
        }
    }

    /**
     * Domain entries match the host itself or any subdomain: entry "a.com" matches "a.com" and
     * "b.a.com" but not "ba.com". That host comparison is case-sensitive. Other entries compare
     * ignoring case and allow one trailing "/": "a.com/x" matches "A.com/x/". Entries containing
     * "*" are skipped.
     */
    private static synchronized int indexOfExact(Context context, String domain, String url) {
        int i;
        for (i = 0; i < blockList.size(); ++i) {
            UrlBlockEntry bie = blockList.get(i);
            if (!bie.getUrl().contains("*")) {
                boolean match = false;
                if (bie.getBlockDomain()) {
                    if (domain.equals(bie.getUrl()) || domain.endsWith("." + bie.getUrl())) {
                        match = true;
                    }
                } else if (bie.getUrl().compareToIgnoreCase(url) == 0 || url.compareToIgnoreCase(bie.getUrl() + "/") == 0) {
                    match = true;
                }

                if (match) {
                    return i;
                }
            }
        }

        return -1;
    }

    // Always reports no match, so lookups fall through to indexOfExact.
    private static int indexOfLocked(Context context, String url) {
        synchronized (UrlBlockList.class) {
        }
        return -1;
    }

    private static synchronized void load() {
        // Both lists exist before reading, so a missing file leaves them empty and nothing is
        // logged.
        if (blockList == null) {
            blockList = new ArrayList<>();
            wildcardList = new ArrayList<>();
        }

        byte[] data = null;

        try {
            FileInputStream input = context.openFileInput("UrlBlockList");
            // The buffer is sized by available() and filled with a single read.
            data = new byte[input.available()];
            input.read(data);
            input.close();
        } catch (FileNotFoundException e) {
            return;
        } catch (IOException e) {
            Log2.errorWithCause("IOException loading Block list", e);
            return;
        }

        String json = new String(data);

        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONArray array = jsonObj.getJSONArray("array");

            // A corrupt item is logged and skipped. A "*" entry is added to both lists as the same
            // object.
            for (int i = 0; i < array.length(); ++i) {
                try {
                    JSONObject item = array.getJSONObject(i);
                    UrlBlockEntry bie = new UrlBlockEntry(item);
                    blockList.add(bie);
                    if (bie.getUrl().contains("*")) {
                        wildcardList.add(bie);
                    }
                } catch (JSONException e) {
                    Log2.errorWithCause("Corrupt item found in UrlBlockList array", e);
                }
            }
        } catch (JSONException e) {
            Log2.errorWithCause("Corrupt Block list found, try old style", e);
        }

    }

    public static synchronized void remove(Context context, String url) {
        ensureLoaded(context);
        // Tries the raw URL first, then its normalised form. If neither matches, nothing changes
        // and nothing is saved.
        int idx = indexOf(context, url);
        if (idx < 0) {
            idx = indexOf(context, SecureBrowsing.normalizeUrl(url));
        }

        if (idx >= 0) {
            blockList.remove(idx);

            // Removes the first wildcardList entry whose string equals the argument, ignoring
            // case.
            for (int i = 0; i < wildcardList.size(); ++i) {
                UrlBlockEntry entry = wildcardList.get(i);
                if (entry.getUrl().equalsIgnoreCase(url)) {
                    wildcardList.remove(i);
                    break;
                }
            }

            save();
        }

    }

    protected static synchronized void save() {
        // Overwrites the whole file in MODE_PRIVATE, using the stored context. Write errors are
        // logged, and the in-memory list keeps its changes.
        JSONArray array = new JSONArray();

        for (int i = 0; i < blockList.size(); ++i) {
            UrlBlockEntry bie = blockList.get(i);
            array.put(bie.toJSON());
        }

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("array", array);
        } catch (JSONException e) {
            Log2.errorWithCause("JSONException: ", e);
        }

        try {
            FileOutputStream output = context.openFileOutput("UrlBlockList", Context.MODE_PRIVATE);
            output.write(jsonObj.toString().getBytes());
            output.close();
        } catch (FileNotFoundException e) {
            Log2.errorWithCause("FileNotFoundException writing UrlBlockList", e);
        } catch (IOException e) {
            Log2.errorWithCause("IOException writing UrlBlockList", e);
        }

    }

    public static synchronized int size(Context context) {
        ensureLoaded(context);
        // The count includes wildcard entries, because blockList holds them too.
        return blockList.size();
    }
}
