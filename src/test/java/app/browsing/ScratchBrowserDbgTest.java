package app.browsing;

import android.app.Application;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import com.obdator.engine.common.CloudCommunicator;
import com.obdator.engine.common.license.LicenseCallback;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScratchBrowserDbgTest {
    @Test
    public void dbg() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.err.println("DBG keycode0=" + LicenseCallback.getInstance(app).getKeycode());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_LICENSE_INFO", "{\"keycode\":\"TESTKEYCODE\"}").commit();
        System.err.println("DBG keycode1=" + LicenseCallback.getInstance(app).getKeycode());
        Object r = CloudCommunicator.lookupUrl(app, "www.malware.test/x");
        System.err.println("DBG lookup=" + (r == null ? null : ((com.obdator.engine.common.CloudObjects.UrlLookupResponse) r).reputation));
        System.err.println("DBG classify=" + new UrlClassifier().classify(app, "http://www.malware.test/x", 0).status);
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("PREF_LICENSE_INFO").commit();
        System.err.println("DBG keycode2=" + LicenseCallback.getInstance(app).getKeycode());
        r = CloudCommunicator.lookupUrl(app, "other.malware.test/x");
        System.err.println("DBG lookup2=" + (r == null ? null : ((com.obdator.engine.common.CloudObjects.UrlLookupResponse) r).reputation));
    }
}
