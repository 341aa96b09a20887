package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.obdator.engine.scan.MalwareFoundAppStore;
import com.obdator.engine.scan.MalwareFoundFileStore;
import com.obdator.security.antivirus.AvDetection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AvScanEngineTest
{
	static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<AvDetection> apps = new ArrayList<>();
	private final List<AvDetection> files = new ArrayList<>();
	private final List<Integer> progress = new ArrayList<>();
	private boolean cancelled;

	static File write(File f, String content) throws Exception
	{
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(content.getBytes("ISO-8859-1")); }
		return f;
	}

	void install(String pkg, File apk)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.sourceDir = apk.getAbsolutePath();
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	CountDownLatch run(ScanEngine engine, long minimumMillis)
	{
		CountDownLatch done = new CountDownLatch(1);
		engine.startScan(new ScanEngine.Listener() {
			public void onProgress(int p) { progress.add(p); }
			public void onComplete(boolean c, List<AvDetection> a, List<AvDetection> f) { cancelled = c; apps.addAll(a); files.addAll(f); done.countDown(); }
		}, minimumMillis);
		return done;
	}

	@Test
	public void scanFindsTheMatchingAppAndFileOnly() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File ext = Environment.getExternalStorageDirectory();
		install("com.example.bad", write(new File(app.getCacheDir(), "bad.apk"), EICAR));
		install("com.example.good", write(new File(app.getCacheDir(), "good.apk"), "harmless app"));
		write(new File(ext, "Download/eicar.com"), EICAR);
		write(new File(ext, "Download/notes.txt"), "hello");

		assertTrue(run(new ScanEngine(app), 0).await(10, TimeUnit.SECONDS));

		assertEquals(false, cancelled);
		assertEquals(1, apps.size());
		assertEquals("com.example.bad", apps.get(0).getPackageName());
		assertEquals("EICAR-Test-File", apps.get(0).getThreatName());
		assertEquals(1, files.size());
		assertTrue(files.get(0).getFilePaths().endsWith("eicar.com"));
		assertEquals(100, (int) progress.get(progress.size() - 1));
		assertEquals(1, MalwareFoundAppStore.load(app).size());
		assertEquals(1, MalwareFoundFileStore.load(app).size());
		assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getLong("last_scan", 0) > 0);
	}

	@Test
	public void cancelledScanLeavesTheLastResults() throws Exception
	{
		ScanEngine engine = new ScanEngine(app);
		CountDownLatch done = run(engine, 60000);
		engine.cancel();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertTrue(cancelled);
		assertEquals(0, MalwareFoundAppStore.load(app).size());
		assertEquals(false, android.preference.PreferenceManager.getDefaultSharedPreferences(app).contains("last_scan"));
	}
}
