package com.obdator.security.sync;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.obdator.security.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * a collection of helper methods for the sync feature
 */
public class SyncUtils
{
    public static final String MIME_TYPE_IMAGE_PREFIX = "image/";
    public static final String MIME_TYPE_VIDEO_PREFIX = "video/";

    private static final int BYTES_GB                 = 1024 * 1024 * 1024;
    private static final int BYTES_MB                 = 1024 * 1024;
    private static final int BYTES_KB                 = 1024;
    private static final int BYTES_1B                 = 1;

    private static final String UNITS_BS              = "Bytes";
    private static final String UNITS_GB              = "GB";
    private static final String UNITS_MB              = "MB";
    private static final String UNITS_KB              = "KB";
    private static final String UNITS_1B              = "1 Byte";

    private static final String TAG                   = "WebrootSecurity";

    private static final String   m_localExternalStorageRoot;
    private static final String   m_localEmmcRoot = SyncUtils.addTrailingSlash("/mnt/emmc");

    static {
        m_localExternalStorageRoot = SyncUtils.addTrailingSlash(Environment.getExternalStorageDirectory().getPath());
    }

    private static final ConcurrentHashMap<String, String> md5hash = new ConcurrentHashMap<String, String>();
    // Prevent instantiation
    private SyncUtils()
    {
    }


    public static void LogException(Exception e,String tab,String name)
    {
        String exChain = "\tMessage: " + e.getMessage() + "\n" +
                "\tLocalized Message: " + e.getLocalizedMessage() + "\n" +
                "\tCause: " + e.getCause() + "\n" +
                "\tString: " + e.toString();
        Log.e(TAG,tab + ":" + name + ": Exception: " + e.getClass().getName() + "\n" + exChain);
    }

    public static String addTrailingSlash(String value)
    {
        if ( value != null )
        {
            if ( !value.endsWith(File.separator) )
                value += File.separator;
        }
        return value;
    }

    public static void clearRemoteFileCacheFolder(long maxAge_ms)
    {
        // First, clear the thumbnail cache (since they are tied to the files in this cache).
        clearThumbnailCache();

        // Next, clear the regular file cache.
        String path = SyncUtils.getServerFileCacheFolder();
        try
        {
            long checkTime = (new Date()).getTime() - maxAge_ms;
            File cacheFolder = new File(path);
            File[] list = cacheFolder.listFiles();
            if ( list != null )
            {
                long lastModified;
                for ( File f : list )
                {
                    if ( f.isFile() )
                    {
                        lastModified = f.lastModified();
                        if ( f.length() == 0 || lastModified < checkTime )
                        {
                            Log.v(TAG, "Deleting file from sync cache: " + f.getName());
                            f.delete();
                        }
                    }
                }
            }
        }
        catch ( Exception e )
        {
            Log.e(TAG, "Failed to clear sync cache", e);
        }
        SyncUtils.createNomedia(path, false);
    }

    private static void clearThumbnailCache()
    {
        String path = SyncUtils.getThumbnailCacheFolder();
        try
        {
            File cacheFolder = new File(path);
            File[] list = cacheFolder.listFiles();
            if ( list != null )
            {
                for ( File f : list )
                    f.delete();
            }
        }
        catch ( Exception e )
        {
            Log.e(TAG, "Failed to clear thumbnail cache", e);
        }
        SyncUtils.createNomedia(path, false);
    }

    public static int compareTimestamps(String timestamp, File f)
    {
        // A null or unparsable timestamp is replaced by the current time, so a file modified
        // earlier compares as older.
        Date ts = SyncUtils.convertYYYYMMDDhhmmssToDate(timestamp);
        if ( ts == null )
            ts = new Date();
        return compareTimestamps(ts.getTime(),f);
    }

    public static int compareTimestamps(long ts, File f)
    {
        // Treat timestamps 1-second apart as matching (1 second to allow for
        // underlying filesystem variations).

        long checkMatchTime = ts / 1000;
        long fileMatchTime = f.lastModified() / 1000;

        // The one-second tolerance applies only when the whole-second value of ts is odd, because
        // FAT32 stores times in 2-second units. For example, ts 1001 s against a file at 1000 s
        // returns 0, but ts 1000 s against a file at 1001 s returns -1.
        if ( (checkMatchTime % 2) > 0   // timestamp unit is 2s for FAT32 file system
             && (-1 <= checkMatchTime - fileMatchTime && checkMatchTime - fileMatchTime <= 1) )
            return 0;

        // Both sides are truncated to whole seconds first, so values that differ only in
        // milliseconds compare equal. -1 means the file is newer than ts and 1 means it is older.
        if ( checkMatchTime < fileMatchTime )
            // local file is newer
            return -1;
        else if ( checkMatchTime > fileMatchTime )
            // local file is older
            return 1;

        return 0;
    }

