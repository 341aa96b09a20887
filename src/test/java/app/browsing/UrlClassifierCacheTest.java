package app.browsing;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import com.obdator.engine.common.CloudCommunicator;
import com.obdator.engine.common.CloudObjects;
import com.obdator.engine.common.license.UberCloudCommunicator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The one-hour cache of look-up results, and the mapping of reputation and categories to UrlStatus. */
@RunWith(RobolectricTestRunner.class)
public class UrlClassifierCacheTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void resultIsCachedForAnHour() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PREF_LICENSE_INFO", "{\"keycode\":\"TESTKEYCODE\"}").commit();
        final int[] calls = { 0 };
        CloudCommunicator counting = new UberCloudCommunicator() {
            @Override
            public CloudObjects.UrlLookupResponse lookupUrl(String mappedUrl) {
                calls[0]++;
                return super.lookupUrl(mappedUrl);
            }
        };
        CloudCommunicator.getInstance(app); // sets the process instance; then count the look-ups through it
        Method init = UberCloudCommunicator.class.getDeclaredMethod("initialize", android.content.Context.class, String.class, String.class);
        init.setAccessible(true);
        init.invoke(counting, app, "device", null);
        Field instance = CloudCommunicator.class.getDeclaredField("s_instance");
        instance.setAccessible(true);
        instance.set(null, counting);

        String url = "http://www.cache.malware.test/page";
        assertEquals(UrlStatus.KnownBadPage.getCode(), new UrlClassifier().classify(app, url, 0).status);
        assertEquals(UrlStatus.KnownBadPage.getCode(), new UrlClassifier().classify(app, url, 0).status);
        assertEquals(1, calls[0]);

        // an hour and a second later the look-up is asked again
        Field times = UrlClassifier.class.getDeclaredField("cacheTimes");
        times.setAccessible(true);
        ((Map<String, Long>) times.get(null)).put("www.cache.malware.test/page", System.currentTimeMillis() - 3601000L);
        assertEquals(UrlStatus.KnownBadPage.getCode(), new UrlClassifier().classify(app, url, 0).status);
        assertEquals(2, calls[0]);
    }

    private int status(int reputation, boolean a1cat, int... catConf) throws Exception {
        UrlClassifier classifier = new UrlClassifier();
        UrlClassifier.ClassificationResult result = classifier.new ClassificationResult();
        result.reputation = reputation;
        result.a1cat = a1cat;
        for (int i = 0; i < catConf.length; i += 2)
            result.categories.add(new UrlScore(catConf[i], catConf[i + 1]));
        Method compute = UrlClassifier.CloudLookup.class.getDeclaredMethod("computeStatus", UrlClassifier.ClassificationResult.class);
        compute.setAccessible(true);
        return (Integer) compute.invoke(classifier.new CloudLookup(), result);
    }

    @Test
    public void reputationAndCategoriesMapToStatus() throws Exception {
        assertEquals(0, status(0, false, 0, 0)); // uncategorised, no reputation
        assertEquals(UrlStatus.KnownBadPage.getCode(), status(10, false));
        assertEquals(UrlStatus.KnownBadDomain.getCode(), status(10, true));
        assertEquals(UrlStatus.Suspicious.getCode(), status(30, false));
        assertEquals(UrlStatus.Unknown.getCode(), status(40, false, 0, 0, 20, 50));
        assertEquals(UrlStatus.Unknown.getCode(), status(50, false));
        assertEquals(UrlStatus.Clean.getCode(), status(80, false, 20, 90));
        assertEquals(UrlStatus.KnownBadPage.getCode(), status(80, false, 59, 90));
        assertEquals(UrlStatus.KnownBadDomain.getCode(), status(80, true, 71, 90));
        assertEquals(UrlStatus.Phishing.getCode(), status(80, false, 57, 90));
    }
}
