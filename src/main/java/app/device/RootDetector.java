/*
 * Decides once, when the class is initialised, whether the device looks rooted. It tries, in
 * order, the build tags, an su file in a list of directories, write access to those directories,
 * running su, and a Superuser.apk file, and the first positive check wins. The result is kept in a
 * static field. The class also forwards device-id calls to DeviceIdentity.
 */
package app.device;

import android.content.Context;

import java.io.File;

public class RootDetector {

	/**
	 * This is evaluated during class initialisation, so the file and process probes run on
	 * whichever thread first touches the class.
	 */
	private static boolean isRooted = isRootedDevice();
    
	private static boolean isRootedDevice()
    {
        try
        {
            String buildTags = android.os.Build.TAGS;
            // "test-keys" in the build tags marks a build signed with test keys rather than
            // release keys.
            if (buildTags != null && buildTags.contains("test-keys"))
                return true;
        } catch (Exception e) {
        }

        String[] paths = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                           "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/", "/su/bin/" };

        for (String path : paths)
        {
            try
            {
                // Each directory is checked for a file named su. An exception on one path just
                // moves on to the next.
                if (new File(path + "su").exists()) {
                    return true;
                }
            }
            catch (Exception e1) {
            }
        }

        // Being able to create a file in one of these folders also counts as root access
        for (String path : paths)
        {
            try
            {
                File f = new File(path + "rj_nonexistingname");
                boolean isWritable = false;

                try
                {
                    // createNewFile returns true only when it creates the file. A file that
                    // already exists gives false, so that path does not count.
                    isWritable = f.createNewFile();
                }
                catch (Exception e)
                {
                    isWritable = false;
                }

                if (isWritable)
                {
                    // The probe file is removed before returning true.
                    f.delete();
                    return true;
                }
            }
            catch (Exception e2) {
            }
        }

        if (tryExecute("su"))
                return true;

        // The outcome of this probe is not used
        tryExecute("ps");

        try
        {
            return new File("/system/app/Superuser.apk").exists();
        } catch (Exception e) {
        }

        return false;
    }

    private static boolean tryExecute(String command)
    {
        try
        {
            // Success only means the command could be started. The process is destroyed at once
            // and its output is never read.
            Runtime.getRuntime().exec(command).destroy();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public static String getDeviceId(Context context) {
		return DeviceIdentity.getDeviceId(context);
	}

    public static void storeDeviceId(Context context, String deviceId) {
        DeviceIdentity.storeDeviceId(context, deviceId);
	}
}
