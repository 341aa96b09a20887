package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceIdentityTest {

    @Test
    public void deviceIdIsMadeOnceAndKept() {
        Context context = RuntimeEnvironment.getApplication();
        String first = DeviceIdentity.getDeviceId(context);
        assertEquals(36, first.length());
        assertEquals(first, DeviceIdentity.getDeviceId(context));
    }

    @Test
    public void digestsOfFilesAndSaltedPasswords() throws Exception {
        File file = File.createTempFile("hash", ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes("UTF-8"));
        }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.md5File(file.getPath()));
        assertNull(HashUtil.md5File(file.getPath() + ".missing"));
        // saltedHash hashes the lower-cased value with the salt twice
        assertEquals(HashUtil.sha256(HashUtil.sha256("abc" + "salt") + "salt"), HashUtil.saltedHash("ABC", "salt"));
    }
}