    public static String computeMD5Hash(File f)
    {
        try {
            // 512 * 1024 * 1024 = 536,870,912 still fits in an int. Only files strictly larger
            // than this use the cache; smaller files are always hashed in full.
            if (f.length() > 512*1024*1024) {
                /* Note: for large files, we save the hash value, keyed by canonical path, last modified, length
                         and the first bytes of the file, into a map. If an entry exists in the map for a request
                         parameter set, then the previously-computed hash value is returned. */
                String key = computeMD5key(f);
                String result = md5hash.get(key);
                if (result == null) {
                    // The size is checked before each insert, so the map holds at most about 201
                    // entries. Once it exceeds 200 it is emptied entirely rather than trimmed.
                    if (md5hash.size() > 100) {
                        Log.e("md5hash size is getting too big: " + md5hash.size());
                        if (md5hash.size() > 200) md5hash.clear();
                    }
                    result = computeMD5value(f);
                    // An empty result means hashing failed. It is not cached, so the next call
                    // tries again.
                    if (result.length() > 0) md5hash.put(key, result);
                }
                return result;
            }
        } catch (Exception ignored) {
            /* no cache key */
        }
        // Any exception while building the key ends up here, and the file is then hashed in full
        // without caching.
        return computeMD5value(f);
    }

    private static String computeMD5key(File f) throws IOException, NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // The key covers the canonical path, last-modified time, length and the first read of up
        // to 1024 bytes. A change that leaves all four the same maps to the same key and returns
        // the stored hash.
        digest.update((f.getCanonicalPath() + f.lastModified() + f.length()).getBytes());
        InputStream is = new FileInputStream(f);
        byte[] buffer = new byte[1024];
        // This is a single read, so it may return fewer than 1024 bytes. An empty file returns -1
        // and adds nothing.
        int read = is.read(buffer);
        if (read > 0) digest.update(buffer, 0, read);
        is.close();
        byte [] md5sum = digest.digest();
        StringBuilder result = new StringBuilder("");
        String md5Hash = "";
        for (byte b : md5sum)
        {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the low two with any
            // leading zero. For example, byte 0x0A becomes 266, then "10a", then "0a". The full
            // result is 32 hex characters.
            result.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            md5Hash = result.toString();
        }
        return md5Hash.toUpperCase();
    }

    private static String computeMD5value(File f)
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("MD5");

            // Generate MD5 hash
            InputStream is = new FileInputStream(f);
            byte[] buffer = new byte[1024];

            // Read stream to EOF
            int read = 0;
            // A read that returns 0 just loops again. Only -1 (end of stream) ends the loop.
            do
            {
                read = is.read(buffer);
                if ( read > 0 )
                    digest.update(buffer, 0, read);
            }
            while ( read != -1 );
            is.close();

            // Convert to hex string
            StringBuilder result = new StringBuilder("");
            String md5Hash = "";
            byte[] md5sum = digest.digest();
            for ( byte b : md5sum )
            {
                result.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
                md5Hash = result.toString();
            }

            return md5Hash.toUpperCase();
        }
        catch ( Exception e )
        {
            // Any failure, such as a missing or unreadable file, returns "" instead of throwing,
            // so callers must check for an empty result.
            return "";
        }
    }

    public static String convertDateToYYYYMMDDhhmmss(Date d)
    {
        if (d == null) return null;
        // The result is 14 digits in the default time zone: four-digit year, then two digits each
        // for month, day, 24-hour hour, minute and second.
        return String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", d);
    }

    public static Date convertYYYYMMDDhhmmssToDate(String datestring)
    {
        if (datestring == null) return null;
        Date date;
        try
        {
            // A new formatter is created on every call because SimpleDateFormat is not
            // thread-safe. The string is read in the default time zone.
            DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            date = format.parse(datestring);
        }
        catch (Exception e)
        {
            // the string is not a valid timestamp
            date = null;
        }
        return date;
    }

    public static boolean copyFile(File src, File dest)
    {
        try
        {
            FileInputStream fis = new FileInputStream(src);
            FileOutputStream fos = new FileOutputStream(dest);

            int cnt;
            byte[] buffer = new byte[4096];
            // FileOutputStream truncates an existing destination, so dest is overwritten, not
            // appended to. Any exception is reported only as false.
            while ( (cnt = fis.read(buffer)) > 0 )
            {
                fos.write(buffer, 0, cnt);
            }
            fis.close();
            fos.close();
            return true;
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    /**
     * A .nomedia file makes the Android media scanner skip the folder. If the file already exists,
     * createNewFile does nothing, and all failures are ignored.
     */
    public static void createNomedia(String folder, boolean mkdirs)
    {
        try
        {
            folder = addTrailingSlash(folder);
            if ( mkdirs )
                new File(folder).mkdirs();
            File f = new File(folder + ".nomedia");
            f.createNewFile();
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Deletion continues past failures. The result is false if any entry or the source itself
     * remains. If listFiles returns null for an unreadable directory, its children are skipped and
     * the final delete usually fails.
     */
    public static boolean deleteFileOrDirectoryRecursively(File source)
    {
        boolean ok = true;
        if ( source.isDirectory() )
        {
            File[] files = source.listFiles();
            if ( files != null )
            {
                for (File f : files)
                {
                    if (f.isDirectory())
                    {
                        if (!deleteFileOrDirectoryRecursively(f))
                            ok = false;
                    }
                    else
                    {
                        if ( !f.delete() )
                            ok = false;
                    }
                }
            }
        }
        if ( !source.delete() )
            ok = false;
        return ok;
    }

    /**
     * Returns true when the file must not be uploaded. filePath must not be null. The cache-folder
     * lookup creates that folder as a side effect.
     */
    public static boolean excludeFromUpload(Context context, String filePath, String mimeType)
    {
        // Exclude the following files/folders:
        //  - those in the private folder of this app under local storage.
        //  - those in the cache folder for downloaded files under local storage.
        //  - those under the "webroot" folder of local storage.
        //  - anything under an "MP3" folder of local storage or eMMC.
        //  - any file or folder that starts with "." (hidden on Linux/Unix OSs).
        //  - anything that is not of the given media type (typically image or video).
        return (filePath.startsWith(SyncUtils.getLocalPrivateRoot(context)) ||
                filePath.startsWith(SyncUtils.getServerFileCacheFolder()) ||
                filePath.startsWith(Environment.getExternalStorageDirectory() + "/webroot/") ||
                filePath.startsWith(Environment.getExternalStorageDirectory() + "/MP3/") ||
                filePath.startsWith("/mnt/emmc/MP3/") ||
                filePath.contains("/.") ||
                !SyncUtils.getMimeTypeFromExtension(filePath).startsWith(mimeType));
    }

    public static String extractFileExtension(String fullPath)
    {
        int index;

        if (fullPath == null)
            index = -1;
        else
            index = fullPath.lastIndexOf('.');
        // index must be above 0, so a leading-dot name such as ".nomedia" gives "". A trailing dot
        // also gives "". Case is kept: "/x/a.JPG" gives "JPG".
        if (index > 0)
        {
            // trim the name to remove the dot
            return fullPath.substring(index + 1);
        }
        else
            return "";
    }

    public static String extractFileName(String path)
    {
        if ( path == null )
            path = "";
        // "dir/a.jpg" gives "a.jpg". A path ending in a separator gives "".
        if ( path.contains(File.separator) )
        {
            // chop the path from the filename
            path = path.substring(path.lastIndexOf(File.separator) + 1);
        }
        return path;
    }

    public static String extractFilePath(String path)
    {
        String result = SyncUtils.extractParentPathFromPath(path);
        if ( result == null )
        {
            // the path may already be a plain file-name. Use root path instead.
            result = "";    // sync-root := ""
        }
        return result;
    }

    public static String extractParentPathFromPath(String path)
    {
        // Extract a path's parent-directory path from the path string.
        if ( path == null )
        {
            return null;
        }
        else
        {
            String parent;
            // The trailing slash is stripped first, so "/a/b/" gives "/a". "/foo" gives "/". "foo"
            // and "/" both give null.
            path = SyncUtils.removeTrailingSlash(path);
            int sep = path.lastIndexOf(File.separator);
            if ( sep < 0 )
            {
                parent = null;
            }
            else
            {
                if ( sep == 0 )
                    sep = 1;    // for path == "/foo", keep the separator for the root directory
                parent = path.substring(0, sep);
            }
            return parent;
        }
    }

    public static String formatLastModified(String lastModifiedYYYYMMDDhhmmss)
    {
        try
        {
            DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

            Date lastModified = format.parse(lastModifiedYYYYMMDDhhmmss);
            // %tD produces MM/dd/yy and %tr produces a 12-hour time with AM/PM. Null or unparsable
            // input returns "".
            return String.format("%1$tD %1$tr", lastModified);
        }
        catch (Exception e)
        {
        }

        return "";
    }

    public static String formatSize(String size)
    {
        try
        {
            long fileSize = Long.parseLong(size);
            // Units are 1024-based: 1536 gives "1.50 KB", 1 gives "1 Byte", 0 gives "0 Bytes".
            // Null or non-numeric input returns "".
            if ( fileSize >= BYTES_GB )
                return String.format("%.2f %s", (float) fileSize / BYTES_GB, UNITS_GB);
            else if ( fileSize >= BYTES_MB )
                return String.format("%.2f %s", (float) fileSize / BYTES_MB, UNITS_MB);
            else if ( fileSize >= BYTES_KB )
                return String.format("%.2f %s", (float) fileSize / BYTES_KB, UNITS_KB);
            else if ( fileSize == BYTES_1B )
                return UNITS_1B;
            else
                return String.format("%d %s", fileSize, UNITS_BS);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public static String getBestUnitForBytes(long byteSize)
    {
        // 50L forces long arithmetic, because 50 * BYTES_GB would overflow an int. GB is chosen
        // only from 50 GB and MB only from 20 MB, so 30 GB reports "MB".
        if(byteSize >= 50L * BYTES_GB)
            return UNITS_GB;
        if(byteSize >= 20 * BYTES_MB)
            return UNITS_MB;
        if(byteSize >= BYTES_KB)
            return UNITS_KB;
        else
            return UNITS_BS;
    }

    private static String getCanonicalPath(File file, String pathOnError)
    {
        try
        {
            return file.getCanonicalPath();
        }
        catch ( Exception e )
        {
            Log.e("Failed to get canonical path for storage root of " + file.getPath(), e);
            return pathOnError;
        }
    }

    public static String getEmmcRoot()
    {
        return m_localEmmcRoot;
    }

    public static String getExternalStorageRoot()
    {
        return m_localExternalStorageRoot;
    }

    public static String getLocalPrivateRoot(Context ctx)
    {
        String path = getExternalStorageRoot() + "Android/data/" + ctx.getPackageName() + "/files/";
        if ( (new File(path)).mkdirs() )
            SyncUtils.createNomedia(path, false);
        return path;
    }

    /**
     * Returns the mime type given a file's extension.  If the extension is not a valid mime type
     * application/* is returned.
     */
    public static String getMimeTypeFromExtension(String fullPath)
    {
        String mime = null;
        int index;

        if ( fullPath == null )
            index = -1;
        else
            index = fullPath.lastIndexOf('.');
        if ( index > 0 )
        {
            String extension = fullPath.substring(index + 1).toLowerCase();
            if ("jpeg".equals(extension))
            {
                // files with the "jpeg" extension are reported as generic images
                mime = "image/*";
            }
            else
            {
                // get the mime type from the Android-supported map
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }

        // if mime is null, set the mime type to any application type
        mime = mime == null ? "application/*" : mime;

        return mime;
    }

    public static String getServerFileCacheFolder()
    {
        String path = getExternalStorageRoot() + "webroot/servercache/";
        if ( (new File(path)).mkdirs() )
            SyncUtils.createNomedia(path, false);
        return path;
    }

    private static String tackSdPrefix(String s)
    {
        final String SD_PREFIX = "/sd";
        return SD_PREFIX + s;
    }

    public static Integer getSizeOfUnit(String unit)
    {
        // An unknown unit maps to 1 byte, and a null unit throws. Pair this with
        // getBestUnitForBytes to convert a size back.
        if(unit.compareTo(UNITS_GB) == 0)
            return BYTES_GB;
        if(unit.compareTo(UNITS_MB) == 0)
            return BYTES_MB;
        if(unit.compareTo(UNITS_KB) == 0)
            return BYTES_KB;
        if(unit.compareTo(UNITS_BS) == 0)
            return BYTES_1B;

        return BYTES_1B;
    }

    public static String getThumbnailCacheFolder()
    {
        String path = getExternalStorageRoot() + "webroot/thumbcache/";
        if ( (new File(path)).mkdirs() )
            SyncUtils.createNomedia(path, false);
        return path;
    }

    public static boolean isLocalFile(String fullPath)
    {
        return (fullPath != null) && (fullPath.startsWith("/"));
    }

    public static List<String> getMountedStorageList()
    {
        final String[] PATHS_TO_IGNORE = { "/emmc/",
                "/mnt/external_sd/","/mnt/external1/","/mnt/extSdCard/","/mnt/sdcard/","/mnt/sdcard-ext/",
                "/mnt/sdcard/bpemmctest/","/mnt/sdcard/external_sd/","/mnt/sdcard/_ExternalSD/",
                "/mnt/Removable/MicroSD/","/Removable/MicroSD/",tackSdPrefix("card/external_sd/"),
                tackSdPrefix("card/_ExternalSD/"),tackSdPrefix("card/sd/") };
        List<String> list = new ArrayList<String>();
        // The fallback is a path no real canonical path starts with. A candidate whose own
        // canonical path fails gets myExternalStorage back and is therefore dropped.
        String myExternalStorage = getCanonicalPath(new File(getExternalStorageRoot()),"///non-existing-path");
        for (String s : PATHS_TO_IGNORE)
        {
            File f = new File(s);
            // A candidate is kept only if it exists, is writable, and its canonical path lies
            // outside primary external storage. Aliases or symlinks into that storage are dropped.
            if ((!s.equals(getExternalStorageRoot())) && (f.exists()) && (f.canWrite()))
            {
                if (!getCanonicalPath(f,myExternalStorage).startsWith(myExternalStorage)) list.add(s);
            }
        }
        return list;
    }

    public static Date jsonUtcDateToLocalDate(String jsonUtcDateString)
    {
        /*
        JSON UTC date strings have the format '/Date(123123123123)/',
        where 123123123123 is UTC time as number of msecs since unix epoch.
        */
        if (jsonUtcDateString != null)
        {
            try
            {
                // Only digits with an optional leading minus are accepted. For example,
                // "/Date(1500)/" gives 1500 ms after the epoch. A form with an offset suffix, or
                // any malformed input, returns null.
                if (jsonUtcDateString.matches("\\/Date\\((-?\\d+)\\)\\/"))
                {
                    jsonUtcDateString = jsonUtcDateString.replaceAll("^/Date\\(", "");
                    String msecsString = jsonUtcDateString.substring(0, jsonUtcDateString.indexOf(")"));
                    long msecsUtc = Long.parseLong(msecsString);
                    return new Date(msecsUtc);
                }
            }
            catch (Exception ignored)
            {
            }
        }
        return null;
    }

    public static String jsonUtcDateToLocalTimestamp(String jsonUtcDateString)
    {
        // A null or unparsable input gives null.
        return SyncUtils.convertDateToYYYYMMDDhhmmss(SyncUtils.jsonUtcDateToLocalDate(jsonUtcDateString));
    }

    public static String millisecondsToYYYYMMDDhhmmss(long milliseconds)
    {
        Date date = new Date(milliseconds);
        return String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", date);
    }

    public static Date parseISO8601Date(String dateString)
    {
        /*
        ISO 8601 date strings have the format 'yyyy-MM-ddTHH:mm:ss[.SSS]±HH:MM',
        or end in 'Z' for UTC. The time zone is rewritten as 'GMT±HH:MM'
        for Java SimpleDateFormat.
        */
        if ( dateString != null && dateString.length() >= 20 )
        {
            // terminator is 'Z' if date string has UTC zero time offset
            if (dateString.endsWith("Z"))
                dateString = dateString.substring(0, dateString.length() - 1) + "GMT-00:00";
            else
                dateString = dateString.substring(0, dateString.length() - 6) + "GMT" + dateString.substring(dateString.length() - 6);
            // 32 characters when the date string includes milliseconds
            DateFormat formatter;
            // Only exactly three fraction digits reach 32 characters. For example, 23 characters
            // plus "GMT" plus "+02:00" gives 32, and that selects the millisecond pattern.
            if ( dateString.length() == 32 )
                formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
            else
                formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
            try
            {
                return formatter.parse(dateString);
            }
            catch ( Exception e )
            {
            }
        }

        return null;
    }

    public static String removeLeadingSlash(String value)
    {
        if ( value == null )
            return value;
        if ( value.startsWith(File.separator) )
            value = value.substring(1);
        return value;
    }

    public static String removeTrailingSlash(String value)
    {
        if ( value == null )
            return value;
        if ( value.endsWith(File.separator) )
            value = value.substring(0, value.length() - 1);
        return value;
    }


    // Local interface
    public static interface FileProgressCallBack
    {
        /**
         * This method will be called to report file transfer progress.
         * @param total the total size of the file being transferred
         * @param progress the size of the file that has been transferred so far
         */
        public boolean reportProgress(long total, long progress);

        /**
         * This method will be called during file progress to determine if the operation has been cancelled.
         * @return true if the file transfer for the current file should be cancelled
         */
        public boolean getCanceled();

    }

}
